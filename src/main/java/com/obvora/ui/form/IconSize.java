/*
 * Plain mutable pair of width and height in public fields.
 */
package com.obvora.ui.form;

public class IconSize {
	public int width;
	public int height;

	public IconSize(int width, int height) {
		this.width = width;
		this.height = height;
	}
}
