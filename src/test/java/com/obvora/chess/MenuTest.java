/*
 * Opens each screen reachable from the board's Menu and drives it with keys: saving and cancelling
 * Options, changing the game type mid-game, resetting statistics, and the Help and About dialogs.
 * Every test starts from Phone.board, which resets the game and the focused screen. Settings,
 * rating statistics and strings are read back from the controller after Phone.idle, once the
 * controller thread has taken the keys.
 */
package com.obvora.chess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.obvora.chess.strings.GermanStrings;
import com.obvora.chess.strings.LocalizedStrings;
import com.obvora.ui.form.Rect;

/** The screens the board's Menu opens, driven through their keys and commands. */
public class MenuTest {

    /**
     * Each press waits for the controller as Phone.key does, so the presses never pile up.
     */
    private static void press(int key, int times) throws Exception {
        for (int i = 0; i < times; i++) {
            Phone.key(key);
        }
    }

    @Test
    public void optionsSaveAppliesPieceSetAndLanguage() throws Exception {
        ChessController c = Phone.board(0);
        Phone.menu(0);
        assertTrue(Phone.focused() instanceof OptionsForm);
        // Three rows down and one step right changes the piece set. Five more rows down and one
        // step right changes the language. The left soft key saves both.
        press(Phone.DOWN, 3);
        Phone.key(Phone.RIGHT);
        press(Phone.DOWN, 5);
        Phone.key(Phone.RIGHT);
        Phone.key(Phone.LEFT_SOFT);
        Phone.idle();
        assertEquals(1, c.getSettings().pieceSet);
        // The board screen's own pieceSet field, read by reflection, must follow the setting.
        assertEquals(new Integer(1), Phone.get(c.screen, "pieceSet"));
        assertEquals("de", c.getSettings().language);
        assertTrue(c.uiContext.strings instanceof GermanStrings);
        // Saving also rebuilds the static Menu command's label in the new language.
        assertEquals(new GermanStrings().menu(), ChessController.menuCommand.getLabel());
        assertSame(c.screen, Phone.focused());

        Phone.menu(0);
        // Eight rows down reaches the same language row. One step left changes it, and the right
        // soft key cancels.
        press(Phone.DOWN, 8);
        Phone.key(Phone.LEFT);
        Phone.key(Phone.RIGHT_SOFT);
        Phone.idle();
        assertEquals("cancel leaves the language", "de", c.getSettings().language);
    }

    @Test
    public void germanPhoneLocalesGiveGermanStrings() {
        // Both the hyphen and the underscore locale forms, with a region, must map to German.
        assertTrue(LocalizedStrings.forLanguage("de-DE") instanceof GermanStrings);
        assertTrue(LocalizedStrings.forLanguage("de_AT") instanceof GermanStrings);
    }

    @Test
    public void changingTheGameDuringAGameAsksThenResigns() throws Exception {
        final ChessController c = Phone.board(0);
        // Starts a game against the computer so that the change below happens mid-game. Losses are
        // read at index 1 for the current difficulty, minus 1.
        Phone.key(Phone.LEFT_SOFT);
        int losses = c.getRatingSystem().getStats(c.getSettings().difficulty - 1)[1];
        Phone.menu(1);
        assertTrue(Phone.focused() instanceof OptionsForm);
        // After one step right the first left soft key only asks, so the title and opponent type
        // are unchanged. The second confirms, resigning the running game: the game goes idle and a
        // loss is added.
        Phone.key(Phone.RIGHT);
        Phone.key(Phone.LEFT_SOFT);
        assertEquals(c.uiContext.strings.options(), Phone.focused().getTitle());
        assertEquals(0, c.getSettings().opponentType);
        Phone.key(Phone.LEFT_SOFT);
        Phone.idle();
        assertEquals(1, c.getSettings().opponentType);
        assertEquals(Game.IDLE, c.gameState.getState());
        assertEquals(losses + 1, c.getRatingSystem().getStats(c.getSettings().difficulty - 1)[1]);
    }

    @Test
    public void statisticsResetAfterConfirmation() throws Exception {
        ChessController c = Phone.board(0);
        // One recorded win at level 0 gives the reset something to clear. The first left soft key
        // only asks, so the win still counts, and the second clears it and brings the rating back
        // to 1500.
        c.getRatingSystem().clearUpdated();
        c.getRatingSystem().recordWin(0);
        Phone.menu(1);
        assertTrue(Phone.focused() instanceof LevelForm);
        Phone.key(Phone.LEFT_SOFT);
        assertEquals(1, c.getRatingSystem().getStats(0)[0]);
        Phone.key(Phone.LEFT_SOFT);
        Phone.idle();
        assertEquals(0, c.getRatingSystem().getStats(0)[0]);
        assertEquals(1500, c.getRatingSystem().getRating());
    }

    @Test
    public void helpAndAboutShowTheirText() throws Exception {
        ChessController c = Phone.board(0);
        Phone.menu(2);
        assertEquals(c.uiContext.strings.help(), Phone.focused().getTitle());
        // The right soft key closes Help back to the board.
        Phone.key(Phone.RIGHT_SOFT);
        Phone.idle();
        assertSame(c.screen, Phone.focused());
        Phone.menu(3);
        assertEquals(c.uiContext.strings.about(), Phone.focused().getTitle());
        assertEquals(Phone.lines(c.uiContext.strings.aboutLines()), Phone.dialogText());
        // The dialog's private bounds field is read by reflection to check that it fits within the
        // canvas width.
        Rect r = (Rect) Phone.get(Phone.focused(), "bounds");
        assertTrue("the About dialog lies within the screen", r.x >= 0 && r.x + r.width <= c.canvas.getWidth());
    }
}
