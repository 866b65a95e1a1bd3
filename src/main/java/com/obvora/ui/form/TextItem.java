/*
 * A single line of text drawn in its own font and palette, either centred in its cell or at the
 * cell's left edge. The item is created unfocused.
 */
package com.obvora.ui.form;

import javax.microedition.lcdui.Graphics;

public class TextItem extends Item {
	public static final int ALIGN_LEFT = 1;
	public static final int ALIGN_CENTER = 2;

	private final BitmapFont font;
	private final String text;
	private int alignment;
	private int[] palette;

	public TextItem(ItemList menu, String text, BitmapFont font) {
		super(menu);
		this.font = font;
		this.text = text;
		alignment = ALIGN_CENTER;
		palette = menu.theme.focusPalette;
		setFocused(false);
	}

	public void setAlignment(int alignment) {
		this.alignment = alignment;
	}

	public void setPalette(int[] palette) {
		this.palette = palette;
	}

	public int getContentWidth() {
		UiContext theme = menu.theme;
		return font.stringWidth(text) + theme.padding * 2;
	}

	/**
	 * Reports 0 for every column, so text rows never widen the list's columns.
	 */
	public int getColumnWidth(int column) {
		return 0;
	}

	/**
	 * Only the font height, without the gaps that Item adds.
	 */
	public int getRowHeight() {
		return font.getHeight();
	}

	public void paintItem(Graphics g, int x, int y, int width, int height, int columns[], boolean selected) {
		font.setPalette(palette);
		y += (height - font.getHeight()) / 2;
		if (alignment == ALIGN_CENTER) {
			// A 60-pixel text in a 100-pixel cell starts 20 pixels in. Any alignment other than
			// ALIGN_CENTER draws at x.
			font.drawString(g, text, x + (width - font.stringWidth(text)) / 2, y);
		} else {
			font.drawString(g, text, x, y);
		}
	}
}
