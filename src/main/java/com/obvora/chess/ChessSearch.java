package com.obvora.chess;

import com.obvora.ui.util.Lock;

/**
 * Basic search code. This class implements the basics for the search code.
 *
 */
class ChessSearch implements Runnable {

    /**
     * Playing level.
     */
    private int level;

    /**
     * Search depth in plies.
     */
    private int depth = 1;

    private final int TEMPO_BONUS = 10;

    private final int MAX_DEPTH = 20;

    /**
     * Number of ranks on the board.
     */
    private final int OCCUPIED_RANKS = 8;

    private final int MAX_QUIESCENCE_DEPTH = 20;
    private final int PAWN_BONUS = 10;
    private final int ROOK_BONUS = 15;
    private final int BISHOP_BONUS = 20;

    /**
     * Number of pieces on a full board.
     */
    private final int MAX_PIECES = 32;

    /**
     * Evaluation array example for white pawns:
     * 0 0 0 0 0 0 0 0
     * 5 10 15 20 20 15 10 5
     * 4 8 12 16 16 12 8 4
     * 3 6 9 12 12 9 6 3
     * 2 4 6 8 8 6 4 2
     * 1 2 3 -10 -10 3 2 1
     * 0 0 0 -40 -40 0 0 0
     * 0 0 0 0 0 0 0 0.
     */
    private final byte[] pawn_table = {
        0, 0, 0, 0, 0, 0, 0, 0,
        5, 10, 15, 20, 20, 15, 10, 5,
        4, 8, 12, 16, 16, 12, 8, 4,
        3, 6, 9, 12, 12, 9, 6, 3,
        2, 4, 6, 8, 8, 6, 4, 2,
        1, 2, 3, -10, -10, 3, 2, 1,
        0, 0, 0, -40, -40, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0};

    /**
     * Evaluation array example for knights:
     * -10 -10 -10 -10 -10 -10 -10 -10
     * -10 0 0 0 0 0 0 -10
     * -10 0 5 5 5 5 0 -10
     * -10 0 5 10 10 5 0 -10
     * -10 0 5 10 10 5 0 -10
     * -10 0 5 5 5 5 0 -10
     * -10 0 0 0 0 0 0 -10
     * -10 -30 -10 -10 -10 -10 -30 -10
     */
    private final byte[] knightTable = {
        -10, -10, -10, -10, -10, -10, -10, -10,
        -10, 0, 0, 0, 0, 0, 0, -10,
        -10, 0, 5, 5, 5, 5, 0, -10,
        -10, 0, 5, 10, 10, 5, 0, -10,
        -10, 0, 5, 10, 10, 5, 0, -10,
        -10, 0, 5, 5, 5, 5, 0, -10,
        -10, 0, 0, 0, 0, 0, 0, -10,
        -10, -30, -10, -10, -10, -10, -30, -10};

    /**
     * Evaluation array example for bishops:
     * -10 -10 -10 -10 -10 -10 -10 -10
     * -10 0 0 0 0 0 0 -10
     * -10 0 5 5 5 5 0 -10
     * -10 0 5 10 10 5 0 -10
     * -10 0 5 10 10 5 0 -10
     * -10 0 5 5 5 5 0 -10
     * -10 0 0 0 0 0 0 -10
     * -10 -10 -20 -10 -10 -20 -10 -10.
     */
    private final byte[] bishopTable = {
        -10, -10, -10, -10, -10, -10, -10, -10,
        -10, 0, 0, 0, 0, 0, 0, -10,
        -10, 0, 5, 5, 5, 5, 0, -10,
        -10, 0, 5, 10, 10, 5, 0, -10,
        -10, 0, 5, 10, 10, 5, 0, -10,
        -10, 0, 5, 5, 5, 5, 0, -10,
        -10, 0, 0, 0, 0, 0, 0, -10,
        -10, -10, -20, -10, -10, -20, -10, -10};

    /**
     * Evaluation array example for kings:
     * -40 -40 -40 -40 -40 -40 -40 -40
     * -40 -40 -40 -40 -40 -40 -40 -40
     * -40 -40 -40 -40 -40 -40 -40 -40
     * -40 -40 -40 -40 -40 -40 -40 -40
     * -40 -40 -40 -40 -40 -40 -40 -40
     * -40 -40 -40 -40 -40 -40 -40 -40
     * -20 -20 -20 -20 -20 -20 -20 -20
     * 0 20 40 -20 0 -20 40 20.
     */
    private final byte[] kingTable = {
        -40, -40, -40, -40, -40, -40, -40, -40,
        -40, -40, -40, -40, -40, -40, -40, -40,
        -40, -40, -40, -40, -40, -40, -40, -40,
        -40, -40, -40, -40, -40, -40, -40, -40,
        -40, -40, -40, -40, -40, -40, -40, -40,
        -40, -40, -40, -40, -40, -40, -40, -40,
        -20, -20, -20, -20, -20, -20, -20, -20,
        0, 20, 40, -20, 0, -20, 40, 20};

    /**
     * Evaluation array for the king in the endgame:
     * 0 10 20 30 30 20 10 0
     * 10 20 30 40 40 30 20 10
     * 20 30 40 50 50 40 30 20
     * 30 40 50 60 60 50 40 30
     * 30 40 50 60 60 50 40 30
     * 20 30 40 50 50 40 30 20
     * 10 20 30 40 40 30 20 10
     * 0 10 20 30 30 20 10 0.
     */
    private final byte[] rookTable = {
        0, 10, 20, 30, 30, 20, 10, 0,
        10, 20, 30, 40, 40, 30, 20, 10,
        20, 30, 40, 50, 50, 40, 30, 20,
        30, 40, 50, 60, 60, 50, 40, 30,
        30, 40, 50, 60, 60, 50, 40, 30,
        20, 30, 40, 50, 50, 40, 30, 20,
        10, 20, 30, 40, 40, 30, 20, 10,
        0, 10, 20, 30, 30, 20, 10, 0};

    /**
     * Mirrors a square index so black pieces can use the white tables.
     */
    private final byte[] flip = {
        56, 57, 58, 59, 60, 61, 62, 63,
        48, 49, 50, 51, 52, 53, 54, 55,
        40, 41, 42, 43, 44, 45, 46, 47,
        32, 33, 34, 35, 36, 37, 38, 39,
        24, 25, 26, 27, 28, 29, 30, 31,
        16, 17, 18, 19, 20, 21, 22, 23,
        8, 9, 10, 11, 12, 13, 14, 15,
        0, 1, 2, 3, 4, 5, 6, 7};

    /**
     * Initialized piece values as example:
     * 100 300 300 500 900.
     */
    private final int[] pieceValues = {100, 300, 300, 500, 900, 0};

    /**
     * Each row has ten slots, used at rank + 1, so indexes 1 to 8 hold data and slots 0 and 9 are
     * always-empty neighbours that keep the r - 1 and r + 1 lookups in bounds.
     */
    private final int[][] fileState = {{0, 0, 0, 0, 0, 0,
        0, 0, 0, 0}, {0, 0, 0, 0, 0, 0, 0, 0, 0, 0}};

    private final int[] pieceMaterial = {0, 0};
    private final int[] pawnMaterial = {0, 0};

    private final int[] score = {0, 0};

    private int nodes;

    /**
     * Current ply from the root.
     */
    private int ply;

    /**
     * Killer moves by ply.
     */
    private MoveRecord[][] killerMoves;
    private int[] historyTable;

    /**
     * Copy of the history table taken after the last search; it is subtracted
     * after the next search so the table only keeps the latest search's history.
     */
    private int[] previousHistory;

    /**
     * Reusable move stack for move generation (saves memory by reusing it).
     * Making this an instance variable avoids allocation the object for each
     * loop.
     */
    private final MoveStack moveList;

    /**
     * Private copy of the game being searched.
     */
    private final Game game;

    private Thread searchThread;
    private final SearchListener listener;
    private boolean stopped;
    private boolean paused;
    private final MoveBuffer[] moveBuffers;
    private final Game.Snapshot[] boardStates;

    /**
     * Reusable move record for fast reading moves from move array.
     */
    private MoveRecord scratchMove;
    private boolean mirrored = false;

    public ChessSearch(SearchListener listener) {
        this.listener = listener;
        // Asks for a collection before the large table and buffer allocations below.
        System.gc();
        game = new Game();
        killerMoves = new MoveRecord[32][32];
        historyTable = new int[64 * 64];
        previousHistory = new int[64 * 64];

        moveList = new MoveStack(MAX_PIECES - 4);
        scratchMove = new MoveRecord(0, 0, 0, 0, 0, 0, 0);

        // One move buffer per ply
        moveBuffers = new MoveBuffer[33];
        for (int depth = 0; depth < 33; ++depth) {
            moveBuffers[depth] = new MoveBuffer(MoveBuffer.MAX_MOVES);
        }

        boardStates = new Game.Snapshot[33];
        for (int depth = 0; depth < 33; ++depth) {
            // Snapshots are inner objects tied to this search's private board.
            boardStates[depth] = game.new Snapshot();
        }
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public int getLevel() {
        return level;
    }

    /**
     * Load the board.
     *
     * @param game New game
     */
    public void loadBoard(Game game) {
        // The search mutates only its private copy; ply and nodes restart for the new position.
        game.copyTo(this.game);
        ply = 0;
        nodes = 0;
    }

    /**
     * Clears the killer moves and the history of earlier searches.
     */
    public void resetSearchTables() {
        // Reset the killers
        for (int x = 31; x >= 0; --x) {
            for (int y = 31; y >= 0; --y) {
                killerMoves[x][y] = null;
            }
        }

        // Keep only the history gathered in the last search
        for (int i = historyTable.length - 1; i >= 0; --i) {
            historyTable[i] -= previousHistory[i];
            previousHistory[i] = historyTable[i];
        }
    }

    public int evaluate() {
        byte[] squares = game.getBoard().getSquares();

        // Clear the file state table
        for (int i = 0; i < 10; ++i) {
            fileState[0][i] = 0;
            // Row 0 starts at 0 and keeps the largest file seen; row 1 starts at 7 and keeps the
            // smallest, so 0 and 7 mean that no pawn was recorded there.
            fileState[1][i] = 7;
        }

        // Clear material count
        pieceMaterial[0] = 0;
        pieceMaterial[1] = 0;
        pawnMaterial[0] = 0;
        pawnMaterial[1] = 0;

        // Run through the board and rebuild the board state
        for (int rank = 0; rank < 8; ++rank) {
            for (int file = 0; file < 8; ++file) {
                // Build file table and calculate piece value
                byte piece = squares[(rank << 3) + file];
                // Bit 0 of a square is the side and bits 1 to 3 are the kind, so a square is empty
                // exactly when bits 1 to 3 are all zero.
                if ((piece & 0xe) != 0) {
                    int pieceKind = (piece & 0xe) >> 1;
                    int side = piece & 1;

                    // Calculate piece material
                    if (pieceKind == 1) {
                        // If it's a pawn
                        pawnMaterial[side] += pieceValues[0];
                        if (side == 0) {
                            // There could be more than one pawn on a file, but we only take the furthest one
                            if (fileState[0][rank + 1] < file) {
                                fileState[0][rank + 1] = file;
                            }
                        } else {
                            // Same as above, but for black (written separately because the order is reversed)
                            if (fileState[1][rank + 1] > file) {
                                fileState[1][rank + 1] = file;
                            }
                        }
                    } else {
                        // Just a normal piece
                        pieceMaterial[side] += pieceValues[pieceKind - 1];
                    }
                }
            }
        }

        // Total up the piece value and pawn material
        score[0] = pieceMaterial[0] + pawnMaterial[0];
        score[1] = pieceMaterial[1] + pawnMaterial[1];

        // Run through the board and score the pieces
        for (int rank = 0; rank < 8; ++rank) {
            for (int file = 0; file < 8; ++file) {
                byte piece = squares[(rank << 3) + file];
                if ((piece & 0xe) != 0) {
                    int pieceKind = (piece & 0xe) >> 1;
                    int side = piece & 1;
                    // The piece tables are read with file << 3 as the row and rank as the column,
                    // the transpose of the squares index.
                    int idx = rank + (file << 3);

                    if (side == 0) {
                        switch (pieceKind) {
                            case 1:
                                score[0] += evaluateWhitePawn(rank, file);
                                break;
                            case 2:
                                score[0] += knightTable[idx];
                                break;
                            case 3: {
                                score[0] += bishopTable[idx];
                                break;
                            }
                            case 4:
                                if (fileState[0][rank + 1] == 0) {
                                    // Rook on a completely open file
                                    if (fileState[1][rank + 1] == 7) {
                                        score[0] += ROOK_BONUS;
                                    } // Rook on a half open file
                                    else {
                                        score[0] += PAWN_BONUS;
                                    }
                                }

                                if (file == 1) {
                                    // Rook on 7th rank bonus
                                    score[0] += BISHOP_BONUS;
                                }
                                break;

                            case 6:
                                // The endgame test looks at the opponent's non-pawn material only;
                                // the king adds 0, so two rooks and a bishop (1300) still count as
                                // middlegame.
                                if (pieceMaterial[1] <= 1200) {
                                    // Endgame so use the king map
                                    score[0] += rookTable[idx];
                                } else {
                                    score[0] += evaluateWhiteKing(rank, file);
                                }
                                break;
                            default:
                                break;
                        }
                    } else {
                        switch (pieceKind) {
                            case 1:
                                score[1] += evaluateBlackPawn(rank, file);
                                break;
                            case 2:
                                score[1] += knightTable[flip[idx]];
                                break;
                            case 3: {
                                score[1] += bishopTable[flip[idx]];
                                break;
                            }
                            case 4:
                                if (fileState[1][rank + 1] == 7) {
                                    // Rook on a completely open file
                                    if (fileState[0][rank + 1] == 0) {
                                        score[1] += ROOK_BONUS;
                                    } // Rook on a half open file
                                    else {
                                        score[1] += PAWN_BONUS;
                                    }
                                }
                                if (file == 6) {
                                    // Rook on 7th rank bonus
                                    score[1] += BISHOP_BONUS;
                                }
                                break;
                            case 6:
                                if (pieceMaterial[0] <= 1200) {
                                    // Endgame so use the king map
                                    score[1] += rookTable[flip[idx]];
                                } else {
                                    score[1] += evaluateBlackKing(rank, file);
                                }
                                break;
                            default:
                                break;
                        }
                    }
                }
            }
        }

        // Negamax needs the score from the side to move's point of view, so the difference is
        // flipped for black.
        if (game.getCurrentPlayer().side == 0) {
            return score[0] - score[1];
        } else {
            return score[1] - score[0];
        }
    }

    private int evaluateWhitePawn(int rank, int file) {
        int r = rank + 1;

        int score = pawn_table[rank + (file << 3)];
        if (fileState[0][r] > file) {
            // Doubled pawn, lower the score
            score -= PAWN_BONUS;
        }

        if ((fileState[0][r - 1] == 0) && (fileState[0][r + 1] == 0)) {
            // Isolated pawn, lower the score
            score -= BISHOP_BONUS;
        } else if ((fileState[0][r - 1] < file) && (fileState[0][r + 1] < file)) {
            // Backwards pawn
            score -= 8;
        }

        // The pawn counts as passed only when all three neighbouring entries of the other side's
        // row lie on or beyond it; the bonus grows as file falls, e.g. file 1 gives (8 - 1 - 1) *
        // 20 = 120.
        if ((fileState[1][r - 1] >= file) && (fileState[1][r] >= file) && (fileState[1][r + 1] >= file)) {
            // Passed pawn
            score += (OCCUPIED_RANKS - 1 - file) * BISHOP_BONUS;
        }
        return score;
    }

    int evaluateBlackPawn(int rank, int file) {
        int r = rank + 1;

        int score = pawn_table[flip[rank + (file << 3)]];
        if (fileState[1][r] < file) {
            // Doubled pawn, lower the score
            score -= PAWN_BONUS;
        }

        if ((fileState[1][r - 1] == OCCUPIED_RANKS - 1) && (fileState[1][r + 1] == OCCUPIED_RANKS - 1)) {
            // Isolated pawn, lower the score
            score -= BISHOP_BONUS;
        } else if ((fileState[1][r - 1] > file) && (fileState[1][r + 1] > file)) {
            // Backwards pawn
            score -= 8;
        }

        if ((fileState[0][r - 1] <= file) && (fileState[0][r] <= file) && (fileState[0][r + 1] <= file)) {
            // Passed pawn
            score += file * BISHOP_BONUS;
        }
        return score;
    }

    int evaluateWhiteKing(int rank, int file) {
        int score = kingTable[rank + (file << 3)];

        if (rank < 3) {
            // Castled
            score += kingFilePenalty(1);
            score += kingFilePenalty(2);
            // The third file counts half; the shift rounds negative values down, so -25 becomes
            // -13.
            score += kingFilePenalty(3) >> 1;
        } else if (rank > 4) {
            // Castled
            score += kingFilePenalty(OCCUPIED_RANKS);
            score += kingFilePenalty(OCCUPIED_RANKS - 1);
            score += kingFilePenalty(OCCUPIED_RANKS - 2) >> 1;
        } else {
            for (int i = rank; i <= rank + 2; ++i) {
                if ((fileState[0][i] == 0) && (fileState[1][i] == OCCUPIED_RANKS - 1)) {
                    // King standing on a open file
                    score -= 10;
                }
            }
        }
        // King safety fades as the opponent's non-pawn material drops, scaled against 3100.
        // Multiplying before dividing keeps precision, e.g. -60 * 1550 / 3100 = -30.
        return score * pieceMaterial[1] / 3100;
    }

    int kingFilePenalty(int file) {
        int score = 0;
        // Own shield pawn
        if (fileState[0][file] != 6) {
            if (fileState[0][file] == 5) {
                // Moved one square
                score -= PAWN_BONUS;
            } else if (fileState[0][file] != 0) {
                // Moved further
                score -= BISHOP_BONUS;
            } else {
                // No pawn on this file
                score -= 25;
            }
        }

        // Enemy pawns on this file
        if (fileState[1][file] == OCCUPIED_RANKS - 1) {
            score -= ROOK_BONUS;
        } else if (fileState[1][file] == 5) {
            score -= PAWN_BONUS;
        } else if (fileState[1][file] == 4) {
            // 20 >> 2 = 5.
            score -= BISHOP_BONUS >> 2;
        }
        return score;
    }

    int evaluateBlackKing(int rank, int file) {
        int score = kingTable[flip[rank + (file << 3)]];
        if (rank < 3) {
            // Castled
            score += blackKingFilePenalty(1);
            score += blackKingFilePenalty(2);
            score += blackKingFilePenalty(3) >> 1;
        } else if (rank > 4) {
            // Castled
            score += blackKingFilePenalty(OCCUPIED_RANKS);
            score += blackKingFilePenalty(OCCUPIED_RANKS - 1);
            score += blackKingFilePenalty(OCCUPIED_RANKS - 2) >> 1;
        } else {
            for (int i = rank; i <= rank + 2; ++i) {
                if ((fileState[0][i] == 0) && (fileState[1][i] == OCCUPIED_RANKS - 1)) {
                    // King standing on a open file
                    score -= 10;
                }
            }
        }
        return score * pieceMaterial[0] / 3100;
    }

    int blackKingFilePenalty(int file) {
        int score = 0;
        // Own shield pawn
        if (fileState[1][file] != 1) {
            if (fileState[1][file] == 2) {
                // Moved one square
                score -= PAWN_BONUS;
            } else if (fileState[1][file] != OCCUPIED_RANKS - 1) {
                // Moved further
                score -= BISHOP_BONUS;
            } else {
                // No pawn on this file
                score -= 25;
            }
        }

        // Enemy pawns on this file
        if (fileState[0][file] == 0) {
            score -= ROOK_BONUS;
        } else if (fileState[0][file] == 2) {
            score -= PAWN_BONUS;
        } else if (fileState[0][file] == 3) {
            score -= BISHOP_BONUS >> 2;
        }
        return score;
    }

    /**
     * Blocks while paused until resumed or stopped. An interrupt ends the wait early and the
     * current stop flag is returned.
     */
    private synchronized boolean checkStopOrPause() {
        try {
            while (paused && (!stopped)) {
                wait();
            }
        } catch (InterruptedException x) {
        }

        return stopped ? true : false;
    }

    /**
     * The result is the move stored in killerMoves[0][0], the last root move that raised the score
     * without a cutoff. It is null if no root move did, and exceptions from the search are
     * swallowed.
     */
    private MoveRecord searchRoot() {
        int counter = 0;
        try {
            negamax(-10000, +10000, depth);
        } catch (NullPointerException npe) {
            npe.printStackTrace();
        } catch (Exception e) {
        }

        return killerMoves[0][0];
    }

    private int negamax(int alpha, int beta, int depth) throws Exception {
        boolean check = game.isInCheck();
        // Check extension: a position in check is never scored statically at depth 0; it is
        // searched one ply deeper.
        if (check && (depth == 0)) {
            ++depth;
        } else if (depth == 0) {
            return evaluate();
        }

        // Each ply owns its own buffer, so deeper calls cannot overwrite the list this loop walks.
        // Resetting count reuses the MoveRecord objects already in it.
        moveBuffers[ply].count = 0;
        MoveBuffer allMoves = generateMoves(moveBuffers[ply], false);
        int moveCount = allMoves.count;

        // Sort moves by score, best last
        sortMovesByScore(allMoves, 0, moveCount - 1);

        if (moveCount > 0) {
            // Store the board state before making any moves
            boardStates[ply].capture(game);

            // Starting from alpha, each child gets the window (-beta, -bestScore), which narrows
            // as better moves are found.
            int bestScore = alpha;
            for (int i = moveCount - 1; i >= 0; --i) {
                MoveRecord move = allMoves.moves[i];
                game.commitMove(move);
                ++ply;

                ++nodes;

                int tmp = -negamax(-beta, -bestScore, depth - 1);

                --ply;

                try {
                    if (tmp > bestScore) {
                        // At the root only, states 5 and 6 cap the move's score at 0, and such a
                        // move replaces the best only while the best is still below 0. The
                        // continue below still runs the finally block, so the board is restored.
                        if (ply == 0) {
                            // Replay the move on the stored board and check the resulting state
                            boardStates[ply].restore(game);

                            game.takeBack(move);
                            int status = game.getState();
                            if ((status == 6) || (status == 5)) {
                                if (0 <= bestScore) {
                                    continue;
                                }

                                tmp = 0;
                            }
                        }

                        bestScore = tmp;

                        // Score history move
                        int fromIdx = move.fromX + (move.fromY << 3);
                        int toIdx = move.toX + (move.toY << 3);
                        historyTable[(fromIdx << 6) + toIdx] += depth;

                        if (tmp >= beta) {
                            // Alpha beta cut off
                            return tmp;
                        } else {
                            // Store killer move
                            killerMoves[ply][ply] = move;
                        }
                    }
                } finally {
                    // Take back move
                    boardStates[ply].restore(game);

                    // Stop the search if the flag is set, but only every 32 nodes
                    if (((nodes & 31) == 0) && checkStopOrPause()) {
                        return bestScore;
                    }
                }
            }
            return bestScore;
        } else if (check) {
            // Checkmate (i.e. no moves and in a check)
            // Note: the ply is added to encourage a quicker mate
            return -10000 + ply;
        } else {
            // Stalemate
            return 0;
        }
    }

    private void sortMovesByScore(MoveBuffer buffer, int pos, int rightPos) {
        // Grab raw array for speed
        MoveRecord[] records = buffer.moves;

        // Ranges of 11 or more elements use quicksort; shorter ones use insertion sort, which is
        // faster on small lists.
        if ((rightPos - pos) > 10) {
            // For big list use quick sort
            int i = pos - 1;
            int j = rightPos;

            if ((rightPos - pos) > 3) {
                // Median of three optimization, here we take the median of the three values and switch with pivot
                // This gives us a better pivot which speeds up the search
                int mid = pos + ((rightPos - pos) / 2);
                // After these swaps the median of the first, middle and last scores is at
                // rightPos, where it serves as the pivot.
                if (records[pos].score > records[mid].score) {
                    MoveRecord tmp = records[pos];
                    records[pos] = records[mid];
                    records[mid] = tmp;
                }
                if (records[pos].score > records[rightPos].score) {
                    MoveRecord tmp = records[pos];
                    records[pos] = records[rightPos];
                    records[rightPos] = tmp;
                } else if (records[rightPos].score > records[mid].score) {
                    MoveRecord tmp = records[rightPos];
                    records[rightPos] = records[mid];
                    records[mid] = tmp;
                }
            }

            while (true) {
                // The pivot itself stops this scan, so i never passes rightPos; the j scan is held
                // back by j > i.
                do {
                    ++i;
                } while (records[i].score < records[rightPos].score);
                do {
                    --j;
                } while ((records[j].score > records[rightPos].score) && (j > i));
                if (i >= j) {
                    break;
                }

                // Swap i and j
                MoveRecord tmp = records[i];
                records[i] = records[j];
                records[j] = tmp;
            }

            // Swap i and right pos
            MoveRecord tmp = records[i];
            records[i] = records[rightPos];
            records[rightPos] = tmp;

            sortMovesByScore(buffer, pos, i - 1);
            sortMovesByScore(buffer, i + 1, rightPos);
        } else {
            for (int i = pos + 1; i <= rightPos; ++i) {
                MoveRecord tmp = records[i];
                int j = i - 1;

                // The strict less-than keeps equal scores in their original order.
                for (; (j >= pos) && (tmp.score < records[j].score); --j) {
                    records[j + 1] = records[j];
                }
                records[j + 1] = tmp;
            }
        }
    }

    /**
     * With quiescenceSearch set, only captures are added. The buffer is filled from its current
     * count, so the caller resets count first.
     */
    private MoveBuffer generateMoves(MoveBuffer buffer, boolean quiescenceSearch) {
        final byte[] squares = game.getBoard().getSquares();
        final MoveRecord scratchMove = this.scratchMove;

        for (int i = 0; i < 64; ++i) {
            byte piece = squares[i];
            if (!PieceCodes.isKindNone(piece) && (game.getCurrentPlayer().side == PieceCodes.getSide(piece))) {
                // Select the piece
                game.generateMovesFrom(i >> 3, i % 8, moveList, true);
                int moveCount = moveList.getCount();

                // Now reduce each move into a moveRecord
                for (int k = 0; k < moveCount; ++k) {
                    moveList.getAt(k, scratchMove);

                    // The destination square; the board index is x * 8 + y.
                    byte dest = squares[(scratchMove.toX << 3) + scratchMove.toY];
                    if (!PieceCodes.isKindNone(dest)) {
                        // Captures are scored by MVV/LVA
                        int srcPiece = PieceCodes.getKind(piece) - 1;
                        int dstPiece = PieceCodes.getKind(dest) - 1;

                        // Captures rank most valuable victim first, then least valuable attacker.
                        // Pawn takes queen gives 1000000 + 40 - 0 = 1000040, the same as a
                        // promotion; queen takes pawn gives 999996.
                        scratchMove.score = 1000000 + (dstPiece * 10) - srcPiece;
                        // Slots are allocated on first use and then reused. The values must be
                        // copied out because the next getAt overwrites scratchMove.
                        if (buffer.moves[buffer.count] == null) {
                            buffer.moves[buffer.count] = new MoveRecord(scratchMove.fromX, scratchMove.fromY, scratchMove.toX, scratchMove.toY, scratchMove.piece, scratchMove.flags, scratchMove.score);
                        } else {
                            scratchMove.copyTo(buffer.moves[buffer.count]);
                        }
                        ++buffer.count;
                    } else if (!quiescenceSearch) {
                        // Give promotions top score
                        byte dest2 = PieceCodes.getSide(scratchMove.piece);
                        if ((PieceCodes.getKind(scratchMove.piece) == 1)
                                && (((dest2 == 0) && (scratchMove.toY == 0))
                                || ((dest2 == 1) && (scratchMove.toY == 7)))) {
                            // Promotion move
                            scratchMove.score = 1000040;
                        } else {
                            // Insert history based score
                            int idx1 = scratchMove.fromX + (scratchMove.fromY << 3);
                            int idx2 = scratchMove.toX + (scratchMove.toY << 3);

                            scratchMove.score = historyTable[(idx1 << 6) + idx2];
                        }

                        if (buffer.moves[buffer.count] == null) {
                            buffer.moves[buffer.count] = new MoveRecord(scratchMove.fromX, scratchMove.fromY, scratchMove.toX, scratchMove.toY, scratchMove.piece, scratchMove.flags, scratchMove.score);
                        } else {
                            scratchMove.copyTo(buffer.moves[buffer.count]);
                        }
                        ++buffer.count;
                    }
                }
            }
        }
        return buffer;
    }

    public synchronized void startSearch(Game game, Lock lock) {
        // A running search is only resumed; the board passed in is ignored.
        if (searchThread != null) {
            // Already searching, so the caller just wants to resume search
            setPaused(false);
        } else {
            // Load snapshot of board state
            lock.acquireWrite();
            try {
                loadBoard(game);
            } finally {
                lock.release();
            }

            stopped = false;
            paused = false;

            // Create and start the worker thread.
            searchThread = new Thread(this);
            // Lowest priority so the search yields to the interface thread.
            searchThread.setPriority(Thread.MIN_PRIORITY);
            searchThread.start();
        }
    }

    public synchronized void stopSearch() {
        try {
            stopped = true;
            paused = false;
            notifyAll();

            // wait for search to actually stop
            while (stopped && searchThread != null) {
                wait();
            }
        } catch (InterruptedException x) {
        }
    }

    public synchronized void setPaused(boolean paused) {
        // Ignored when no search is running or a stop is pending.
        if ((searchThread != null) && !stopped) {
            if (paused == true) {
                this.paused = true;
            } else {
                this.paused = false;
                notifyAll();
            }
        }
    }

    public void run() {
        MoveRecord bestMove = searchRoot();
        // The listener is called while this monitor is held; a startSearch made from inside
        // onBestMove only resumes, because searchThread is still set.
        synchronized (this) {
            // Only notify UI if search wasn't stopped.
            if ((bestMove != null) && !stopped) {
                listener.onBestMove(bestMove, nodes);

                // Clear out temporary dynamic memory.
                for (int i = 0; i < depth + 1; ++i) {
                    moveBuffers[i].clear();
                }
            } else {
                notifyAll();
            }

            // Clear killers and tables on exit
            resetSearchTables();

            searchThread = null;
        }
    }

    /**
     * Move buffer stores generated list of moves and manages any memory
     * required for storing the list.
     */
    private class MoveBuffer {

        /**
         * 218 is the largest number of legal moves known in any chess position.
         */
        public static final int MAX_MOVES = 218;

        public final MoveRecord[] moves;
        public int count;

        public MoveBuffer(int maxMoves) {
            this.moves = new MoveRecord[maxMoves];
            count = 0;
        }

        public void clear() {
            count = 0;
            for (int i = 0; i < moves.length; ++i) {
                moves[i] = null;
            }
        }
    }

}
