/*
 * Base for the rows of an ItemList: subclasses report column and content widths and paint
 * themselves into a given cell. Items start focused.
 */
package com.obvora.ui.form;

import javax.microedition.lcdui.Graphics;

public abstract class Item {
	protected final ItemList menu;
	protected boolean focused;

	protected Item(ItemList menu) {
		this.menu = menu;
		focused = true;
	}

	public abstract void paintItem(Graphics g, int x, int y, int width, int height, int columns[], boolean selected);

	public abstract int getColumnWidth(int column);
	
	public abstract int getContentWidth();

	/**
	 * Font height plus one gap above and one below, e.g. 14 + 2 * 1 = 16.
	 */
	public int getRowHeight() {
		UiContext theme = menu.theme;
		return theme.font.getHeight() + 2 * theme.gap;
	}

	public void onEvent(ItemList.KeyRepeatTask task) {
	}

	public void setFocused(boolean focused) {
		this.focused = focused;
	}

	public boolean isFocused() {
		return focused;
	}
}
