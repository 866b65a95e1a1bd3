/*
 * A form row that pairs a label with a list of option strings, where LEFT, RIGHT and FIRE step the
 * selected option with wraparound. Column 0 is sized to the label, and column 1 to the widest
 * option plus room for an arrow on each side. paintItem draws the option between those arrows when
 * the row is highlighted or when arrows are forced on.
 */
package com.obvora.ui.form;

import com.obvora.ui.form.clip.ClipSaver;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ChoiceItem extends Item {
	private final IconSize arrowSize = new IconSize(9, 15);

	public final String label;
	public final String[] options;
	public int selected;

	/**
	 * Shared by all instances and loaded by the first constructor. If loading fails it stays null,
	 * and the next constructor tries again.
	 */
	private static Image arrowImage = null;
	private boolean showArrows;

	public ChoiceItem(ItemList menu, String label, String[] options) {
		super(menu);
		this.label = label;
		this.options = options;
		selected = 0;
		showArrows = false;
		if (arrowImage == null) {
			try {
				arrowImage = Image.createImage("/img/arrows.png");
			} catch (Exception ex) { }
		}
	}

	public void setShowArrows(boolean showArrows) {
		this.showArrows = showArrows;
	}

	public int getContentWidth() {
		return getColumnWidth(0) + getColumnWidth(1);
	}

	public int getColumnWidth(int column) {
		UiContext theme = menu.theme;
		int width = 0;
		switch (column) {
		case 0:
			width = theme.font.stringWidth(label) + theme.padding * 2;
			break;
		case 1:
			for (int i = 0; i < options.length; i++) {
				width = Math.max(width, theme.font.stringWidth(options[i]));
			}
			// Example: widest option 40, padding 4 and arrow width 9 give 40 + 16 + 18 = 74.
			width += theme.padding * 4 + arrowSize.width * 2;
			break;
		}
		return width;
	}

	/**
	 * Here selected is the row-highlight flag, while this.selected is the option index.
	 */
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

		font.drawString(g, label, x, y);
		x += columns[0];
		font.drawString(g, options[this.selected], x + arrowSize.width + theme.padding, y);

		// Each arrow is clipped to one icon width and the image is shifted so the half with that
		// arrow shows.
		if (selected || showArrows) {
			y += (font.getHeight() - arrowSize.height) / 2;
			ClipSaver save = new ClipSaver(g);
			g.clipRect(x, y, arrowSize.width, arrowSize.height);
			g.drawImage(arrowImage, x, y, 0);
			save.restoreClip();
			save.saveClip(g);
			// Moves to the right arrow slot: with columns[1] = 74 this is 74 - 8 - 9 = 57 past the
			// column start.
			x += columns[1] - theme.padding * 2 - arrowSize.width;
			g.clipRect(x, y, arrowSize.width, arrowSize.height);
			// Drawn one width to the left, so the clip shows the image's right half, the right
			// arrow.
			g.drawImage(arrowImage, x - arrowSize.width, y, 0);
			save.restoreClip();
		}
	}

	public void onEvent(ItemList.KeyRepeatTask task) {
		switch (task.action) {
		case Canvas.RIGHT:
		case Canvas.FIRE:
			// Wraps past the last option back to 0, and LEFT wraps from 0 to the last option.
			selected++;
			if (selected >= options.length) {
				selected = 0;
			}
			task.consumed = true;
			task.repeatable = true;
			break;
		case Canvas.LEFT:
			selected--;
			if (selected < 0) {
				selected = options.length - 1;
			}
			task.consumed = true;
			task.repeatable = true;
			break;
		}
	}
}
