/*
 * A form row that edits an integer between min and max, shown after a label. The number can
 * optionally sit inside a format string, where the first \001 character marks its place. LEFT
 * lowers the value and RIGHT or FIRE raise it, clamped to the bounds. paintItem draws arrows
 * around the value when the row is highlighted or when arrows are forced on.
 */
package com.obvora.ui.form;

import com.obvora.ui.form.clip.ClipSaver;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class NumberItem extends Item {
	private final IconSize arrowSize = new IconSize(9, 15);

	public final String label;
	public final int min;
	public final int max;
	public int value;

	private static Image arrowImage = null;
	private boolean showArrows;
	private String format;

	public NumberItem(ItemList menu, String label, int min, int max, String format) {
		super(menu);
		this.label = label;
		this.min = min;
		this.max = max;
		// Starts at min, so a new item is in range whenever min is not above max.
		value = this.min;
		this.format = format;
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
			if (format != null) {
				// The width comes from the formatted min and max: format "\001 min" with bounds 1
				// and 30 compares "1 min" with "30 min".
				String minStr = replaceFirst(format, "\001", String.valueOf(min));
				String maxStr = replaceFirst(format, "\001", String.valueOf(max));
				width = Math.max(theme.font.stringWidth(minStr),
						theme.font.stringWidth(maxStr));
			} else {
				width = Math.max(theme.font.stringWidth(String.valueOf(min)),
						theme.font.stringWidth(String.valueOf(max)));
			}
			width += theme.padding * 4 + arrowSize.width * 2;
			break;
		}
		return width;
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

		font.drawString(g, label, x, y);
		x += columns[0];
		String str = String.valueOf(value);
		if (format != null) {
			str = replaceFirst(format, "\001", str);
		}
		font.drawString(g, str, x + arrowSize.width + theme.padding, y);

		if (selected || showArrows) {
			y += (font.getHeight() - arrowSize.height) / 2;
			ClipSaver save = new ClipSaver(g);
			g.clipRect(x, y, arrowSize.width, arrowSize.height);
			// The left slot draws the image one width to the left, showing its right half; the
			// right slot below shows the image's left half.
			g.drawImage(arrowImage, x - arrowSize.width, y, 0);
			save.restoreClip();
			save.saveClip(g);
			x += columns[1] - theme.padding * 2 - arrowSize.width;
			g.clipRect(x, y, arrowSize.width, arrowSize.height);
			g.drawImage(arrowImage, x, y, 0);
			save.restoreClip();
		}
	}

	public void onEvent(ItemList.KeyRepeatTask task) {
		// Steps by 3 while a key repeats and by 1 on the first press. Value 9 with max 10 gives 12
		// on a repeat, which is clamped to 10.
		int step = task.repeatCount > 0 ? 3 : 1;
		int newValue = value;
		switch (task.action) {
		case Canvas.RIGHT:
		case Canvas.FIRE:
			newValue += step;
			value = newValue > max ? max : newValue;
			task.repeatable = true;
			task.consumed = true;
			break;
		case Canvas.LEFT:
			newValue -= step;
			value = newValue < min ? min : newValue;
			task.repeatable = true;
			task.consumed = true;
			break;
		}
	}

	/**
	 * Replaces only the first occurrence of pattern; if there is none, source comes back as it is.
	 */
	public static String replaceFirst(String source, String pattern, String replacement) {
		int index = source.indexOf(pattern);
		if (index < 0) {
			return source;
		}
		return source.substring(0, index) + replacement +
			source.substring(index + pattern.length());
	}
}
