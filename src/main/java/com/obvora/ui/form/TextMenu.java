/*
 * A read-only ItemList that word-wraps a text to the list width and shows each line as a
 * left-aligned TextItem. The items are rebuilt whenever the width differs from the one last
 * wrapped to. redraw lays the list out from the top and makes it the canvas's current widget.
 */
package com.obvora.ui.form;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import com.obvora.ui.base.WidgetCanvas;

public class TextMenu extends ItemList {
	private final BitmapFont font;
	private final String text;
	private final int[] palette;
	private int lastWidth;

	public TextMenu(WidgetCanvas canvas, BitmapFont font, String text, UiContext theme, int[] palette) {
		super(canvas, theme, 1, false);
		this.font = font;
		this.text = text;
		this.palette = palette;
		lastWidth = 0;

		buildItems();
	}

	private void buildItems() {
		lastWidth = getWidth();
		// Leaves room beside the text, 4 pixels plus the scrollbar, for margins and the scroll area.
		String[] lines = wrapText(text, font, lastWidth - 4 - SCROLLBAR_WIDTH);
		for (int i = 0; i < lines.length; i++) {
 			TextItem textItem = new TextItem(this, lines[i], font);
 			textItem.setAlignment(TextItem.ALIGN_LEFT);
 			textItem.setPalette(palette);
			addItem(textItem);
		}
	}

	public void onSizeChanged(int width, int height) {
		// Skips rebuilding when only the height has changed.
		if (lastWidth == getWidth()) {
			return;
		}
		clear();
		buildItems();
		redraw();
	}

	public void redraw() {
		int width = getWidth();
		int height = getAvailableHeight();

		topIndex = 0;
		setColumnWidth(0, width);
		setRowHeight(getMaxItemHeight());
		// Starts below the soft-key bar only when there is a title.
		setBounds(0, title == null ? 0 : WidgetCanvas.softKeyHeight, width, height);
		focusFirst();
		canvas.setCurrentWidget(this);
	}

	public void paintContent(Graphics g) {
		int width = getWidth();
		int height = canvas.getHeight();
		g.setColor(color);
		g.fillRect(0, 0, width, height);
		super.paintContent(g);
	}

 	/**
 	 * Breaks lines only at spaces and newlines, treating the end of the text as a newline. When
 	 * the text up to a space overflows, the line ends at the previous break, or at this space for
 	 * a single long word, and the next line begins at that break. For "one two" where only "one"
 	 * fits, this gives "one" and " two".
 	 */
 	public static String[] wrapText(String text, BitmapFont font, int width) {
		Vector lines = new Vector();
		int lineStart = 0;
		int wordBreak = 0;
		int length = text.length();
		char c;
		for (int i = 0; i <= length; i++) {
			c = i < length ? text.charAt(i) : '\n';
			if (c == ' ' || c == '\n') {
				if (font.substringWidth(text, lineStart, i - lineStart) > width) {
					if (wordBreak == lineStart) {
						wordBreak = i;
					}
					lines.addElement(text.substring(lineStart, wordBreak));
					lineStart = wordBreak;
				}
				wordBreak = i;
				if (c == '\n') {
					lines.addElement(text.substring(lineStart, i));
					lineStart = i + 1;
					wordBreak = i + 1;
				}
			}
		}

		String[] strings = new String[lines.size()];
		int index2 = 0;
		Enumeration elems = lines.elements();
		while (elems.hasMoreElements()) {
			strings[index2] = (String)elems.nextElement();
			++index2;
		}
		return strings;
	}
}
