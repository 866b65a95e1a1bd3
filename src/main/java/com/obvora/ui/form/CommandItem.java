/*
 * A single-column form row that shows a Command's label, in the focus palette when highlighted or
 * focused and the dim palette otherwise. CommandMenu reads its command when OK is chosen.
 */
package com.obvora.ui.form;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

public class CommandItem extends Item {
	public final Command command;

	public CommandItem(ItemList menu, Command command) {
		super(menu);
		this.command = command;
	}

	public int getContentWidth() {
		return getColumnWidth(0);
	}

	public int getColumnWidth(int column) {
		// Only column 0 has a width, so this item never widens other columns.
		if (column > 0) {
			return 0;
		}
		UiContext theme = menu.theme;
		return theme.font.stringWidth(command.getLabel()) + theme.padding * 2;
	}
	
	public void paintItem(Graphics g, int x, int y, int width, int height, int columns[], boolean selected) {
		UiContext theme = menu.theme;
		BitmapFont font = theme.font;

		if (selected) {
			font.setPalette(theme.focusPalette);
		} else {
			if (focused) {
				font.setPalette(theme.focusPalette);
			} else {
				font.setPalette(theme.dimPalette);
			}
		}

		x += theme.padding;
		y += (height - font.getHeight()) / 2;

		font.drawString(g, command.getLabel(), x, y);
	}
}
