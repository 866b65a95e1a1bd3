/*
 * Checks that starting online play when no server accepts the connection shows the
 * connection-failed text, and that closing the dialog returns to the board still disconnected. The
 * failure arrives asynchronously, so both steps poll for the focused widget rather than asserting
 * right after the key press.
 */
package com.obvora.chess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/** Online Start with no server listening on chess.example:1898. */
public class NoServerTest {

    @Test
    public void startShowsConnectionFailedAndCloseReturnsToTheBoard() throws Exception {
        // Opponent type 2 makes the left soft key start the online connection.
        final ChessController c = Phone.board(2);
        Phone.key(Phone.LEFT_SOFT);
        Phone.waitFor("the failure", new Phone.Check() {
            public boolean ok() throws Exception {
                return Phone.focused() instanceof DebouncedMenu && !c.isConnected();
            }
        });
        assertEquals(Phone.lines(c.uiContext.strings.connectFailedLinesOf()), Phone.dialogText());
        Phone.key(Phone.LEFT_SOFT);
        Phone.waitFor("the board", new Phone.Check() {
            public boolean ok() throws Exception {
                return Phone.focused() == c.screen;
            }
        });
        assertFalse(c.isConnected());
    }
}
