/*
 * Loads a proportional bitmap font of 256 glyphs from a stream and draws or measures text with it,
 * for characters up to 0xFF. load packs every glyph's pixels into one array with per-glyph start
 * offsets. Drawing maps each pixel through the palette given to setPalette, which must be set
 * first, and blits it with drawRGB. Measuring only sums the stored advances.
 */
package com.obvora.ui.form;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

public class BitmapFont {
	public static final int FORMAT_VERSION = 2;

	public static final int ALIGN_LEFT = 0;
	public static final int ALIGN_CENTER = 1;
	public static final int ALIGN_RIGHT = 2;
	public static final int ALIGN_JUSTIFY = 3;
	public static final int ALIGN_FILL = 4;

	/** Start of each glyph's pixels in the pixel array */
	private final int[] glyphOffsets;
	/** Metrics of each glyph: { width, height, top, left, advance } */
	private final byte[][] glyphMetrics;
	private int height;
	private int spacing;
	private short[] pixels;
	private int[] rowBuffer;
	private int[] palette;

	public BitmapFont() {
		glyphOffsets = new int[256];
		glyphMetrics = new byte[256][5];
	}

	public static BitmapFont load(InputStream is) throws IOException {
		BitmapFont font;

		int version = is.read();
		if (version != FORMAT_VERSION) {
			throw new IOException();
		}

		font = new BitmapFont();
		font.height = (byte)is.read();
		font.spacing = (byte)is.read();

		// Read metrics definitions

		byte[][] meta = font.glyphMetrics;
		for (int i = 0; i < meta.length; i++) {
			meta[i][0] = (byte)is.read();
			meta[i][1] = (byte)is.read();
			meta[i][2] = (byte)is.read();
			meta[i][3] = (byte)is.read();
			// The fifth byte holds the full advance: left offset plus width plus the stored extra
			// plus spacing. For example, left 1, width 7, extra 0 and spacing 1 give 9. The sum is
			// truncated to a byte.
			meta[i][4] = (byte)(meta[i][3] + meta[i][0] + is.read() + font.spacing);
		}

		// Calculate total pixels + calculate offsets

		int totalPixels = 0;
		// Sized to the largest glyph's pixel count, since drawGlyph fills a whole glyph into it at
		// once, not one row.
		int rowBufferSize = 0;
		int size;
		int[] gOffsets = font.glyphOffsets;
		gOffsets[0] = 0;

		for (int i = 0; i < meta.length; i++) {
			size = meta[i][0] * meta[i][1];
			totalPixels += size;
			if (rowBufferSize < size) {
				rowBufferSize = size;
			}
			if (i+1 < meta.length) {
				gOffsets[i+1] = gOffsets[i] + size;
			}
		}

		font.rowBuffer = new int[rowBufferSize];
		font.pixels = new short[totalPixels];
		short[] pixels = font.pixels;
		for (int i = 0; i < totalPixels; i++) {
			// Each pixel is two bytes, high byte first.
			pixels[i] = (short)
				(((is.read() & 0xFF) << 8) | (is.read() & 0xFF));
		}

		return font;
	}

	/**
	 * Builds 256 RGB colours that blend linearly from bgColor at index 0 to fgColor at index 255,
	 * dropping both inputs' alpha bytes. For red going from 0 to 255, index 128 gives 0 + 128 *
	 * 255 / 255 = 128.
	 */
	public static int[] makePalette(int fgColor, int bgColor) {
		int bgr = (bgColor >> 16) & 0xff;
		int bgg = (bgColor >> 8) & 0xff;
		int bgb = bgColor & 0xff;

		int fgr = ((fgColor >> 16) & 0xff) - bgr;
		int fgg = ((fgColor >> 8) & 0xff) - bgg;
		int fgb = (fgColor & 0xff) - bgb;

		int[] palette = new int[256];
		for (int i = 0; i < 256; i++) {
			palette[i] = (bgr + i * fgr / 0xff) << 16
				| (bgg + i * fgg / 0xff) << 8
				| (bgb + i * fgb / 0xff);
		}
		return palette;
	}

	public void setPalette(int[] palette) {
		this.palette = palette;
	}

	/**
	 * Characters above 0xFF are ignored and x comes back unchanged; otherwise x comes back moved
	 * by the glyph's advance.
	 */
	private final int drawGlyph(Graphics g, char ch, int x, int y) {
		if (ch > 0xFF) {
			return x;
		}

		int pixel;
		int pixelCount;
		int offset;

		offset = glyphOffsets[ch];

		short[] pixels = this.pixels;

		byte[] meta = glyphMetrics[ch];

		int[] rowBuffer = this.rowBuffer;
		int[] palette = this.palette;

		pixelCount = meta[0] * meta[1];
		// Alpha comes from the high byte of each pixel, colour from the palette by the low byte
		for (int i = 0; i < pixelCount; i++) {
			pixel = pixels[offset+i];
			rowBuffer[i] = 0xFF000000 & (pixel << 16) | palette[pixel & 0xFF];
		}

		// Metrics byte 2 shifts the glyph down from y and byte 3 shifts it right from x. The alpha
		// flag lets low-alpha pixels show the background.
		g.drawRGB(rowBuffer, 0, meta[0], x + meta[3], y + meta[2], meta[0], meta[1], true);
		return x + meta[4];
	}

	/**
	 * Synchronized because every glyph is built in the one shared rowBuffer.
	 */
	public synchronized void drawString(Graphics g, String st, int x, int y) {
		for (int i = 0; i < st.length(); i++) {
			x = drawGlyph(g, st.charAt(i), x, y);
		}
	}

	public int getHeight() {
		return height;
	}

	public int getSpacing() {
		return spacing;
	}

	/**
	 * Sums the advances, then drops the trailing spacing of the last glyph: advances 9 and 8 with
	 * spacing 1 give 16. Characters above 0xFF add nothing.
	 */
	public int stringWidth(String txt) {
		char ch;
		int index = 0;
		int textLength = txt.length();
		int width = 0;
		while (index < textLength) {
			ch = txt.charAt(index);
			if (ch <= 0xFF) {
				width += glyphMetrics[ch][4];
			}
			index++;
		}
		if (width > 0) {
			width -= spacing;
		}
		return width;
	}

	/**
	 * Works like stringWidth over len characters from offset; the caller must keep offset + len
	 * within the string.
	 */
	public int substringWidth(String txt, int offset, int len) {
		char ch;
		int textLength;
		int width = 0;
		textLength = len;
		for (int i = 0; i < textLength; i++) {
			ch = txt.charAt(i + offset);
			if (ch <= 0xFF) {
				width += glyphMetrics[ch][4];
			}
		}
		if (width > 0) {
			width -= spacing;
		}
		return width;
	}
}
