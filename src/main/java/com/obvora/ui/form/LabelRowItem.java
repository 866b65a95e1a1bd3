/*
 * A row of plain text labels, one per column, which the caller fills into labels after
 * construction.
 */
package com.obvora.ui.form;

import javax.microedition.lcdui.Graphics;

public class LabelRowItem extends Item {
	public final String[] labels;
	protected int[] palette;

	public LabelRowItem(ItemList menu, int labelCount) {
		super(menu);
		labels = new String[labelCount];
		palette = null;
	}

	/**
	 * A palette set here overrides the focus or dim palette that paintItem would otherwise choose.
	 */
	public void setPalette(int palette[]) {
		this.palette = palette;
	}

	public int getContentWidth() {
		int width = 0;
		for (int i = 0; i < labels.length; i++) {
			width += getColumnWidth(i);
		}
		return width;
	}

	/**
	 * Every label must be set before measuring, and column must be below the label count.
	 */
	public int getColumnWidth(int column) {
		UiContext theme = menu.theme;
		return theme.font.stringWidth(labels[column]) + theme.padding * 2;
	}
	
	public void paintItem(Graphics g, int x, int y, int width, int height, int columns[], boolean selected) {
		UiContext theme = menu.theme;
		BitmapFont font = theme.font;

		if (focused) {
			font.setPalette(theme.focusPalette);
		} else {
			font.setPalette(theme.dimPalette);
		}
		if (palette != null) {
			font.setPalette(palette);
		}

		x += theme.padding;
		y += (height - font.getHeight()) / 2;

		for (int i = 0; i < labels.length; i++) {
			font.drawString(g, labels[i], x, y);
		    // Each label starts at the width the list gives its column, not at the label's own
		    // measured width.
		    x += columns[i];
		}
	}
}
