/*
 * Plays one online session between the logged-in program and a guest peer on the test server. It
 * covers seeing a seek, posting one the peer takes, moving with clocks, a draw offer, joining a
 * seek and resigning, chat, and logout. The static controller and peer are shared, and the tests
 * run in name order, each starting where the previous one left off, so none passes alone. The peer
 * exchanges typed messages through Peer.send and Peer.await. The program is driven with Phone key
 * presses and observed by polling.
 */
package com.obvora.chess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Online play against the server stand-in: the program logged in as alice, the other side a
 * guest peer. The steps build on each other, in name order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class OnlineTest {
    /**
     * Set by the first test and used by every later one.
     */
    private static Peer peer;
    private static ChessController c;

    /**
     * A game counts as running once the connection is in state 5, the board has focus and the game
     * waits for a selection.
     */
    private static void waitForGame() throws Exception {
        Phone.waitFor("the game", new Phone.Check() {
            public boolean ok() throws Exception {
                return c.getConnection().getState() == 5 && Phone.focused() == c.screen
                        && c.gameState.getState() == Game.SELECTING;
            }
        });
    }

    @Test
    public void a_loginAndSeeTheOthersSeek() throws Exception {
        c = Phone.login("alice", "secret");
        // An empty name and password log the peer in as a guest, named by the server.
        peer = new Peer("", "");
        assertTrue(peer.name.startsWith("Guest"));
        // The peer posts a seek. The list shows it once its size reaches 1, and its name must be
        // the guest's.
        peer.send(20, new Object[] {new Integer(0), new Integer(5), new Integer(0), Boolean.FALSE, new Byte((byte) 2)});
        final SeekListPanel list = (SeekListPanel) Phone.current();
        Phone.waitFor("the peer's seek", new Phone.Check() {
            public boolean ok() throws Exception {
                return list.size() == 1;
            }
        });
        assertEquals(peer.name, ((GameSettings[]) Phone.get(list, "seeks"))[0].name);
    }

    @Test
    public void b_seekIsJoinedAndAcceptedThenMovesAndClocksPass() throws Exception {
        peer.send(21, new Object[] {new Integer(0)});
        Phone.menu(0);
        assertTrue(Phone.focused() instanceof SettingsForm);
        Phone.key(Phone.LEFT_SOFT);
        // The program's own seek reaches the peer as an id, the user name and 1650. The peer
        // answers with that id, which brings up a NameForm naming the peer.
        DataInputStream seek = peer.await(20);
        int id = seek.readInt();
        assertEquals("alice", seek.readUTF());
        assertEquals(1650, seek.readInt());
        peer.send(12, new Object[] {new Integer(id)});
        Phone.waitFor("the challenge", new Phone.Check() {
            public boolean ok() throws Exception {
                return Phone.focused() instanceof NameForm;
            }
        });
        assertTrue(Phone.dialogText().indexOf(peer.name) >= 0);
        // Accepting starts the game; the peer then receives the user's name in type 11 and the
        // start message in type 31.
        Phone.key(Phone.LEFT_SOFT);
        waitForGame();
        assertTrue(peer.await(11).readUTF().equals("alice"));
        DataInputStream start = peer.await(31);
        // If the start message's first byte is 1, the program plays side 1. Its player name and
        // the board perspective follow that side, and side 0 starts with 600.
        boolean peerWhite = start.readByte() == 1;
        assertEquals("alice", start.readUTF());
        int me = peerWhite ? 1 : 0;
        assertEquals("alice", c.gameState.getPlayer(me).name);
        assertEquals(peer.name, c.gameState.getPlayer(me ^ 1).name);
        assertEquals(me, c.screen.getPerspective());
        assertEquals(600, c.gameState.getTime(0));

        // Whichever side moves first, both play their e-pawn two squares. Bytes 4, 6, 4, 4 are e2
        // to e4, since (4, 6) is e2 and (4, 4) is e4.
        if (peerWhite) {
            peer.send(32, new Object[] {new Byte((byte) 4), new Byte((byte) 6), new Byte((byte) 4), new Byte((byte) 4), Boolean.FALSE});
            Phone.waitFor("e4", new Phone.Check() {
                public boolean ok() {
                    return Phone.at("e4") == PieceCodes.encode(0, 1) && c.gameState.getState() == Game.SELECTING;
                }
            });
            Phone.move("e7", "e5");
        } else {
            Phone.move("e2", "e4");
        }
        // The program's move goes out in the same byte form: 4, 1, 4, 3 for e7-e5 or 4, 6, 4, 4
        // for e2-e4. A true and two ints equal to the starting 600 follow.
        DataInputStream move = peer.await(32);
        assertEquals(4, move.readByte());
        assertEquals(peerWhite ? 1 : 6, move.readByte());
        assertEquals(4, move.readByte());
        assertEquals(peerWhite ? 3 : 4, move.readByte());
        assertTrue(move.readBoolean());
        assertEquals(600, move.readInt());
        assertEquals(600, move.readInt());
    }

    @Test
    public void c_drawOfferDeclinedThenAccepted() throws Exception {
        // Two type 33 messages: the right soft key answers false and the left soft key answers
        // true. The game then ends in state 15, and closing the dialog returns to the seek list at
        // connection state 2.
        peer.send(33);
        Phone.waitForDialog();
        Phone.key(Phone.RIGHT_SOFT);
        assertFalse(peer.await(34).readBoolean());
        peer.send(33);
        Phone.waitForDialog();
        Phone.key(Phone.LEFT_SOFT);
        assertTrue(peer.await(34).readBoolean());
        Phone.waitFor("the draw", new Phone.Check() {
            public boolean ok() throws Exception {
                return c.gameState.getState() == 15 && Phone.focused() instanceof DebouncedMenu;
            }
        });
        Phone.key(Phone.RIGHT_SOFT);
        Phone.waitFor("the seek list", new Phone.Check() {
            public boolean ok() throws Exception {
                return c.getConnection().getState() == 2 && Phone.focused() instanceof SeekListPanel;
            }
        });
    }

    @Test
    public void d_joinTheOthersSeekThenResign() throws Exception {
        // The peer seeks with 3 as the time in minutes. Selection is awaited on that, then the
        // left soft key sends a type 10 challenge naming the user, which the peer accepts.
        peer.send(20, new Object[] {new Integer(0), new Integer(3), new Integer(2), Boolean.FALSE, new Byte((byte) 1)});
        final SeekListPanel list = (SeekListPanel) Phone.current();
        Phone.waitFor("the peer's seek", new Phone.Check() {
            public boolean ok() throws Exception {
                return list.getSelected() != null && list.getSelected().timeMinutes == 3;
            }
        });
        Phone.key(Phone.LEFT_SOFT);
        DataInputStream challenge = peer.await(10);
        assertEquals("alice", challenge.readUTF());
        peer.send(11, new Object[] {"alice", Boolean.TRUE});
        waitForGame();
        assertEquals(0, c.screen.getPerspective());
        peer.await(31);
        // Menu item 1 and the confirm key resign. The peer gets type 35, and the game ends in
        // state 16.
        Phone.menu(1);
        Phone.waitForDialog();
        Phone.key(Phone.LEFT_SOFT);
        peer.await(35);
        Phone.waitFor("the result", new Phone.Check() {
            public boolean ok() throws Exception {
                return c.gameState.getState() == 16 && Phone.focused() instanceof DebouncedMenu;
            }
        });
        Phone.key(Phone.RIGHT_SOFT);
    }

    @Test
    public void e_chatArrivesWithReply() throws Exception {
        // A type 101 message carrying the user's name and a text opens a dialog that shows the
        // text and offers the reply command on its left soft key.
        peer.send(101, new Object[] {"alice", "good game"});
        Phone.waitForDialog();
        assertTrue(Phone.dialogText().indexOf("good game") >= 0);
        assertSame(ChessController.replyCommand, Phone.get(Phone.focused(), "leftCommand"));
        Phone.key(Phone.RIGHT_SOFT);
    }

    @Test
    public void f_logoutReturnsToTheBoard() throws Exception {
        // Waits for the chat dialog's close to be taken before the menu opens. Menu item 4 logs
        // out, after which getConnection returns null.
        Phone.idle();
        Phone.menu(4);
        Phone.waitFor("the board", new Phone.Check() {
            public boolean ok() throws Exception {
                return Phone.focused() == c.screen;
            }
        });
        assertNull(c.getConnection());
        assertFalse(c.isConnected());
    }
}
