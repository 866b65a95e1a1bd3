/*
 * Draws one list row as an image cell followed by one text cell per label. Column 0 is the image
 * and column i holds labels[i-1], so the widths getColumnWidth reports line up with the
 * columnWidths array the owning list passes back to paintItem.
 */
package com.obvora.ui.form;

import com.obvora.ui.form.clip.ClipSaver;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ImageTextItem extends Item{
	
	public final String[] labels;
	
	/** Custom font palette */
	protected int[] palette;
	
	protected Image image;
	
	protected Rect imageBounds;
	
	public ImageTextItem(ItemList list, int labelCount) {
		super(list);
		this.labels = new String[labelCount];
		palette = null;
		image = null;
		imageBounds = new Rect(0, 0, 0, 0);
	}
	
	public void setImage(Image image) {
		// The image must not be null, because its full size becomes the drawn region.
		this.image = image;
		imageBounds.x = 0;
		imageBounds.y = 0;
		imageBounds.width = image.getWidth();
		imageBounds.height = image.getHeight();
	}
	
	public void setImageRegion(Image image, Rect r) {
		// The region is drawn by clipping to r and shifting the image by -r.x and -r.y, so only
		// the part of the image inside r shows.
		this.image = image;
		imageBounds.x = r.x;
		imageBounds.y = r.y;
		imageBounds.width = r.width;
		imageBounds.height = r.height;
	}
	
	public void setPalette(int[] palette) {
		this.palette = palette;
	}
	
	public int getRowHeight() {
		UiContext theme = menu.theme;
		// Example: font height 12, an image region 16 tall and gap 2 give 16 + 4 = 20.
		return Math.max(theme.font.getHeight(), imageBounds.height) + 2 * theme.gap;
	}
	
	public int getContentWidth() {
		int w = 0;
		// Counts labels.length + 1 columns because the image takes column 0 ahead of the labels.
		for (int i = 0; i < labels.length + 1; i++) {
			w += getColumnWidth(i);
		}
		return w;
	}
	
	/** Includes padding */
	public int getColumnWidth(int i) {
		UiContext theme = menu.theme;
		if (i == 0) {
			return imageBounds.width + 2 * theme.padding;
		} else {
			return theme.font.stringWidth(labels[i - 1]) + 2 * theme.padding;
		}
	}
	
	public void paintItem(Graphics g, int x, int y, int width, int height,
			int[] columnWidths, boolean selected) {
		UiContext theme = menu.theme;
		BitmapFont font = theme.font;
		
		/* Choose font color */
		if (focused) font.setPalette(theme.focusPalette);
		else font.setPalette(theme.dimPalette);
		
		// The custom palette is set after the focus colour, so it overrides that colour.
		if (palette != null) {
			font.setPalette(palette);
		}
		
		int tx = x + theme.padding;
		int ty = y + (height - font.getHeight()) / 2;
		ClipSaver cs = new ClipSaver(g);
		int ix = tx;
		// Centres the image on the text line, so a taller image starts above ty. For example, font
		// 12 and image 16 give iy = ty - 2.
		int iy = ty + (font.getHeight() - imageBounds.height) / 2;
		g.clipRect(ix, iy, imageBounds.width, imageBounds.height);
		g.drawImage(image, ix - imageBounds.x, iy - imageBounds.y, 0);
		cs.restoreClip();
		tx += columnWidths[0];
		
		/* Render text */
		for (int i = 0; i < labels.length; i++) {
			font.drawString(g, labels[i], tx, ty);
			tx += columnWidths[i + 1];
		}
	}
	
}
