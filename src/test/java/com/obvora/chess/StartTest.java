/*
 * On a first start the EULA is shown, and accepting it with the left soft key must bring up the
 * board screen, both focused and current, with the start command on the left soft key and the menu
 * command on the right.
 */
package com.obvora.chess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

import com.obvora.ui.base.Widget;

public class StartTest {

    @Test
    public void firstStartShowsEulaThenAcceptShowsBoard() throws Exception {
        final ChessController c = Phone.start();
        assertEquals("EULA", Phone.focused().getTitle());
        Phone.key(Phone.LEFT_SOFT);
        Phone.waitFor("the board", new Phone.Check() {
            public boolean ok() throws Exception {
                return Phone.focused() == c.screen;
            }
        });
        assertSame(c.screen, Phone.current());
        assertSame(ChessController.startCommand, Phone.get(c.screen, "leftCommand"));
        assertSame(ChessController.menuCommand, Phone.get(c.screen, "rightCommand"));
    }
}
