/*
 * Drives an online login with a wrong password and with a name that is already in use, pressing
 * keys as a user does. It checks each dialog's text and that the program ends up disconnected.
 * startOnline only presses Start, so each test polls for the outcome, which arrives on another
 * thread. wrapped wraps the expected text the way the dialog does, so the two compare line for
 * line.
 */
package com.obvora.chess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.obvora.ui.form.TextMenu;

/** Login errors from the server stand-in. */
public class LoginTest {

    /**
     * Starts the test server, resets to the board with opponent type 2 and the given credentials,
     * then presses Start. It returns before the login completes.
     */
    private static ChessController startOnline(String user, String password) throws Exception {
        Phone.server();
        ChessController c = Phone.board(2);
        c.getSettings().userName = user;
        c.getSettings().userPassword = password;
        Phone.key(Phone.LEFT_SOFT);
        return c;
    }

    /**
     * Wraps with the dialog's font at the canvas width less 20, and joins lines with newlines as
     * Phone.dialogText does.
     */
    private static String wrapped(ChessController c, String text) {
        return Phone.lines(TextMenu.wrapText(text, c.uiContext.font, c.canvas.getWidth() - 20));
    }

    @Test
    public void wrongPasswordShowsInvalidLoginWithRegisterAndOptions() throws Exception {
        final ChessController c = startOnline("alice", "wrong");
        final String invalid = wrapped(c, c.uiContext.strings.invalidLoginText());
        Phone.waitFor("the invalid login dialog", new Phone.Check() {
            public boolean ok() throws Exception {
                return Phone.focused() instanceof DebouncedMenu && Phone.dialogText().equals(invalid);
            }
        });
        // A rejected login leaves the connection in state 0.
        assertEquals(0, c.getConnection().getState());
        // In the invalid-login dialog the right soft key opens the account text, and the left soft
        // key there closes back to the board.
        Phone.key(Phone.RIGHT_SOFT);
        assertEquals(wrapped(c, c.uiContext.strings.ficsAccountText()), Phone.dialogText());
        Phone.key(Phone.LEFT_SOFT);
        Phone.waitFor("the board", new Phone.Check() {
            public boolean ok() throws Exception {
                return Phone.focused() == c.screen;
            }
        });
        assertFalse(c.isConnected());

        // Second round with the same failure: this time the left soft key in the dialog opens the
        // options form instead.
        startOnline("alice", "wrong");
        Phone.waitFor("the invalid login dialog", new Phone.Check() {
            public boolean ok() throws Exception {
                return Phone.focused() instanceof DebouncedMenu && Phone.dialogText().equals(invalid);
            }
        });
        Phone.key(Phone.LEFT_SOFT);
        Phone.waitFor("the options", new Phone.Check() {
            public boolean ok() throws Exception {
                return Phone.focused() instanceof OptionsForm;
            }
        });
        assertFalse(c.isConnected());
    }

    @Test
    public void secondLoginUnderTheSameNameGetsTheServerText() throws Exception {
        Phone.server();
        // A peer logs in first under the same name, so the program's login draws the server's
        // "already logged in" text.
        Peer first = new Peer("bob", "secret");
        final ChessController c = startOnline("bob", "secret");
        Phone.waitFor("the server text", new Phone.Check() {
            public boolean ok() throws Exception {
                return Phone.focused() instanceof DebouncedMenu && Phone.dialogText().indexOf("already logged in") >= 0;
            }
        });
        assertEquals(0, c.getConnection().getState());
        Phone.key(Phone.LEFT_SOFT);
        Phone.waitFor("the board", new Phone.Check() {
            public boolean ok() throws Exception {
                return Phone.focused() == c.screen;
            }
        });
        // The first session must get no error from the second login attempt.
        assertTrue(first.error == null);
    }
}
