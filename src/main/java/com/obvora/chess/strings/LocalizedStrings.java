package com.obvora.chess.strings;

public abstract class LocalizedStrings {
	/**
	 * Index 0 is English and index 1 is German, matching the values returned by languageIndex and
	 * the cases in forLanguage, so a new language has to be added to both arrays and both methods
	 * in the same position.
	 */
	private String[] languageNames = {
			"English",
			"Deutsch"
	};
	
	private String[] languageCodes = {
			"en",
			"de"
	};
	
	public String[] languageNames() {
		return languageNames;
	}
	
	/**
	 * An index at or past the end falls back to the first code. For example, languageCode(1) gives
	 * "de" and languageCode(5) gives "en". A negative index is not caught and throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public String languageCode(int i) {
		return i >= languageCodes.length ? languageCodes[0] : languageCodes[i];
	}
	
	// Maps a locale code to a language index; unknown codes fall back to English (0).
	public static int languageIndex(String code) {
		// Matching is exact and case-sensitive. English codes use a hyphen, German ones either a
		// hyphen or an underscore, so "en_GB" falls through to 0. A null code throws
		// NullPointerException.
		if (code.equals("en") ||
			code.equals("en-AU") ||
			code.equals("en-CA") ||
			code.equals("en-GB") ||
			code.equals("en-US")) {
			return 0;
		} else if (code.equals("de") ||
				code.equals("de-DE") ||
				code.equals("de-AT") ||
				code.equals("de-LU") ||
				code.equals("de-CH") ||
				code.equals("de_DE") ||
				code.equals("de_AT") ||
				code.equals("de_LU") ||
				code.equals("de_CH")) {
			return 1;
		}
		
		// Any code not listed above ends here as English, for example "fr" or "de-BE".
		return 0;
	}
	
	public static LocalizedStrings forLanguage(String code) {
		// languageIndex only returns 0 or 1, so the default case is not reached at present. An
		// index added later without its own case would produce English strings.
		switch (languageIndex(code)) {
		case 0:
			return new ChessStrings();
			
		case 1: 
			return new GermanStrings();
			
		default:
			return new ChessStrings();
		}
	}
	
    /**
     * Each method below returns a short label or a single text. In the array-returning methods
     * further down, each element is one display line.
     */
    public abstract String start();
    public abstract String menu();
    public abstract String ok();
    public abstract String cancel();
    public abstract String close();
    public abstract String back();
    public abstract String quit();
    public abstract String help();
    public abstract String about();   
    public abstract String save();
    public abstract String restart();
    public abstract String yes();
    public abstract String no();
    public abstract String draw();
    public abstract String resign();
    public abstract String accept();
    public abstract String decline();
    public abstract String search();
    public abstract String join();
    public abstract String reply();
    public abstract String send();
    public abstract String takeBack();
    public abstract String promote();
    public abstract String abort();
    public abstract String adjourn();
    public abstract String leave();
    public abstract String logout();
    public abstract String register();
    public abstract String next();
    public abstract String message();
    public abstract String options();
    public abstract String statistics();
    public abstract String language();
    public abstract String on();
    public abstract String off();
    public abstract String auto();
    public abstract String animate();
    public abstract String sound();
    public abstract String volume();
    public abstract String vibration();
    public abstract String level();
    public abstract String anonymousName();
    public abstract String userLabel();
    public abstract String password();
    public abstract String game();
    public abstract String twoPlayers();
    public abstract String computer();
    public abstract String online();
    public abstract String color();
    public abstract String white();
    public abstract String black();
    public abstract String pieceSet();
    public abstract String defaultSet();
    public abstract String queen();
    public abstract String rook();
    public abstract String bishop();
    public abstract String knight();
    public abstract String findOpponent();
    public abstract String time();
    public abstract String increment();
    public abstract String surcharge();
    public abstract String minutes();
    public abstract String seconds();
    public abstract String minuteUnit();
    public abstract String secondUnit();
    public abstract String rated();
    public abstract String ratedEnglish();
    public abstract String unrated();
    public abstract String levelLabel();
    public abstract String users();
    public abstract String players();
    public abstract String wins();
    public abstract String losses();
    public abstract String draws();
    public abstract String lightning();
    public abstract String blitz();
    public abstract String standard();
    public abstract String chat();
    public abstract String onLabel();
    public abstract String helpText();  
	/**
	 * In GermanStrings, the array methods return the instance's own field arrays rather than
	 * copies. An element changed by a caller therefore stays changed for later calls on that
	 * object.
	 */
	public abstract String[] aboutLines();   
    public abstract String[] unfinishedGameLinesOf();
    public abstract String[] checkLinesOf();
    public abstract String[] checkmateLinesOf();
    public abstract String[] fiftyMoveLinesOf();
    public abstract String[] repetitionLinesOf();
    public abstract String[] stalemateLinesOf();
    public abstract String[] playerTimeoutLinesOf();
    public abstract String[] timeoutDrawLinesOf();
    public abstract String[] insufficientMaterialLinesOf();
    public abstract String[] resignConfirmLinesOf();
    public abstract String[] drawOfferLinesOf();
    public abstract String[] mutualDrawLinesOf();
    public abstract String[] abortedLinesOf();
    public abstract String[] adjournedLinesOf();
    public abstract String[] resignedLinesOf();
    public abstract String optionsChangedText();
    public abstract String[] resetStatsLinesOf();
    public abstract String[] connectingLinesOf();
    public abstract String[] loginLinesOf();
    public abstract String invalidLoginText();
    public abstract String ficsAccountText();
    public abstract String guestText();
    public abstract String[] connectFailedLinesOf();
    public abstract String[] noConnectionLinesOf();
    public abstract String[] noNetworkLinesOf();
    public abstract String[] waitingOpponentLinesOf();
    public abstract String[] joiningLinesOf();
    public abstract String[] previousGameLinesOf();    
    public abstract String[] inviteLinesOf();
    public abstract String[] unavailableLinesOf();
    public abstract String[] challengeLinesOf();
    public abstract String[] declineOfferLinesOf();
    public abstract String[] drawOfferedLinesOf();
    public abstract String[] drawDeclinedLinesOf();
    public abstract String[] takeBackQuestionLinesOf();
    public abstract String[] takeBackRequestLinesOf();
    public abstract String[] takeBackDeclinedLinesOf();
    public abstract String[] abortRequestLinesOf();
    public abstract String[] abortDeclinedLinesOf();
    public abstract String[] adjournRequestLinesOf();
    public abstract String[] adjournDeclinedLinesOf();
    /**
     * The flag chooses between two messages. In GermanStrings, true gives the four-line text that
     * adds that the game was saved, and false gives the two-line text that only reports the player
     * left.
     */
    public abstract String[] leftGameLinesFor(boolean saved);
    /**
     * Both methods return one long string rather than lines. The German EULA separates its
     * paragraphs with embedded "\n" characters instead of array elements.
     */
    public abstract String eulaText();
    public abstract String computerLevelText();
}
