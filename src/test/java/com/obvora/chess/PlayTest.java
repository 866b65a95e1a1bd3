/*
 * Plays whole games with simulated key presses and checks the board, the game state, the dialog
 * text and the rating statistics that follow. Each test gets a controller from Phone. It then
 * either starts a game with the left soft key or loads a position built by Positions.blob, and
 * plays moves with Phone.move. The computer's answers and screen changes arrive after the key
 * press, so the tests poll with Phone.waitFor until a condition on the controller holds. The
 * pieces helper gives a board snapshot that a later state can be compared with.
 */
package com.obvora.chess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Games played through the keys, as the running program joins ChessController, Game and ChessSearch. */
public class PlayTest {

    /**
     * Keeps only the low four bits of each square, where Positions.blob puts the side bit and the
     * piece kind, so the 0x30 castling marks it can set do not stop equal boards from comparing
     * equal.
     */
    private static byte[] pieces(ChessController c) {
        byte[] squares = new byte[64];
        for (int i = 0; i < 64; i++) {
            squares[i] = (byte) (c.gameState.getBoard().getSquares()[i] & 15);
        }
        return squares;
    }

    /**
     * Waits for SELECTING so that the first Phone.move is not sent before the game has started.
     */
    private static void startGame(final ChessController c) throws Exception {
        Phone.key(Phone.LEFT_SOFT);
        Phone.waitFor("a new game", new Phone.Check() {
            public boolean ok() {
                return c.gameState.getState() == Game.SELECTING;
            }
        });
    }

    @Test
    public void twoPlayersReachMate() throws Exception {
        final ChessController c = Phone.board(1);
        startGame(c);
        // Fool's mate: f3, e5, g4 and Qh4 mate White after four half-moves, so the checkmate
        // dialog must follow the last move.
        Phone.move("f2", "f3");
        Phone.move("e7", "e5");
        Phone.move("g2", "g4");
        Phone.move("d8", "h4");
        Phone.waitForDialog();
        assertEquals(4, c.gameState.getState());
        String[] lines = ChessController.replaceAll(c.uiContext.strings.checkmateLinesOf(), "/1", c.gameState.getCurrentPlayer().name);
        assertEquals(Phone.lines(lines), Phone.dialogText());
    }

    @Test
    public void computerAnswersAndTakeBackAndReplayRestore() throws Exception {
        final ChessController c = Phone.board(0);
        startGame(c);
        Phone.move("e2", "e4");
        // Two history entries mean the player's move and the computer's reply; the board is saved
        // here for the replay check.
        Phone.waitFor("the computer's answer", new Phone.Check() {
            public boolean ok() {
                return c.gameState.getHistory().size() == 2 && c.gameState.getState() == Game.SELECTING;
            }
        });
        assertEquals(0, c.gameState.getCurrentPlayer().value);
        final byte[] answered = pieces(c);

        // Key '1' is expected to undo both half-moves: no last move is left, the pawn is back on
        // e2, e4 is empty and turn 0, White, moves again.
        Phone.key('1');
        Phone.waitFor("the take back", new Phone.Check() {
            public boolean ok() {
                return c.gameState.getLastMove() == null && c.gameState.getState() == Game.SELECTING;
            }
        });
        assertEquals(PieceCodes.encode(0, 1), Phone.at("e2"));
        assertEquals(0, Phone.at("e4"));
        assertEquals(0, c.gameState.getTurn());

        // Two presses of '3' must replay both undone half-moves, so the board has to match the
        // snapshot taken after the computer's answer.
        Phone.key('3');
        Phone.key('3');
        Phone.waitFor("the replay", new Phone.Check() {
            public boolean ok() {
                return java.util.Arrays.equals(answered, pieces(c));
            }
        });
    }

    @Test
    public void mateAgainstTheComputerRecordsTheWin() throws Exception {
        final ChessController c = Phone.board(0);
        int level = c.getSettings().difficulty - 1;
        int wins = c.getRatingSystem().getStats(level)[0];
        c.getRatingSystem().clearUpdated();
        // The third blob argument makes Black the computer; Qb7 is mate because the king on b6
        // covers the queen and the king on a8 has no free square.
        Phone.resume(Positions.blob("Kb6 Qc6 ka8", 0, 1));
        Phone.move("c6", "b7");
        Phone.waitForDialog();
        assertEquals(4, c.gameState.getState());
        String[] lines = ChessController.replaceAll(c.uiContext.strings.checkmateLinesOf(), "/1", c.gameState.getCurrentPlayer().name);
        assertEquals(Phone.lines(lines), Phone.dialogText());
        Phone.key(Phone.RIGHT_SOFT);
        Phone.waitFor("the win", new Phone.Check() {
            public boolean ok() {
                return c.gameState.getState() == Game.IDLE;
            }
        });
        // The win is only checked after the right soft key has closed the dialog and the game is
        // IDLE.
        assertEquals(wins + 1, c.getRatingSystem().getStats(level)[0]);
    }

    @Test
    public void pawnPromotesToTheChosenPiece() throws Exception {
        final ChessController c = Phone.board(1);
        Phone.resume(Positions.blob("Kc1 Pa7 kh7", 0));
        // The promotion menu must take focus; three steps down and the left soft key are expected
        // to choose the knight, after which Black is to move.
        Phone.move("a7", "a8");
        assertTrue(Phone.focused() instanceof PromotionMenu);
        Phone.key(Phone.DOWN);
        Phone.key(Phone.DOWN);
        Phone.key(Phone.DOWN);
        Phone.key(Phone.LEFT_SOFT);
        Phone.waitFor("the knight on a8", new Phone.Check() {
            public boolean ok() {
                return Phone.at("a8") == PieceCodes.encode(0, 2) && c.gameState.getTurn() == 1;
            }
        });
    }

    @Test
    public void castlingMovesTheRook() throws Exception {
        final ChessController c = Phone.board(1);
        // "K+" gives the white king its castling rights, so e1-g1 castles and the rook must move
        // from h1 to f1.
        Phone.resume(Positions.blob("K+e1 Rh1 ke8", 0));
        Phone.move("e1", "g1");
        Phone.waitFor("the rook on f1", new Phone.Check() {
            public boolean ok() {
                return Phone.at("f1") == PieceCodes.encode(0, 4) && Phone.at("h1") == 0 && c.gameState.getTurn() == 1;
            }
        });
    }

    @Test
    public void checkShowsTheNotice() throws Exception {
        final ChessController c = Phone.board(1);
        Phone.resume(Positions.blob("Kc1 Ra1 kh8", 0));
        // Ra8 gives check, but the king on h8 can step to g7 or h7, so only the check notice may
        // appear.
        Phone.move("a1", "a8");
        Phone.waitForDialog();
        assertEquals(Phone.lines(c.uiContext.strings.checkLinesOf()), Phone.dialogText());
    }

    @Test
    public void stalemateShowsItsOwnMessage() throws Exception {
        final ChessController c = Phone.board(1);
        Phone.resume(Positions.blob("Kb6 Qc6 ka8", 0));
        // Qc7 leaves the king on a8 no legal move while it is not in check: the king on b6 covers
        // a7 and b7, and the queen covers b8, so the stalemate message is expected.
        Phone.move("c6", "c7");
        Phone.waitForDialog();
        assertEquals(7, c.gameState.getState());
        assertEquals(Phone.lines(c.uiContext.strings.stalemateLinesOf()), Phone.dialogText());
    }

    @Test
    public void resignAgainstTheComputerRecordsALoss() throws Exception {
        final ChessController c = Phone.board(0);
        startGame(c);
        int losses = c.getRatingSystem().getStats(c.getSettings().difficulty - 1)[1];
        // The right soft key opens the game menu, SELECT takes its current entry and the left soft
        // key confirms; this must end the game with one more loss and return focus to the board
        // screen.
        Phone.key(Phone.RIGHT_SOFT);
        assertTrue(Phone.focused() instanceof GameMenu);
        Phone.key(Phone.SELECT);
        Phone.key(Phone.LEFT_SOFT);
        Phone.waitFor("the game to end", new Phone.Check() {
            public boolean ok() {
                return c.gameState.getState() == Game.IDLE;
            }
        });
        assertEquals(losses + 1, c.getRatingSystem().getStats(c.getSettings().difficulty - 1)[1]);
        assertSame(c.screen, Phone.focused());
    }
}
