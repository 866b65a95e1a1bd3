package com.obvora.chess;

/**
 * Receives the move ChessSearch chose; called on the search thread.
 */
public interface SearchListener {

    void onBestMove(MoveRecord move, int nodes);
}
