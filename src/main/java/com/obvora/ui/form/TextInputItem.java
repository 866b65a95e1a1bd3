/*
 * A form row holding a text or password value that is edited on a separate TextBox screen.
 * Activating the row with LEFT, RIGHT or FIRE builds a TextBox titled with the label and shows it
 * on the MIDlet's display. OK stores the trimmed text and Cancel keeps the old value; both return
 * to the menu's canvas. The text shown in values is a shortened or masked copy of value, refitted
 * to the value column's width each time the value changes.
 */
package com.obvora.ui.form;

import com.obvora.chess.strings.LocalizedStrings;
import com.obvora.ui.form.clip.ClipSaver;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public class TextInputItem extends Item implements CommandListener {
	private final IconSize arrowSize = new IconSize(9, 15);

	public static final int TYPE_TEXT = 0;
	public static final int TYPE_PASSWORD = 1;

	private static Command okCommand;
	private static Command cancelCommand;

	public final String[] values;

	private int type;
	private String value;
	private TextBox textBox;
	private int maxSize;
	private boolean valueOnRight;

	private static Image arrowImage = null;

	public TextInputItem(ItemList menu, int type, String label, String value, int maxSize, boolean valueOnRight) {
		super(menu);
		this.valueOnRight = valueOnRight;
		values = new String[2];
		// When valueOnRight is true, the label goes in column 1 and the value in column 0; when
		// false, it is the other way round.
		values[valueOnRight ? 1 : 0] = label;
		this.type = type;
		this.value = value;
		this.maxSize = maxSize;

		LocalizedStrings strings = menu.theme.strings;
		okCommand = new Command(strings.ok(), Command.OK, 1);
		cancelCommand = new Command(strings.cancel(), Command.CANCEL, 1);
		
		if (arrowImage == null) {
			try { arrowImage = Image.createImage("/img/arrows.png");
			} catch (Exception ex) { }
		}
		// The first fit allows the canvas width minus the label column, 2 pixels and the
		// scrollbar.
		fitValue(menu.canvas.getWidth() - getColumnWidth(valueOnRight ? 1 : 0) - 2 - ItemList.SCROLLBAR_WIDTH);
	}

	private void fitValue(int width) {
		int valueColumn = valueOnRight ? 0 : 1;
		// A password shows four asterisks whatever its length, or nothing when it is empty.
		if (type == TYPE_PASSWORD) {
			if (value.length() == 0) {
				values[valueColumn] = "";
			} else {
				values[valueColumn] = "****";
			}
		} else {
			values[valueColumn] = value;
			// Shorten the value one character at a time until it fits
			for (int i = value.length() - 1; i >= 0 && getColumnWidth(valueColumn) > width; i--) {
				values[valueColumn] = value.substring(0, i) + "...";
			}
		}
	}

	public String getValue() {
		return value;
	}

	public void onEvent(ItemList.KeyRepeatTask task) {
		switch (task.action) {
		case Canvas.LEFT:
		case Canvas.RIGHT:
		case Canvas.FIRE:
			int flags = 0;
			String initial = "";
			if (type == TYPE_PASSWORD) {
				// Password entry starts empty, so OK replaces the value with whatever was typed
				// again.
				flags = TextField.PASSWORD;
			} else {
				initial = value;
			}
			textBox = new TextBox(values[valueOnRight ? 1 : 0], initial, maxSize, flags);
			textBox.addCommand(okCommand);
			textBox.addCommand(cancelCommand);
			textBox.setCommandListener(this);
			Display.getDisplay(menu.theme.midlet).setCurrent(textBox);
			break;
		}
	}

	public void commandAction(Command cmd, Displayable disp) {
		if (cmd == okCommand) {
			// Refits to the width the list currently gives the value column.
			int width = menu.getColumnWidth(valueOnRight ? 0 : 1);
			value = textBox.getString().trim();
			fitValue(width);
		}
		Display.getDisplay(menu.theme.midlet).setCurrent(menu.canvas);
		textBox = null;
	}

	public int getContentWidth() {
		int width = 0;
		for (int i = 0; i < values.length; i++) {
			width += getColumnWidth(i);
		}
		return width;
	}

	public int getColumnWidth(int column) {
		UiContext theme = menu.theme;
		int width = 0;
		switch (column) {
		case 0:
			width = theme.font.stringWidth(values[0]) + theme.padding * 2;
			break;
		case 1:
			width = Math.max(width, theme.font.stringWidth(values[1]));
			// Example: text width 50, padding 4 and arrow width 9 give 50 + 16 + 18 = 84.
			width += theme.padding * 4 + arrowSize.width * 2;
			break;
		}
		return width;
	}
	
	public void paintItem(Graphics g, int x, int y, int width, int height, int columns[], boolean selected) {
		UiContext theme = menu.theme;
		BitmapFont font = theme.font;

		if (focused) {
			font.setPalette(theme.focusPalette);
		} else {
			font.setPalette(theme.dimPalette);
		}

		x += theme.padding;
		y += (height - font.getHeight()) / 2;

		font.drawString(g, values[0], x, y);
		x += columns[0];
		font.drawString(g, values[1], x + arrowSize.width + theme.padding, y);

		if (selected) {
			y += (font.getHeight() - arrowSize.height) / 2;
			ClipSaver save = new ClipSaver(g);
			// Only the right arrow, the image's right half, is drawn here, placed at the right end
			// of column 1.
			x += columns[1] - theme.padding * 2 - arrowSize.width;
			g.clipRect(x, y, arrowSize.width, arrowSize.height);
			g.drawImage(arrowImage, x - arrowSize.width, y, 0);
			save.restoreClip();
		}
	}
}
