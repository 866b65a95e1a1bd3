package com.obvora.chess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.util.List;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Abort, adjourn and resume, takeback, the opponent leaving, time-out and a lost connection,
 * against the server stand-in: the program logged in as alice, bob on a peer. In name order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class OnlineOffersTest {
    private static Peer peer;
    private static ChessController c;

    private static Byte b(int v) {
        return new Byte((byte) v);
    }

    private static void waitFor(final String what, final int connectionState, final Class focus) throws Exception {
        Phone.waitFor(what, new Phone.Check() {
            public boolean ok() throws Exception {
                return c.getConnection().getState() == connectionState && focus.isInstance(Phone.focused());
            }
        });
    }

    /** bob seeks as black with the minutes, alice joins from the seek list, bob accepts. */
    private static void newGame(int minutes) throws Exception {
        peer.send(20, new Object[] {new Integer(0), new Integer(minutes), new Integer(0), Boolean.FALSE, b(1)});
        final SeekListPanel list = (SeekListPanel) Phone.current();
        final Phone.Check selected = new Phone.Check() {
            public boolean ok() throws Exception {
                return list.getSelected() != null && !list.getSelected().resume && list.getSelected().timeMinutes == minutes;
            }
        };
        Phone.waitFor("bob's seek", new Phone.Check() {
            public boolean ok() throws Exception {
                GameSettings[] seeks = (GameSettings[]) Phone.get(list, "seeks");
                for (int i = 0; i < seeks.length; i++) {
                    if (!seeks[i].resume && seeks[i].timeMinutes == minutes) {
                        return true;
                    }
                }
                return false;
            }
        });
        for (int i = 0; i < 3 && !selected.ok(); i++) {
            Phone.key(Phone.DOWN);
        }
        Phone.key(Phone.LEFT_SOFT);
        peer.await(10);
        peer.send(11, new Object[] {"alice", Boolean.TRUE});
        peer.await(31);
        peer.clear();
        waitFor("the game", 5, ChessBoard.class);
        Phone.move("e2", "e4");
        peer.await(32);
        peer.send(32, new Object[] {b(4), b(1), b(4), b(3), Boolean.FALSE});
        Phone.waitFor("e5", new Phone.Check() {
            public boolean ok() {
                return Phone.at("e5") == PieceCodes.encode(1, 1) && c.gameState.getState() == Game.SELECTING;
            }
        });
    }

    @Test
    public void a_abortDeclinedThenAccepted() throws Exception {
        c = Phone.login("alice", "secret");
        peer = new Peer("bob", "secret");
        newGame(10);
        peer.send(41);
        waitFor("the abort request", 5, DebouncedMenu.class);
        Phone.key(Phone.RIGHT_SOFT);
        assertFalse(peer.await(42).readBoolean());
        Phone.menu(6);
        peer.await(41);
        peer.send(42, new Object[] {Boolean.TRUE});
        waitFor("the lobby", 2, DebouncedMenu.class);
        assertEquals(Phone.lines(c.uiContext.strings.abortedLinesOf()), Phone.dialogText());
        assertEquals(Game.IDLE, c.gameState.getState());
        assertTrue(peer.await(42).readBoolean());
        Phone.key(Phone.RIGHT_SOFT);
    }

    @Test
    public void b_adjournedGameIsResumed() throws Exception {
        newGame(10);
        Phone.menu(7);
        peer.await(43);
        peer.send(44, new Object[] {Boolean.TRUE});
        waitFor("the lobby", 2, DebouncedMenu.class);
        assertEquals(Phone.lines(c.uiContext.strings.adjournedLinesOf()), Phone.dialogText());
        Phone.key(Phone.RIGHT_SOFT);
        final SeekListPanel list = (SeekListPanel) Phone.current();
        Phone.waitFor("the resume row", new Phone.Check() {
            public boolean ok() throws Exception {
                return list.getSelected() != null && list.getSelected().resume;
            }
        });
        assertEquals("bob", list.getSelected().name);
        Phone.key(Phone.LEFT_SOFT);
        DataInputStream invite = peer.await(10);
        assertEquals("alice", invite.readUTF());
        invite.skip(15);
        assertTrue(invite.readBoolean());
        peer.send(11, new Object[] {"alice", Boolean.TRUE});
        peer.await(30);
        waitFor("the resumed game", 5, ChessBoard.class);
        Phone.waitFor("the resumed position", new Phone.Check() {
            public boolean ok() {
                return Phone.at("e4") == PieceCodes.encode(0, 1) && Phone.at("e5") == PieceCodes.encode(1, 1)
                        && c.gameState.getState() == Game.SELECTING;
            }
        });
        assertEquals(0, c.gameState.getTurn());
        assertEquals(0, c.gameState.getCurrentPlayer().value);
        assertEquals("bob", c.gameState.getPlayer(1).name);
    }

    @Test
    public void c_takebackOfTwoHalfMoves() throws Exception {
        Phone.key('1');
        Phone.key(Phone.LEFT_SOFT);
        assertEquals(2, peer.await(37).readInt());
        peer.send(38, new Object[] {Boolean.TRUE});
        Phone.waitFor("the moves taken back", new Phone.Check() {
            public boolean ok() {
                return Phone.at("e4") == 0 && Phone.at("e2") == PieceCodes.encode(0, 1) && Phone.at("e7") == PieceCodes.encode(1, 1)
                        && c.gameState.getState() == Game.SELECTING;
            }
        });
        assertEquals(0, c.gameState.getTurn());
        DataInputStream done = peer.await(39);
        assertEquals(2, done.readInt());
        assertEquals(-1, done.readByte());
    }

    @Test
    public void d_opponentLeavingSavesTheGame() throws Exception {
        peer.send(9);
        waitFor("the lobby", 2, DebouncedMenu.class);
        String[] lines = ChessController.replaceAll(c.uiContext.strings.leftGameLinesFor(true), "\u0001", "bob");
        assertEquals(Phone.lines(lines), Phone.dialogText());
        Phone.key(Phone.RIGHT_SOFT);
        peer = new Peer("bob", "secret");
    }

    @Test
    public void e_timeRunsOut() throws Exception {
        newGame(1);
        Phone.waitFor("the flag", 80, new Phone.Check() {
            public boolean ok() throws Exception {
                return c.gameState.getState() == 10 && Phone.focused() instanceof DebouncedMenu;
            }
        });
        String[] lines = ChessController.replaceAll(c.uiContext.strings.playerTimeoutLinesOf(), "/1", "alice");
        assertEquals(Phone.lines(lines), Phone.dialogText());
        DataInputStream clocks = peer.await(36);
        assertTrue(clocks.readInt() < 0);
        Phone.key(Phone.RIGHT_SOFT);
    }

    @Test
    public void f_droppedConnectionShowsConnectionLost() throws Exception {
        waitFor("the lobby", 2, SeekListPanel.class);
        List clients = (List) Phone.get(Phone.server(), "clients");
        synchronized (Phone.server()) {
            for (int i = 0; i < clients.size(); i++) {
                ((java.net.Socket) Phone.get(clients.get(i), "socket")).close();
            }
        }
        Phone.waitFor("the failure", new Phone.Check() {
            public boolean ok() throws Exception {
                return !c.isConnected() && Phone.focused() instanceof DebouncedMenu;
            }
        });
        assertEquals(Phone.lines(c.uiContext.strings.noConnectionLinesOf()), Phone.dialogText());
    }
}
