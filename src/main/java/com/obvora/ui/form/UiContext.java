/*
 * Holds the shared theme for form items. It keeps the colours, the glyph palettes built with
 * BitmapFont.makePalette, the two bitmap fonts, padding and gap, the MIDlet, the timer and the
 * localized strings.
 */
package com.obvora.ui.form;

import com.obvora.chess.strings.LocalizedStrings;

import java.util.Timer;

import javax.microedition.midlet.MIDlet;

public class UiContext {
	public final int white = 0xFFFFFF;
	public final int black = 0x000000;
	public final int gray = 0xAAAAAA;

	public final int shadow = 0xAF808080;
	public final int shadowDark = 0xAF000000;

	public final int background = white;
	public final int focusColor = 0x8080FF;
	public final int disabledColor = 0x7F7F7F7F;

	public final int[] focusPalette = BitmapFont.makePalette(0xFFFFFF80, 0xFF000000);
	public final int[] dimPalette = BitmapFont.makePalette(0xFF969696, 0xFF000000);
	public final int[] whitePalette = BitmapFont.makePalette(white, black);
	/**
	 * The same array as focusPalette, not a copy.
	 */
	public final int[] selectedPalette = focusPalette;
	/** Alpha of the translucent menu backgrounds and the soft key bar. */
	public final int menuAlpha = 168;

	public BitmapFont font, smallFont;
	public int padding = 4;
	public int gap = 1;

	public final MIDlet midlet;
	public final Timer timer;
	/**
	 * Not assigned here. CommandMenu and TextInputItem read it when they are built, so it must be
	 * set before that.
	 */
	public LocalizedStrings strings;

	/** 1 when the "Obvora-Softkeys" application property is "right", else 0. */
	public final int rightSoftkey;

	public UiContext(MIDlet midlet, Timer timer) {
		String sk = midlet.getAppProperty("Obvora-Softkeys");
		if (sk != null) {
			if (sk.equals("right")) {
				rightSoftkey = 1;
			} else {
				rightSoftkey = 0;
			}
		} else {
			rightSoftkey = 0;
		}
		this.midlet = midlet;
		this.timer = timer;
		loadFonts();
	}

	/**
	 * Loads both fonts only once, guarded by font. If loading fails, the error is printed and both
	 * fonts stay null, or only smallFont does when only its load fails.
	 */
	public void loadFonts() {
		if (font != null) {
			return;
		}
		try {
			font = BitmapFont.load(getClass().getResourceAsStream("/img/f0119.dat"));
			smallFont = BitmapFont.load(getClass().getResourceAsStream("/img/f0115.dat"));
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
