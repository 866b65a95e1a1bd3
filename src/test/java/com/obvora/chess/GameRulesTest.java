/*
 * Checks rules that Game enforces by itself: end states, a pinned piece that still has moves,
 * castling rights after a takeback, the castling field packed beside the piece, and en passant.
 * Positions builds games from piece lists and plays moves by square name.
 */
package com.obvora.chess;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.obvora.ui.form.Point;

/** The rules Game applies on its own, as the controller calls it. */
public class GameRulesTest {

    /**
     * Board coordinates count x from file a and y down from rank 8, so "e1" gives (4, 7) and "d5"
     * gives (3, 3).
     */
    private static int at(Game game, String square) {
        return game.getBoard().get(square.charAt(0) - 'a', '8' - square.charAt(1));
    }

    @Test
    public void endStates() throws Exception {
        // Queen c6 beside the king on b6: c7 leaves the a8 king no move while not in check, and
        // b7, guarded by the b6 king, mates.
        Game game = Positions.game("Kb6 Qc6 ka8", 0);
        Positions.play(game, "c6", "c7");
        assertEquals("stalemate", 7, game.getState());

        // The knight takes the last black pawn, leaving king and knight against a lone king.
        game = Positions.game("Kg1 Nc3 kg8 pd5", 0);
        Positions.play(game, "c3", "d5");
        assertEquals("insufficient material", 8, game.getState());

        game = Positions.game("Kb6 Qc6 ka8", 0);
        Positions.play(game, "c6", "b7");
        assertEquals("checkmate", 4, game.getState());

        game = new Game();
        game.newGame();
        // i steps by 2 over the 8 squares, so each pass of four moves sends both knights out and
        // back. Move 4 restores the start and move 8 repeats it again. The loop stops at 8 moves
        // or as soon as the state leaves SELECTING.
        String[] shuffle = {"g1", "f3", "g8", "f6", "f3", "g1", "f6", "g8"};
        for (int i = 0; i < 16 && game.getState() == Game.SELECTING; i += 2) {
            Positions.play(game, shuffle[i % 8], shuffle[(i + 1) % 8]);
        }
        assertEquals("repetition", 6, game.getState());
    }

    @Test
    public void pinnedPieceOfTheSideToMoveNextIsNoStalemate() throws Exception {
        // Ka7 leaves the h8 king no square: g8 is covered by e7, h7 by g5, and g7 is occupied. The
        // g7 bishop is pinned along a1-h8 but can still move along that line, so this is no
        // stalemate.
        Game game = Positions.game("Ka8 Ba1 Ne7 Ng5 kh8 bg7", 0);
        Positions.play(game, "a8", "a7");
        assertEquals(Game.SELECTING, game.getState());
        assertEquals(1, game.getTurn());
    }

    @Test
    public void takingBackARookMoveKeepsTheKingsCastlingRights() throws Exception {
        Game game = new Game();
        game.newGame();
        Positions.play(game, "a2", "a4");
        Positions.play(game, "h7", "h5");
        Positions.play(game, "a1", "a3");
        // Taking the move back is done by replaying it from its destination to its origin. It must
        // restore e1's field from 1 to 3.
        assertEquals(1, game.getBoard().extractField((byte) at(game, "e1")));
        MoveRecord last = game.getLastMove();
        game.selectSquare(last.toX, last.toY, true);
        game.moveSelectedTo(last.fromX, last.fromY, true);
        assertEquals(3, game.getBoard().extractField((byte) at(game, "e1")));
    }

    @Test
    public void castlingFieldLeavesThePieceKind() {
        // Writing field 2 into the d8 byte must leave the queen kind readable.
        Board board = new Board();
        board.setField4(PieceCodes.encode(1, PieceCodes.KIND_QUEEN), 3, 0, (byte) 2);
        assertEquals(PieceCodes.KIND_QUEEN, PieceCodes.getKind(board.get(3, 0)));
        assertEquals(2, board.extractField(board.get(3, 0)));
    }

    @Test
    public void enPassantRemovesThePawn() throws Exception {
        Game game = Positions.game("Ke1 Pe5 ke8 pd7", 1);
        Positions.play(game, "d7", "d5");
        Positions.play(game, "e5", "d6");
        assertEquals(0, at(game, "d5"));
        // Masking with 15 keeps only the piece code, dropping the field bits.
        assertEquals(2, at(game, "d6") & 15);
    }
}
