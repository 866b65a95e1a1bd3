/*
 * Keeps a chess position, turn, clocks and move history, and steps them through the int states
 * declared below. A player move takes two calls: selectSquare lifts a piece into heldPiece and
 * fills legalMoves, then moveSelectedTo matches the target, applies it with makeMove (which
 * records it in history) and runs updateBoardState, after which finishTurn passes the turn. The
 * same pair with replay set walks back through history using undoMove and applyMoveTo, and
 * Snapshot saves the live position first. updateBoardState stores attack, pin and check-line marks
 * in the board's square bytes and isLegalMove reads them, so they must be refreshed after every
 * board change.
 */
package com.obvora.chess;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import com.obvora.ui.form.Point;

public class Game {
	
	/**
	 * Values held in state. IDLE to MOVING and MOVING_ROOK are the steps of entering a move,
	 * TURN_CONTINUE means a castling rook still has to move, TURN_DONE, CHECK and RESTORED wait
	 * for finishTurn, and the rest report a game result.
	 */
	public static final int IDLE = 0;
	public static final int SELECTING = 1;
	public static final int MOVING = 2;
	public static final int CHECK = 3;
	public static final int CHECKMATE = 4;
	public static final int FIFTY_MOVES = 5;
	public static final int REPETITION = 6;
	public static final int STALEMATE = 7;
	public static final int INSUFFICIENT_MATERIAL = 8;
	public static final int BOTH_OUT_OF_TIME = 9;
	public static final int OUT_OF_TIME = 10;
	public static final int RESTORED = 11;
	public static final int TURN_DONE = 12;
	public static final int TURN_CONTINUE = 13;
	public static final int MOVING_ROOK = 14;
	public static final int DRAW_AGREED = 15;
	public static final int WINNER_DECLARED = 16;
	/**
	 * Side codes stored in Profile.side; getCastleSide also returns these values.
	 */
	private static final byte SIDE_WHITE = 0;
	private static final byte SIDE_BLACK = 1;
	private static final byte SIDE_NONE = 2;
	private static final byte SIDE_DRAW = 3;
	/**
	 * Serves both as the span of history records that checkDraw scans and as the move period used
	 * by applyIncrement.
	 */
	private static final int FIFTY_MOVE_LIMIT = 50;
	
	// Entries 0-3: orthogonal steps, 4-7: diagonal steps, 8-15: knight jumps.
	private static final Point[] DIRECTIONS = { new Point(0, -1),
											   new Point(1,  0),
											   new Point(0, 1),
											   new Point(-1,  0),
											   new Point(1, -1),
											   new Point(1, 1),
											   new Point(-1, 1),
											   new Point(-1, -1),
											   new Point(-2, -1),
											   new Point(-1, -2),
											   new Point(1, -2),
											   new Point(2, -1),
											   new Point(2, 1),
											   new Point(1, 2),
											   new Point(-1, 2),
											   new Point(-2, 1)};
	/**
	 * Square bytes also carry the marks set by updateBoardState: bit 4 pin, bit 5 en passant, bit
	 * 6 attacked, plus the check-line mark written by markMoved.
	 */
	private final Board board;
	/**
	 * Square the held piece was lifted from; getCastlingRook measures the king's step from it, so
	 * it must be set before a move is applied or undone.
	 */
	private final Point origin;
	/**
	 * King squares indexed by side, moved in step with the board by makeMove, commitMove and
	 * undoMove so pin and check tests can find each king without a scan.
	 */
	private final Point[] kings;
	/**
	 * Indexed by turn, so players[turn] is the side to move.
	 */
	private final Profile[] players;
	/**
	 * Reused buffer that generateMovesFrom refills on every call; while castling it holds the
	 * single rook move that completes the turn.
	 */
	private final MoveStack legalMoves;
	/**
	 * MoveRecords in play order. historyIndex points at the last applied move (-1 when none);
	 * entries after it were stepped back during review and can be replayed forward.
	 */
	private final Vector history;
	private int historyIndex;
	private final Snapshot snapshot;
	private int state;
	/**
	 * Number of pieces giving check, counted by the last updateBoardState; 2 or more limits
	 * generateMovesFrom to king moves.
	 */
	private int checkCount;
	/**
	 * 0 or 1; indexes players, kings and timers.
	 */
	private int turn;
	/**
	 * File of a pawn that just advanced two squares, or -1; makeMove clears its bit-5 mark on the
	 * following move.
	 */
	private int enPassantFile;
	private boolean clockRunning;
	private int[] timers;
	/**
	 * Each side's timer value at the last applyIncrement checkpoint.
	 */
	private int[] savedTimers;
	/**
	 * Set by makeMove whenever a move captures; updateBoardState then counts material and clears
	 * it again when any piece other than king, knight or bishop remains.
	 */
	private boolean materialOnly;
	/**
	 * 0 means no time control; setTimeControl sets minutes times 300.
	 */
	private int timeLimit = 0;
	/**
	 * True while historyIndex points before the end of history after a replay step back.
	 */
	private boolean reviewing;
	/**
	 * Piece kind a pawn becomes on the last rank; stored into the move flags by makeMove and
	 * applied by updateBoardState.
	 */
	private byte promotion;
	/**
	 * Captured piece that applyMoveTo puts back after undoMove.
	 */
	private byte pendingPiece;
	/**
	 * Piece lifted off the board between selectSquare and moveSelectedTo, or during a replay step.
	 */
	private byte heldPiece;
	/**
	 * Reused by generateMovesFrom for every candidate so that no record is allocated per
	 * candidate.
	 */
	private MoveRecord scratchMove;
	
	/**
	 * Allocates the objects kept for the game's lifetime; reset then sets up the starting
	 * position.
	 */
	public Game() {
		players = new Profile[2];
	    players[0] = new Profile("White", 0, SIDE_WHITE);
	    players[1] = new Profile("Black", 1, SIDE_BLACK);
	    board = new Board();
	    legalMoves = new MoveStack(28);
	    history = new Vector(100);
	    snapshot = new Snapshot();
	    origin = new Point(-1, -1);
	    kings = new Point[] { new Point(-1, -1), new Point(-1, -1) };
	    timers = new int[2];
	    scratchMove = new MoveRecord((byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0);
	    savedTimers = new int[2];
	    reset();
	}
	
	/**
	 * Clears history, clocks and marks and sets up the start position with white (side 0) on row 7
	 * and black on row 0; state is left IDLE.
	 */
	public void reset() {
		state = IDLE;
	    reviewing = false;
	    board.clear();
	    heldPiece = 0;
	    pendingPiece = 0;
	    materialOnly = false;
	    history.removeAllElements();
	    historyIndex = -1;
	    checkCount = 0;
	    turn = 0;
	    enPassantFile = -1;
	    legalMoves.clear();
	    // Both kings start on file 4: white on row 7, black on row 0.
	    kings[0].x = 4;
	    kings[0].y = 7;
	    kings[1].x = 4;
	    kings[1].y = 0;
	    clockRunning = false;
	    timers[0] = timeLimit;
	    timers[1] = timeLimit;
	    savedTimers[0] = timeLimit;
	    savedTimers[1] = timeLimit;
	    int side = 0;
	    
	    // backRank is 7 for side 0 and becomes 0 for side 1 after the subtraction at the end of
	    // the first pass; the encoded kinds 4, 2, 3, 5 and 6 are the ones the switches below label
	    // rook, knight, bishop, queen and king.
	    for (int backRank = 7; side <= 1; ++side) {
	      board.set(0, backRank, PieceCodes.encode(side, 4));
	      board.set(1, backRank, PieceCodes.encode(side, 2));
	      board.set(2, backRank, PieceCodes.encode(side, 3));
	      board.set(3, backRank, PieceCodes.encode(side, 5));
	      // The king goes in through setField4 with 3, the rights value that generateMovesFrom
	      // reads as allowing castling both to file 2 and to file 6.
	      board.setField4(PieceCodes.encode(side, 6), 4, backRank, (byte) 3);
	      board.set(5, backRank, PieceCodes.encode(side, 3));
	      board.set(6, backRank, PieceCodes.encode(side, 2));
	      board.set(7, backRank, PieceCodes.encode(side, 4));
	      
	      for (int col = 0; col < 8; ++col) {
	        // The pawn rank is |backRank - 1|: 6 for side 0 and 1 for side 1.
	        board.set(col, Math.abs(backRank - 1), PieceCodes.encode(side, 1));
	      }
	      
	      backRank -= 7;
	    }
	    
	    // 5 is the kind the switches label queen; finishTurn restores it after every completed
	    // turn.
	    promotion = 5;
	    generateMovesFrom(kings[0].x, kings[0].x, legalMoves, true);
	}
	
	/**
	 * The only shown path from IDLE into SELECTING, so moves are accepted only after this call.
	 */
	public void newGame() {
		reset();
		state = SELECTING;
	}
	
	/**
	 * Acts only when no time limit is set. If either player's value is 2, the timer of the side to
	 * move drops by one while clockRunning is set and the timer is above zero; otherwise that
	 * timer rises by one on each call.
	 */
	public void tickClock() {
		if (!hasTimeControl()) {
			if (players[0].value == 2 || players[1].value == 2) {
		          if (clockRunning && timers[turn] > 0) {
		            --timers[turn];
		          }
		        } else {
		          ++timers[turn];
		        }
		}
	}
	
	// Every 50 full moves the side to move gets its time budget topped up.
	private void applyIncrement() {
	    // Called before finishTurn flips turn, so the current player is the mover. For white (side
	    // 0) after its 50th move history holds 99 records, and 99/2 + 1 = 50; for black after its
	    // 50th move it holds 100, and 100/2 + 0 = 50, so each side is topped up every 50 of its
	    // own moves.
	    if ((history.size() / 2 + (getCurrentPlayer().side ^ 1)) % FIFTY_MOVE_LIMIT == 0) {
	      // The budget is added only if the time used since the last checkpoint is at most
	      // timeLimit; the checkpoint is updated in either case.
	      if (savedTimers[turn] - timers[turn] <= timeLimit) {
	        timers[turn] += timeLimit;
	      }
	      
	      savedTimers[turn] = timers[turn];
	    }
	  }
	
	public void setTimeControl(int minutes) {
		// For example 10 minutes gives 3000; 0 switches time control off.
		timeLimit = (minutes * 5) * 60;
	}
	
	public boolean hasTimeControl() {
		if (timeLimit == 0) {
			return false;
		} else {
			return true;
		}
	}
	
	
	public int getState() {
		return state;
	}
	
	public Board getBoard() {
		return board;
	}
	
	public int getTurn() {
		return turn;
	}
	
	public int getTime(int side) {
		// Clamps to zero because setClock may store a negative value.
		return timers[side] > 0 ? timers[side] : 0;
	}
	
	/**
	 * A negative time ends the game. If the other side still has time the state is OUT_OF_TIME and
	 * turn names the side that ran out; if both are at or below zero the state is BOTH_OUT_OF_TIME
	 * and turn is unchanged.
	 */
	public void setClock(int side, int time) {
		timers[side] = time;
		if (time < 0) {
		    if (timers[side ^ 1] > 0) {
		      state = OUT_OF_TIME;
		      turn = side;
		    } else {
		      state = BOTH_OUT_OF_TIME;
		    }
		  }
	}

	public void setRunning(boolean running) {
		clockRunning = running;
	}
	
	public Profile getPlayer(int side) {
		return players[side];
	}
	
	public Profile getCurrentPlayer() {
		return players[turn];
	}
	
	public Profile getOpponent() {
		return players[turn ^ 1];
	}
	
	public Point getSelectedSquare() {
		return origin;
	}
	
	public byte getHeldPiece() {
		return heldPiece;
	}
	
	public MoveStack getLegalMoves() {
		return legalMoves;
	}
	
	public Vector getHistory() {
		return history;
	}
	
	public Point getCurrentKing() {
		return kings[turn];
	}
	
	public Point getOpponentKing() {
		return kings[turn ^ 1];
	}
	
	private Point kingOf(int side) {
		return kings[side];
	}
	
	/**
	 * True only for a kind-6 piece whose side matches the profile's side.
	 */
	private boolean isKingOf(byte piece, Profile player) {
		if (PieceCodes.getKind(piece) == 6 && PieceCodes.getSide(piece) == player.side) {
		      return true;
		    } else {
		      return false;
		    }
	}
	
	/**
	 * Passes the turn on from terminal or pending states and puts the game back into SELECTING;
	 * TURN_DONE and CHECK also reset the promotion choice to 5. RESTORED falls through and
	 * leaves the turn unchanged.
	 */
	public void finishTurn() {
	    // The turn flip for result states lets declareWinner and setClock pre-set turn so that it
	    // ends up where finishTurn leaves it.
	    switch (state) {
	    case STALEMATE:
	    case CHECKMATE:
	    case FIFTY_MOVES:
	    case REPETITION:
	    case INSUFFICIENT_MATERIAL:
	    case BOTH_OUT_OF_TIME:
	    case OUT_OF_TIME:
	    case DRAW_AGREED:
	    case WINNER_DECLARED:
	      turn ^= 1;
	      state = SELECTING;
	      break;
	    case TURN_DONE:
	    case CHECK:
	      turn ^= 1;
	      setPromotion((byte) 5);
	      state = SELECTING;
	      break;
	    case RESTORED:
	      state = SELECTING;
	    case SELECTING:
	    case MOVING:
	    case TURN_CONTINUE:
	    case MOVING_ROOK:
	    }
	  }
	
	// Returns the rook's square for a castling king move, or null if the king moved less than two files.
	private Point getCastlingRook(int col, boolean kingside) {
	    Point result = null;
	    int delta= kingside ? origin.x - col : col - origin.x;
	    int fixed = -1;
	    int variable = -1;
	    
	    if (delta == -2) {
	      fixed = 0;
	      variable = 3;
	    } else if (delta == 2) {
	      fixed = 7;
	      variable = 5;
	    }
	    
	    if (fixed != -1) {
	      if (kingside) {
	        result = new Point(variable, fixed);
	      } else {
	        result = new Point(fixed, variable);
	      }
	    }
	    
	    return result;
	  }
	
	// Clears the castling right tied to a rook leaving or being taken on its home corner.
	private byte tryMove(int destCol, int homeRank, Point target) {
	    byte piece = board.get(target.x, target.y);
	    byte kind = PieceCodes.getKind(piece);
	    
	    if (kind != 0 && homeRank == 7 * (PieceCodes.getSide(piece) ^ 1)) {
	      if (destCol == 7) {
	        board.setFlagBit4(piece, target.x, target.y, false);
	      } else if (destCol == 0) {
	        board.setFlagBit5(piece, target.x, target.y, false);
	      }
	    }
	    
	    return board.extractField(piece);
	  }
	
	// Flags layout: bits 0-1 castling rights of the mover's king, bits 2-3 of the other king,
	// bit 7 set with bits 4-6 holding the previous en passant file.
	private void makeMove(MoveRecord move) {
	    // In MOVING_ROOK the second half of a castling move (the rook) is placed, and nothing is
	    // recorded in history for it.
	    if (state == MOVING_ROOK) {
	      // Second leg of castling: the rook was lifted by selectSquare in TURN_CONTINUE; only its
	      // low nibble is placed.
	      board.set(move.toX, move.toY, (byte)(move.piece & 15));
	      state = TURN_DONE;
	    } else {
	      byte movedPiece = move.piece;
	      byte capturedPiece = board.get(move.toX, move.toY);
	      board.set(move.toX, move.toY, movedPiece);
	      Point currentKing = getCurrentKing();
	      Point opponentKing = getOpponentKing();
	      // The low nibble of move.piece keeps the mover and the high nibble takes the captured
	      // piece, so the one byte records both for undoMove and checkDraw.
	      move.flags = 0;
	      move.piece &= 15;
	      move.piece |= capturedPiece << 4;
	      int resultState = 0;
	      // Saved before clearing so the previous double-step pawn's en passant mark can be
	      // removed and recorded below.
	      int prevEnPassant = enPassantFile;
	      enPassantFile = -1;
	      byte movedKind = PieceCodes.getKind(movedPiece);
	      if (PieceCodes.getKind(capturedPiece) == 4) {
	        // Taking a rook on its home corner can cancel the opponent's castling right; the old
	        // rights go into flag bits 2-3.
	        move.flags = (byte)(tryMove(move.toX, move.toY, opponentKing) << 2);
	      }
	      
	      if (movedKind == 6) {
	        currentKing.x = move.toX;
	        currentKing.y = move.toY;
	        // The king's old rights go into bits 0-1 and its rights on the board become 0, so it
	        // can never castle again.
	        move.flags |= board.extractField(movedPiece);
	        board.setField4(movedPiece, move.toX, move.toY, (byte)0);
	        // On a two-file king step legalMoves is replaced by the single rook move, and
	        // TURN_CONTINUE makes the next selectSquare/moveSelectedTo pair move that rook.
	        Point rookSquare = getCastlingRook(move.toX, false);
	        if (rookSquare != null) {
	          int rookFrom = rookSquare.x;
	          int rookCol = rookSquare.y;
	          resultState = 1;
	          legalMoves.clear();
	          byte rookPiece = board.get(rookFrom, move.fromY);
	          MoveRecord castleMove = new MoveRecord(rookFrom, move.fromY, rookCol, move.toY, rookPiece, (byte)0, (byte)0);
	          legalMoves.push(castleMove);
	        }
	      } else if (movedKind == 4) {
	        move.flags |= tryMove(move.fromX, move.fromY, currentKing);
	      } else if (movedKind == 1) {
	        if (Math.abs(move.fromY - move.toY) == 2) {
	          enPassantFile = move.toX;
	          board.setFlagBit5Alt(movedPiece, move.toX, move.toY, true);
	        } else if (move.toX - move.fromX != 0 && PieceCodes.isKindNone(capturedPiece)) {
	          byte passantCol = move.toX;
	          int passantRow = PieceCodes.getSide(movedPiece) == 0 ? 3 : 4;
	          byte passantPiece = board.get(passantCol, passantRow);
	          board.set(passantCol, passantRow, (byte)0);
	          move.piece &= 15;
	          move.piece |= passantPiece << 4;
	        } else if (move.toY == 0 || move.toY == 7) {
	          // Only the kind is stored here; updateBoardState turns the pawn into that kind, and
	          // setPromotionFrom reads it back from the low flag bits.
	          move.flags |= promotion;
	        }
	      }
	      
	      if (prevEnPassant != -1) {
	        // For a previous file of 5 this ORs in (8 | 5) << 4 = 208: bit 7 flags the entry and
	        // bits 4-6 hold the file, which undoMove decodes.
	        move.flags = (byte)(move.flags | (8 | prevEnPassant) << 4);
	        // The pawn that could have been taken belongs to the opponent, so for a side-0 mover
	        // it sits on row 3 and for side 1 on row 4.
	        int passantRow = PieceCodes.getSide(move.piece) == 0 ? 3 : 4;
	        int passantPieceCol = prevEnPassant;
	        byte passantPiece = board.get(passantPieceCol, passantRow);
	        board.setFlagBit5Alt(passantPiece, passantPieceCol, passantRow, false);
	      }
	      
	      if (resultState == 1) {
	        state = TURN_CONTINUE;
	      } else {
	        state = TURN_DONE;
	      }
	      
	      // Only a capture can leave too little material, so updateBoardState counts pieces only
	      // after one.
	      materialOnly = !PieceCodes.isKindNone(capturedPiece);
	      int historySize = history.size();
	      MoveRecord record;
	      // When stepped back in review, a move equal to the next recorded one reuses it and keeps
	      // the rest of the redo tail; a different move cuts the tail off.
	      if (historyIndex < historySize - 1) {
	        record = (MoveRecord)history.elementAt(historyIndex + 1);
	        if (record.fromX == move.fromX && record.fromY == move.fromY && record.toX == move.toX && record.toY == move.toY) {
	          ++historyIndex;
	          record.flags = move.flags;
	          if (historyIndex == historySize - 1) {
	            reviewing = false;
	          }
	          
	          return;
	        }
	        
	        history.setSize(historyIndex + 1);
	        reviewing = false;
	      }
	      
	      record = new MoveRecord(move.fromX, move.fromY, move.toX, move.toY, move.piece, move.flags, (byte)0);
	      history.addElement(record);
	      ++historyIndex;
	      // The clock starts once history holds at least two moves, i.e. after each side has moved
	      // once from the start.
	      if (!clockRunning && historyIndex > 0) {
	        clockRunning = true;
	      }
	    }
	  }
	
	/**
	 * Reverses only the bookkeeping of a move on scratch: castling rights, king position, en
	 * passant marks and promotion. The piece itself is moved back afterwards by applyMoveTo, which
	 * restores pendingPiece, the captured piece taken from the high nibble.
	 */
	private void undoMove(MoveRecord move, Board scratch) {
	    byte captured = (byte)(move.piece >> 4);
	    byte movedKind = PieceCodes.getKind(move.piece);
	    byte side = PieceCodes.getSide(move.piece);
	    Point kingA = kingOf(side);
	    Point kingB = kingOf(side ^ 1);
	    byte fromFlag = (byte)(move.flags & 3);
	    byte rookFlag = (byte)(move.flags >> 2 & 3);
	    pendingPiece = captured;
	    if (movedKind == 6) {
	      // The king on its destination square gets back the rights it had before moving.
	      scratch.setField4(scratch.get(move.toX, move.toY), move.toX, move.toY, fromFlag);
	      kingA.x = move.fromX;
	      kingA.y = move.fromY;
	    } else if (movedKind == 4) {
	      // A rook move stored the king's rights in bits 0-1, so they are written back to the
	      // mover's king.
	      scratch.setField4(scratch.get(kingA.x, kingA.y), kingA.x, kingA.y, fromFlag);
	    } else if (movedKind == 1) {
	      // Undoing a double step removes the en passant chance it created.
	      if (Math.abs(move.fromY - move.toY) == 2) {
	        enPassantFile = -1;
	        scratch.setFlagBit5Alt(move.piece, move.toX, move.toY, false);
	      }
	      
	      // A promoted piece turns back into a pawn.
	      if (PieceCodes.getKind(scratch.get(move.toX, move.toY)) != 1) {
	        // The square gets a pawn code of the mover's side, combined with the high bits of
	        // heldPiece.
	        heldPiece = (byte)(heldPiece & 240 | PieceCodes.encode(side, 1));
	        scratch.set(move.toX, move.toY, heldPiece);
	      }
	    }
	    
	    // A captured rook's owner gets back the rights kept in flag bits 2-3.
	    if (PieceCodes.getKind(captured) == 4) {
	      scratch.setField4(scratch.get(kingB.x, kingB.y), kingB.x, kingB.y, rookFlag);
	    }
	    
	    if ((move.flags & 128) != 0) {
	      // With flags 208 this gives (208 & 112) >> 4 = 5; the pawn on that file gets its en
	      // passant mark back so the position matches the one before the move.
	      byte enPassantFile = (byte)((move.flags & 112) >> 4);
	      int enPassantRow = side == 0 ? 3 : 4;
	      this.enPassantFile = enPassantFile;
	      scratch.setFlagBit5Alt(scratch.get(enPassantFile, enPassantRow), enPassantFile, enPassantRow, true);
	    }
	  }
	
	/**
	 * Second half of undoing a move: heldPiece, lifted from its destination at origin, goes to
	 * (col, row), its source square, and pendingPiece is put back.
	 */
	private void applyMoveTo(int col, int row, Board scratch) {
	    if (state == MOVING_ROOK) {
	      scratch.set(col, row, heldPiece);
	    } else {
	      // En passant undo: the captured pawn returns to (origin.x, row), beside the destination
	      // on the source row, when that square carries the bit-5 mark undoMove restored;
	      // otherwise the captured piece, or 0 for none, returns to the destination square.
	      if (PieceCodes.getKind(pendingPiece) == 1 && PieceCodes.getKind(heldPiece) == 1 && scratch.isBit5Set(scratch.get(origin.x, row))) {
	        scratch.set(origin.x, row, (byte)(scratch.get(origin.x, row) & 240 | pendingPiece));
	      } else {
	        scratch.set(origin.x, origin.y, pendingPiece);
	      }
	      
	      scratch.set(col, row, heldPiece);
	      pendingPiece = 0;
	      if (PieceCodes.getKind(heldPiece) == 6) {
	        // A king returning two files queues the rook's return in legalMoves and sets
	        // TURN_CONTINUE so the caller moves the rook next.
	        Point rookSquare = getCastlingRook(col, true);
	        if (rookSquare != null) {
	          int rookFrom = rookSquare.x;
	          int rookRow = rookSquare.y;
	          legalMoves.clear();
	          byte rookPiece = (byte)(scratch.get(rookFrom, row) & 15);
	          MoveRecord castleMove = new MoveRecord(rookFrom, row, rookRow, row, rookPiece, (byte)0, (byte)0);
	          legalMoves.push(castleMove);
	          state = TURN_CONTINUE;
	          return;
	        }
	      }
	    }
	    
	    state = TURN_DONE;
	  }
	
	/**
	 * Applies a move straight to the board without selection steps and without recording it in
	 * history, then refreshes the marks and flips turn itself. It mirrors makeMove's board effects
	 * but keeps no undo data in move.
	 */
	public void commitMove(MoveRecord move) {
	    heldPiece = board.get(move.fromX, move.fromY);
	    board.set(move.fromX, move.fromY, (byte)0);
	    origin.x = move.fromX;
	    origin.y = move.fromY;
	    byte resultState;
	    if (state == MOVING_ROOK) {
	      board.set(move.toX, move.toY, (byte)(move.piece & 15));
	      state = TURN_DONE;
	    } else {
	      byte movedPiece = move.piece;
	      byte capturedPiece = board.get(move.toX, move.toY);
	      board.set(move.toX, move.toY, movedPiece);
	      Point currentKing = getCurrentKing();
	      Point opponentKing = getOpponentKing();
	      resultState = 0;
	      int prevEnPassant = enPassantFile;
	      enPassantFile = -1;
	      byte movedKind = PieceCodes.getKind(movedPiece);
	      if (PieceCodes.getKind(capturedPiece) == 4) {
	        tryMove(move.toX, move.toY, opponentKing);
	      }
	      
	      if (movedKind == 6) {
	        currentKing.x = move.toX;
	        currentKing.y = move.toY;
	        board.setField4(movedPiece, move.toX, move.toY, (byte)0);
	        Point rookSquare = getCastlingRook(move.toX, false);
	        if (rookSquare != null) {
	          int rookFrom = rookSquare.x;
	          int rookCol = rookSquare.y;
	          resultState = 1;
	          legalMoves.clear();
	          byte rookPiece = board.get(rookFrom, move.fromY);
	          MoveRecord castleMove = new MoveRecord(rookFrom, move.fromY, rookCol, move.toY, rookPiece, (byte)0, (byte)0);
	          legalMoves.push(castleMove);
	        }
	      } else if (movedKind == 4) {
	        tryMove(move.fromX, move.fromY, currentKing);
	      } else if (movedKind == 1) {
	        if (Math.abs(move.fromY - move.toY) == 2) {
	          enPassantFile = move.toX;
	          board.setFlagBit5Alt(movedPiece, move.toX, move.toY, true);
	        } else if (move.toX - move.fromX != 0 && PieceCodes.isKindNone(capturedPiece)) {
	          byte passantCol = move.toX;
	          int passantRow = PieceCodes.getSide(movedPiece) == 0 ? 3 : 4;
	          board.set(passantCol, passantRow, (byte)0);
	        }
	      }
	      
	      if (prevEnPassant != -1) {
	        int passantRow = PieceCodes.getSide(move.piece) == 0 ? 3 : 4;
	        int passantPieceCol = prevEnPassant;
	        byte passantPiece = board.get(passantPieceCol, passantRow);
	        board.setFlagBit5Alt(passantPiece, passantPieceCol, passantRow, false);
	      }
	      
	      if (resultState != 0) {
	        state = TURN_CONTINUE;
	      } else {
	        state = TURN_DONE;
	      }
	    }
	    
	    // Castling: also move the rook.
	    if (state == TURN_CONTINUE) {
	      MoveRecord castleMove = new MoveRecord((byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0);
	      legalMoves.getAt(0, castleMove);
	      board.set(castleMove.fromX, castleMove.fromY, (byte)0);
	      board.set(castleMove.toX, castleMove.toY, castleMove.piece);
	      state = SELECTING;
	    }
	    
	    // sweepOnly skips the material, repetition and mate checks; marks are computed for the
	    // side that just moved, before turn flips.
	    updateBoardState(true);
	    turn ^= 1;
	  }
	
	// Takes the move back on the given board, including the rook of a castling move.
	private void replayMove(MoveRecord move, Board scratch) {
	    byte fromCol = move.fromX;
	    byte fromRow = move.fromY;
	    byte pieceCol = move.toX;
	    byte pieceRow = move.toY;
	    undoMove(move, scratch);
	    
	    do {
	      heldPiece = scratch.get(pieceCol, pieceRow);
	      scratch.set(pieceCol, pieceRow, (byte)0);
	      origin.x = pieceCol;
	      origin.y = pieceRow;
	      applyMoveTo(fromCol, fromRow, scratch);
	      // After the king's leg legalMoves entry 0 holds the rook's move, so the next pass lifts
	      // the rook from that move's destination and returns it to its source; that pass ends in
	      // TURN_DONE.
	      if (state == TURN_CONTINUE) {
	        MoveRecord castleMove = new MoveRecord((byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0);
	        legalMoves.getAt(0, castleMove);
	        fromCol = castleMove.fromX;
	        fromRow = castleMove.fromY;
	        pieceCol = castleMove.toX;
	        pieceRow = castleMove.toY;
	      }
	    } while(state == TURN_CONTINUE);
	    
	  }
	
	public MoveRecord getLastMove() {
	    if (historyIndex == -1) {
	      return null;
	    } else {
	      MoveRecord move = (MoveRecord)history.elementAt(historyIndex);
	      // Returns a new record, so changes by the caller do not reach history; its seventh field
	      // is 0.
	      return new MoveRecord(move.fromX, move.fromY, move.toX, move.toY, move.piece, move.flags, (byte)0);
	    }
	  }
	
	public MoveRecord getNextMove() {
	    // Also null for an empty history, since size - 1 and historyIndex are then both -1.
	    if (history.size() - 1 == historyIndex) {
	      return null;
	    } else {
	      MoveRecord move = (MoveRecord)history.elementAt(historyIndex + 1);
	      return new MoveRecord(move.fromX, move.fromY, move.toX, move.toY, move.piece, move.flags, (byte)0);
	    }
	  }

	public boolean isReviewing() {
		return reviewing;
	}
	
	/**
	 * First half of a move. Without replay, in SELECTING it fills legalMoves for the square and
	 * does nothing if there are none; in TURN_CONTINUE legalMoves already holds the rook move and
	 * the state becomes MOVING_ROOK. With replay it steps back the move at historyIndex, which
	 * requires historyIndex >= 0, and accepts only that move's destination square.
	 */
	public void selectSquare(int col, int row, boolean replay) {
	    if (state == Game.SELECTING || state == Game.TURN_CONTINUE) {
	      if (!replay) {
	        if (state == Game.SELECTING) {
	          generateMovesFrom(col, row, legalMoves, true);
	        }
	        
	        if (legalMoves.getCount() == 0) {
	          return;
	        }
	      } else if (state != Game.TURN_CONTINUE) {
	        // Before stepping back from the newest position, the live position is saved in
	        // snapshot and reviewing is set.
	        if (historyIndex == history.size() - 1) {
	          snapshot.capture(this);
	          reviewing = true;
	        }
	        
	        MoveRecord move = (MoveRecord)history.elementAt(historyIndex);
	        if (col != move.toX || row != move.toY) {
	          return;
	        }
	        
	        legalMoves.clear();
	        undoMove(move, board);
	      }
	      
	      // The piece leaves the board while held, so the move generator and marks see its square
	      // as empty until it is put down.
	      heldPiece = board.get(col, row);
	      board.set(col, row, (byte)0);
	      origin.x = col;
	      origin.y = row;
	      if (state == Game.SELECTING) {
	        state = Game.MOVING;
	      }

	      if (state == Game.TURN_CONTINUE) {
	        state = Game.MOVING_ROOK;
	      }
	    }
	  }
	
	/**
	 * Second half of a move. With replay the held piece returns to its source; historyIndex drops
	 * only when the step is complete, so a castling rook needs a further
	 * selectSquare/moveSelectedTo pair. Without replay the first legal move whose target matches
	 * is played; any other square puts the piece back and returns to SELECTING.
	 */
	public void moveSelectedTo(int col, int row, boolean replay) {
	    if (state == Game.MOVING || state == Game.MOVING_ROOK) {
	      if (replay) {
	        applyMoveTo(col, row, board);
	        // Only a full sweep runs after a step back, so no draw or mate result is produced
	        // while reviewing.
	        if (state == Game.TURN_DONE) {
	          updateBoardState(true);
	          heldPiece = 0;
	          historyIndex--;
	        }
	        
	        return;
	      } else {
	        MoveRecord candidate = new MoveRecord((byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0);
	        int count = legalMoves.getCount();
	        int i = 0;
	        
	        while(true) {
	          if (i >= count) {
	            board.set(origin.x, origin.y, heldPiece);
	            heldPiece = 0;
	            state = Game.SELECTING;
	            return;
	          }

	          legalMoves.getAt(i, candidate);
	          if (candidate.toX == col && candidate.toY == row) {
	            makeMove(candidate);
	            // For castling the full update waits for the rook leg, which reaches TURN_DONE
	            // through makeMove's MOVING_ROOK branch.
	            if (state == Game.TURN_DONE) {
	              updateBoardState(false);
	              if (hasTimeControl()) {
	                applyIncrement();
	              }
	            }
	            break;
	          }
	          
	          ++i;
	        }
	      }
	      
	      heldPiece = 0;
	    }
	  }
	
	public void setPromotion(byte promotionKind) {
		promotion = promotionKind;
	}
	
	public void setPromotionFrom(MoveRecord move) {
		// Reads back the kind makeMove stored in the low flag bits.
		promotion = (byte)(move.flags & 15);
	}
	
	public void declareDraw() {
		state = DRAW_AGREED;
	}
	
	public void declareWinner(Profile player) {
		// turn is left at the winner's index; finishTurn then flips it as it does for every result
		// state.
		if (getCurrentPlayer() != player) {
	      turn ^= 1;
	    }
	    
	    state = WINNER_DECLARED;
	}
	
	public boolean isInCheck() {
		if (checkCount > 0) {
			return true;
		} else {
			return false;
		}
	}
	
	// Ends the game when the side to move next has no legal move.
	private void updateMateStatus() {
		int moves = 0;
		Point opponentKing = getOpponentKing();
		generateMovesFrom(opponentKing.x, opponentKing.y, legalMoves, true);
		
		if (legalMoves.getCount() == 0) {
			for (int col = 0; col < 8; col++) {
				for (int row = 0; row < 8; row++) {
					byte piece = board.get(col, row);
					if (!PieceCodes.isKindNone(piece)) {
						if (PieceCodes.getSide(piece) == getOpponent().side) {
							generateMovesFrom(col, row, legalMoves, true);
							moves += legalMoves.getCount();
							if (moves > 0) {
								col = 8;
								break;
							}
						}
					}
				}
			}
			if (moves == 0) {
				if (checkCount > 0) {
					state = CHECKMATE;
				} else {
					state = STALEMATE;
				}
			}
		}
	}
	
	// Walks back through reversible moves looking for a repeated position or 50 moves without capture or pawn move.
	private void checkDraw(boolean singleRepeat) {
		Point current = getCurrentKing();
		Point opponent = getOpponentKing();
		int savedState = state;
		int savedEnPassant = enPassantFile;
		int curX = current.x;
		int curY = current.y;
		int oppX = opponent.x;
		int oppY = opponent.y;
		Board copy = new Board();
		board.copyTo(copy);
		int repeats = 0;
		int scanned = 0;
		MoveRecord move;
		int last = historyIndex;
		// Covers at most 51 records, from historyIndex down to historyIndex - 50, clamped at 0.
		int first = last - FIFTY_MOVE_LIMIT;
		
		if (first < 0) {
			first = 0;
		}
		
		for (int i = last; i >= first; i--) {
			move = (MoveRecord)history.elementAt(i);
			if (PieceCodes.getKind(move.piece) == 1 || !PieceCodes.isKindNone((byte)((move.piece & 0xf0) >> 4))) {
			        break;
			}
			    
			scanned++;
			replayMove(move, copy);
			if (board.sameAs(copy)) {
				repeats++;
				if (repeats == (singleRepeat ? 1 : 2)) {
					state = REPETITION;
					break;
				}
			}
		}
		
		// Fifty reversible moves in a row set state to FIFTY_MOVES.
		if (scanned == 50) {
		    state = FIFTY_MOVES;
		}

		// replayMove moved the kings and changed enPassantFile and state through undoMove and
		// applyMoveTo, so the live values are restored; state keeps only a draw result.
		current.x = curX;
		current.y = curY;
		opponent.x = oppX;
		opponent.y = oppY;
		enPassantFile = savedEnPassant;
		if (!(state == REPETITION || state == FIFTY_MOVES)) {
			state = savedState;
		}
	}
	
		
	
	/**
	 * Plays move on the live board through makeMove, runs the draw check with a single repetition,
	 * then deletes the history entry makeMove just added or advanced to, so the board changes but
	 * history keeps its earlier length. A castling king move ends in TURN_CONTINUE and skips the
	 * draw check.
	 */
	public void takeBack(MoveRecord move) {
	    heldPiece = board.get(move.fromX, move.fromY);
	    board.set(move.fromX, move.fromY, (byte)0);
	    origin.x = move.fromX;
	    origin.y = move.fromY;
	    state = MOVING;
	    makeMove(move);
	    if (state == TURN_DONE) {
	      board.stripFlags();
	      checkDraw(true);
	    }
	    
	    history.removeElementAt(historyIndex);
	    --historyIndex;
	  }
	
	/**
	 * Rebuilds the marks for the side to move: squares it attacks (bit 6), opponent pieces pinned
	 * to their king (bit 4), and the check line, while counting checks. A full update (sweepOnly
	 * false) also tests material, repetition and mate; INSUFFICIENT_MATERIAL returns before any
	 * marks are set.
	 */
	public void updateBoardState(boolean sweepOnly) {
	    byte knightCount = 0;
	    byte lightBishop = 0;
	    byte darkBishop = 0;
	    checkCount = 0;
	    byte[] squares = board.getSquares();
	    // Counts minor pieces of both sides together only after a capture, stripping marks square
	    // by square; any other piece except a king means mate is still possible.
	    if (!sweepOnly && materialOnly) {
	      for (int col = 0; col < 8; ++col) {
	        for (int row = 0; row < 8; ++row) {
	          byte piece = squares[(col << 3) + row];
	          byte kind = PieceCodes.getKind(piece);
	          if (kind == 3) {
	        	  // (col + (row & 1)) has the same parity as col + row, so e.g. col 2 row 1 counts
	        	  // as dark and col 2 row 0 as light.
	        	  if (((col + (row & 1)) & 1) == 1) {
	        		  darkBishop++;
	        	  } else {
	        		  lightBishop++;
	        	  }
	          } else if (kind == 2) {
	        	  knightCount++;
	          } else if (!PieceCodes.isKindNone(piece) && kind != 6) {
	        	  materialOnly = false;
	          } 
	        	board.stripFlagsAt(col, row);
	        }
	      }
	    } else {
	      board.stripFlags();
	    }
	    
	    int currentSide;
	    byte piece;
	    if (!sweepOnly) {
	      if (materialOnly) {
	          // Insufficient material to mate.
	          byte bishopCount = (byte)(darkBishop + lightBishop);
	          // A lone knight, a lone bishop, two bishops on the same colour, or no minor pieces
	          // at all leave too little material to mate, so the state becomes INSUFFICIENT_MATERIAL.
	          if (knightCount == 1 && bishopCount == 0 || knightCount == 0 && (bishopCount == 1 || bishopCount == 2 && darkBishop != lightBishop) || bishopCount == 0) {
	            state = INSUFFICIENT_MATERIAL;
	            return;
	          }
	        } else if (players[0].value != 2 && players[1].value != 2) {
	        	checkDraw(false);
	        }
	    }
	    
	    // Marks attacked squares, pinned pieces and check lines for the side to move.
	    currentSide = getCurrentPlayer().side;
	      for (int col = 0; col < 8; ++col) {
	        for (int row = 0; row < 8; ++row) {
	          piece = squares[(col << 3) + row];
	          // The masks treat bits 1-3 as the kind (non-zero for a piece) and bit 0 as the side.
	          if ((piece & 14) != 0 && (piece & 1) == currentSide) {
	            if (PieceCodes.getKind(piece) == 1) {
	              byte pawnSide = PieceCodes.getSide(piece);
	              // A pawn on the far rank (row 0 for side 0, row 7 for side 1) becomes the
	              // promotion kind here, keeping its high bits.
	              if (pawnSide == 0 && row == 0 || pawnSide == 1 && row == 7) {
	                piece = (byte)(piece & 240 | PieceCodes.encode(currentSide, promotion));
	                board.set(col, row, piece);
	              }
	            }
	            
	            int dirStart = 0;
	            int dirEnd = 0;
	            int dirLimit = 0;
	            // Picks the slice of DIRECTIONS and how many steps each ray may take, the same
	            // table generateMovesFrom uses.
	            switch (PieceCodes.getKind(piece)) {
	              case 4: // rook
	                dirStart = 0;
	                dirEnd = 4;
	                dirLimit = 7;
	                break;
	              case 3: // bishop
	                dirStart = 4;
	                dirEnd = 8;
	                dirLimit = 7;
	                break;
	              case 5: // queen
	                dirStart = 0;
	                dirEnd = 8;
	                dirLimit = 7;
	                break;
	              case 2: // knight
	                dirStart = 8;
	                dirEnd = 16;
	                dirLimit = 1;
	                break;
	              case 6: // king
	            	  dirStart = 0;
	                  dirEnd = 8;
	                  dirLimit = 1;
	                  break;
	              default: {
	            	// pawn: only its two diagonal captures
	            	int pawnRow = PieceCodes.getSide(piece) == 0 ? row - 1 : row + 1;
	            	if (pawnRow < 8 && pawnRow >= 0) {
	            		int leftCol = col - 1;
	            		int rightCol = col + 1;
	            		byte diagonal;
	            		if (leftCol < 8 && leftCol >= 0) {
	            			diagonal = squares[(leftCol << 3) + pawnRow];
	            			// Both pawn diagonals are marked as attacked even when empty, so the
	            			// enemy king cannot step there.
	            			board.setBit6(diagonal, leftCol, pawnRow);
	            			if (isKingOf(diagonal, getOpponent())) {
	            				checkCount++;
	            				// Marks the checking pawn's own square so that capturing it counts
	            				// as a legal answer to the check.
	            				board.markMoved(col, row);
	            			}
	            		}
	            		if (rightCol < 8 && rightCol >= 0) {
	            			diagonal = squares[(rightCol << 3) + pawnRow];
	            			board.setBit6(diagonal, rightCol, pawnRow);
	            			if (isKingOf(diagonal, getOpponent())) {
	            				checkCount++;
	            				board.markMoved(col, row);
	            			}
	            		}
	            	}
	            	break;
	              }
	            }
	            
	            // Walks each ray. An own piece first hit is marked as defended and stops the ray;
	            // the first enemy piece is remembered. If that piece is the king, the check is
	            // counted, the squares from the attacker up to the king are marked, and the walk
	            // goes on so the king cannot retreat along the line. If a later piece is the king,
	            // the first one hit is pinned.
	            for (int dir = dirStart; dir < dirEnd; ++dir) {
	              boolean clear = true;
	              byte hit = 0;
	              int hitCol = -1;
	              int hitRow = -1;

	              for (int step = 1; step <= dirLimit; ++step) {
	                int nextCol = col + step * DIRECTIONS[dir].x;
	                int nextRow = row + step * DIRECTIONS[dir].y;
	                if (nextCol < 0 || nextCol > 7 || nextRow < 0 || nextRow > 7) {
	                  break;
	                }
	                
	                byte targetSquare = squares[(nextCol << 3) + nextRow];
	                if (!PieceCodes.isKindNone(targetSquare)) {
	                  boolean newHit = false;
	                  if (PieceCodes.isKindNone(hit)) {
	                    if (PieceCodes.getSide(targetSquare) == PieceCodes.getSide(piece)) {
	                      board.setBit6(targetSquare, nextCol, nextRow);
	                      break;
	                    }
	                    
	                    clear = false;
	                    hit = targetSquare;
	                    hitCol = nextCol;
	                    hitRow = nextRow;
	                    newHit = true;
	                  }
	                  
	                  if (isKingOf(targetSquare, getOpponent())) {
	                    if (newHit) {
	                      ++checkCount;
	                      clear = true;
	                      int sweepCol = col;
	                      int sweepRow = row;

	                      while (sweepCol != nextCol || sweepRow != nextRow) {
	                        board.markMoved(sweepCol, sweepRow);
		                    sweepCol += DIRECTIONS[dir].x;
		                    sweepRow += DIRECTIONS[dir].y;
	                      }
	                    } else {
	                      // the first piece hit is pinned to its king
	                      board.setBit4(hit, hitCol, hitRow);
	                      break;
	                    }
	                  } else if (!newHit) {
	                    if (isKingOf(hit, getOpponent())) {
	                      // The square just behind a checked king is attacked as well, even when a
	                      // piece stands on it.
	                      board.setBit6(targetSquare, nextCol, nextRow);
	                    }
	                    
	                    break;
	                  }
	                }
	                
	                // Marks empty squares before any hit, and the checked king's square and
	                // squares beyond it.
	                if (clear) {
	                  board.setBit6(targetSquare, nextCol, nextRow);
	                }
	              }
	            }
	          }
	        }
	      }
	    
	    // CHECK overrides TURN_DONE; updateMateStatus may then replace it with CHECKMATE.
	    if (checkCount != 0) {
	      state = CHECK;
	    }
	    
	    if (!sweepOnly) {
	      updateMateStatus();
	    }
	  }
	
	/**
	 * Clears moves, then fills it with the legal moves of the piece at (col, row). In SELECTING
	 * only the side to move may generate; with two or more checks only the king may. With deep
	 * false generation stops at the first legal ray move, and the ray walk is skipped when pawn
	 * captures or castling already added a move, so the call only answers whether any move exists.
	 */
	public void generateMovesFrom(int col, int row, MoveStack moves, boolean deep) {
	    byte piece = board.get(col, row);
	    byte kind = PieceCodes.getKind(piece);
	    byte side = PieceCodes.getSide(piece);
	    moves.clear();
	    if (!PieceCodes.isKindNone(piece) && (state != SELECTING || side == getCurrentPlayer().side)) {
	      // Against a double check only a king move can help.
	      if (checkCount <= 1 || kind == 6) {
	        MoveRecord candidate = scratchMove;
	        candidate.fromX = (byte)col;
	        candidate.fromY = (byte)row;
	        candidate.piece = piece;
	        int dirStart = 0;
	        int dirEnd = 0;
	        int dirLimit = 0;
	        switch (kind) {
	          case 4: // rook
	            dirStart = 0;
	            dirEnd = 4;
	            dirLimit = 7;
	            break;
	          case 3: // bishop
	            dirStart = 4;
	            dirEnd = 8;
	            dirLimit = 7;
	            break;
	          case 5: // queen
	            dirStart = 0;
	            dirEnd = 8;
	            dirLimit = 7;
	            break;
	          case 2: // knight
	            dirStart = 8;
	            dirEnd = 16;
	            dirLimit = 1;
	            break;
	          case 6: // king
	            dirStart = 0;
	            dirEnd = 8;
	            dirLimit = 1;
	            if (checkCount == 0) {
	              // Castling is offered only when not in check. Rights 2 or 3 allow the move to
	              // file 2 if files 3 and 2 are empty and unattacked and file 1 is empty; rights 1
	              // or 3 allow the move to file 6 if files 5 and 6 are empty and unattacked.
	              byte rights = board.extractField(piece);
	              if (rights == 2 || rights == 3) {
	                byte midSquare = board.get(3, row);
	                byte leftSquare = board.get(2, row);
	                byte outerSquare = board.get(1, row);
	                if (PieceCodes.isKindNone(midSquare) && !board.isBit6Set(midSquare) && PieceCodes.isKindNone(leftSquare) && !board.isBit6Set(leftSquare) && PieceCodes.isKindNone(outerSquare)) {
	                  candidate.toX = 2;
	                  candidate.toY = (byte)row;
	                  moves.push(candidate);
	                }
	              }

	              if (rights == 1 || rights == 3) {
	                byte rightSquare = board.get(5, row);
	                byte farSquare = board.get(6, row);
	                if (PieceCodes.isKindNone(rightSquare) && !board.isBit6Set(rightSquare) && PieceCodes.isKindNone(farSquare) && !board.isBit6Set(farSquare)) {
	                  candidate.toX = 6;
	                  candidate.toY = (byte)row;
	                  moves.push(candidate);
	                }
	              }
	            }
	            break;
	          default:
	            // pawn: one or two steps forward, captures on the diagonals
	            int dirLeft = 0;
	            int dirRight = 0;
	            // Side 0 moves up the board with DIRECTIONS[0], two squares from row 6; side 1
	            // moves down with DIRECTIONS[2], two squares from row 1. Captures use entries 7
	            // and 4 for side 0 and 6 and 5 for side 1.
	            if (side == 0) {
	              dirStart = 0;
	              dirEnd = 1;
	              dirLeft = 7;
	              dirRight = 4;
	              if (row == 6) {
	                dirLimit = 2;
	              } else {
	                dirLimit = 1;
	              }
	            } else {
	              dirStart = 2;
	              dirEnd = 3;
	              dirLeft = 6;
	              dirRight = 5;
	              if (row == 1) {
	                dirLimit = 2;
	              } else {
	                dirLimit = 1;
	              }
	            }
	            
	            int leftCol = col + DIRECTIONS[dirLeft].x;
	            int leftRow = row + DIRECTIONS[dirLeft].y;
	            int rightCol = col + DIRECTIONS[dirRight].x;
	            int rightRow = row + DIRECTIONS[dirRight].y;
	            boolean captureLeft;
	            byte diagonal;
	            if (leftCol >= 0 && leftCol < 8 && leftRow >= 0 && leftRow < 8) {
	              byte leftSquare = board.get(leftCol, leftRow);
	              captureLeft = false;
	              if (!PieceCodes.isKindNone(leftSquare)) {
	                if (PieceCodes.getSide(leftSquare) != side) {
	                  captureLeft = true;
	                }
	              } else {
	                // An empty diagonal is still a capture when the square beside the pawn on its
	                // own row carries the en passant mark.
	                diagonal = board.get(leftCol, row);
	                if (board.isBit5Set(diagonal)) {
	                  captureLeft = true;
	                }
	              }
	              
	              if (captureLeft) {
	                candidate.toX = (byte)leftCol;
	                candidate.toY = (byte)leftRow;
	                if (isLegalMove(candidate)) {
	                  moves.push(candidate);
	                }
	              }
	            }
	            
	            if (rightCol >= 0 && rightCol < 8 && rightRow >= 0 && rightRow < 8) {
	              byte rightSquare = board.get(rightCol, rightRow);
	              captureLeft = false;
	              if (!PieceCodes.isKindNone(rightSquare)) {
	                if (PieceCodes.getSide(rightSquare) != side) {
	                  captureLeft = true;
	                }
	              } else {
	                diagonal = board.get(rightCol, row);
	                if (board.isBit5Set(diagonal)) {
	                  captureLeft = true;
	                }
	              }
	              
	              if (captureLeft) {
	                candidate.toX = (byte)rightCol;
	                candidate.toY = (byte)rightRow;
	                if (isLegalMove(candidate)) {
	                  moves.push(candidate);
	                }
	              }
	            }
	        }
	        if (deep || moves.getCount() == 0) {
	        	for (int dir = dirStart; dir < dirEnd; ++dir) {
		            for (int step = 1; step <= dirLimit; ++step) {
		              int nextCol = col + step * DIRECTIONS[dir].x;
		              int nextRow = row + step * DIRECTIONS[dir].y;
		              if (nextCol < 0 || nextCol > 7 || nextRow < 0 || nextRow > 7) {
		                break;
		              }
		              
		              byte targetSquare = board.get(nextCol, nextRow);
		              if (PieceCodes.isKindNone(targetSquare)) {
		                candidate.toX = (byte)nextCol;
		                candidate.toY = (byte)nextRow;
		                if (isLegalMove(candidate)) {
		                  moves.push(candidate);
		                  if (!deep) {
		                    return;
		                  }
		                }
		              } else {
		                // Pawns stop at any piece straight ahead, so they never capture forward; a
		                // blocked first step also rules out the double step.
		                if (PieceCodes.getSide(targetSquare) == side || kind == 1) {
		                  break;
		                }
		                
		                candidate.toX = (byte)nextCol;
		                candidate.toY = (byte)nextRow;
		                if (isLegalMove(candidate)) {
		                  moves.push(candidate);
		                  if (!deep) {
		                    return;
		                  }
		                }
		                break;
		              }
		            }
		          }
	        }
	      }
	    }
	  }
	
	/**
	 * Reads the marks from the last updateBoardState, which the opponent computed, so it is valid
	 * only while those marks are current. Marks live in the square bytes, so even an empty target
	 * carries them.
	 */
	private boolean isLegalMove(MoveRecord move) {
	    byte piece = move.piece;
	    byte targetPiece = board.get(move.toX, move.toY);
	    byte kind = PieceCodes.getKind(piece);
	    if (kind == 6) {
	      // The king may go anywhere not attacked, including onto a defended piece.
	      return !board.isBit6Set(targetPiece);
	    } else if (board.isBit4Set(piece)) {
	      // A pinned piece may only move along the line to its king.
	      if (checkCount > 0) {
	        return false;
	      } else if (kind == 2) {
	        return false;
	      } else {
	        // Compares the sign of the king-to-piece vector with the sign of the move. King at (4,
	        // 7) and pinned bishop at (2, 5) give (-1, -1); a move to (1, 4) gives (-1, -1) and is
	        // allowed, while a move to (3, 4) gives (1, -1) and is refused.
	        Point kingPos = kingOf(PieceCodes.getSide(piece));
	        int kingDx = move.fromX - kingPos.x;
	        int kingDy = move.fromY - kingPos.y;
	        if (kingDx != 0) {
	          kingDx = (kingDx < 0) ? -1 : 1;
	        }

	        if (kingDy != 0) {
	          kingDy = (kingDy < 0) ? -1 : 1;
	        }

	        int moveDx = move.toX - move.fromX;
	        int moveDy = move.toY - move.fromY;
	        if (moveDx != 0) {
	          moveDx = (moveDx < 0) ? -1 : 1;
	        }

	        if (moveDy != 0) {
	          moveDy = (moveDy < 0) ? -1 : 1;
	        }

	        return kingDx == moveDx && kingDy == moveDy || kingDx == -moveDx && kingDy == -moveDy;
	      }
	    } else if (checkCount > 0) {
	      if (kind == 1) {
	        // A pawn taking en passant may answer a check by removing the checking pawn beside it,
	        // so that pawn's square is tested instead of the empty target.
	        if (board.isBit5Set(board.get(move.toX, move.fromY))) {
	          targetPiece = board.get(move.toX, move.fromY);
	        }
	      }

	      // Under a single check, any other piece must land on a square marked as the checking
	      // line or the checker itself.
	      return board.isMarked(targetPiece);
	    } else {
	      return true;
	    }
	  }
	
	/**
	 * Returns SIDE_NONE (2) for a king moving two or more files toward file 0 (e.g. 4 to 2),
	 * SIDE_BLACK (1) for the same toward file 7, and SIDE_WHITE (0) for any other move.
	 */
	public int getCastleSide(MoveRecord move) {
	    if (PieceCodes.getKind(move.piece) == 6 && Math.abs(move.fromX - move.toX) > 1) {
	      if (move.fromX - move.toX > 0) {
	        return SIDE_NONE;
	      } else {
	        return SIDE_BLACK;
	      }
	    } else {
	      return SIDE_WHITE;
	    }
	  }
	
	/**
	 * Copies history only up to historyIndex, adding the same MoveRecord objects rather than new
	 * ones. Timers, clock state, promotion, materialOnly and reviewing are not copied.
	 */
	public void copyTo(Game other) {
	    other.history.removeAllElements();
	    for(int i = 0; i <= historyIndex; i++) {
	    	other.history.addElement(history.elementAt(i));
	    }
	    
	    board.copyTo(other.board);
	    other.state = state;
	    other.checkCount = checkCount;
	    other.turn = turn;
	    other.enPassantFile = enPassantFile;
	    other.historyIndex = historyIndex;
	    other.kings[0].x = kings[0].x;
	    other.kings[0].y = kings[0].y;
	    other.kings[1].x = kings[1].x;
	    other.kings[1].y = kings[1].y;
	    other.players[0].side = players[0].side;
	    other.players[0].value = players[0].value;
	    other.players[1].side = players[1].side;
	    other.players[1].value = players[1].value;
	}
	
	/**
	 * The field order has to match writeTo exactly. afterTurn also puts the en passant mark
	 * back on the pawn that may be taken.
	 */
	public void readFrom(DataInputStream stream, boolean afterTurn) throws IOException {
	    if (afterTurn) {
	      state = TURN_DONE;
	    } else {
	      state = RESTORED;
	    }
	    
	    board.readFrom(stream);
	    turn = stream.readByte();
	    players[0].readFrom(stream);
	    players[1].readFrom(stream);
	    clockRunning = stream.readBoolean();
	    timers[0] = stream.readInt();
	    timers[1] = stream.readInt();
	    enPassantFile = stream.readByte();
	    if (afterTurn && enPassantFile != -1) {
	      // With afterTurn, turn still names the side that just moved, so a double step by side 0
	      // ends on row 4 and one by side 1 on row 3.
	      int enPassantRow = players[turn].side == 0 ? 4 : 3;
	      int enPassantCol=  enPassantFile;

	      byte point = board.get(enPassantCol, enPassantRow);
	      board.setFlagBit5Alt(point, enPassantCol, enPassantRow, true);
	    }
	    
	    kings[0].x = stream.readByte();
	    kings[0].y = stream.readByte();
	    kings[1].x = stream.readByte();
	    kings[1].y = stream.readByte();
	    checkCount = stream.readByte();
	    history.removeAllElements();
	    // The redo tail is read too, since writeTo saves every record; historyIndex comes last and
	    // must lie inside the list read.
	    int moveCount = stream.readInt();
	    
	    for(int i = 0; i < moveCount; i++) {
	    	MoveRecord move = new MoveRecord((byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0);
	        move.load(stream);
	        history.addElement(move);
	      }
	    
	    historyIndex = stream.readInt();
	}
	
	/**
	 * Writes every history record, including any redo tail, followed by historyIndex; promotion,
	 * savedTimers and timeLimit are not saved.
	 */
	public void writeTo(DataOutputStream stream) throws IOException {
	    board.writeTo(stream);
	    stream.writeByte(turn);
	    players[0].writeTo(stream);
	    players[1].writeTo(stream);
	    stream.writeBoolean(clockRunning);
	    stream.writeInt(timers[0]);
	    stream.writeInt(timers[1]);
	    stream.writeByte(enPassantFile);
	    stream.writeByte(kings[0].x);
	    stream.writeByte(kings[0].y);
	    stream.writeByte(kings[1].x);
	    stream.writeByte(kings[1].y);
	    stream.writeByte(checkCount);
	    int moveCount = history.size();
	    stream.writeInt(moveCount);
	    
	    for(int i = 0; i < moveCount; i++) {
	    	MoveRecord move = (MoveRecord)history.elementAt(i);
	    	move.save(stream);
	        
	    }
	    
	    stream.writeInt(historyIndex);
	}
	
	/**
	 * Holds the live position taken before the first step back in review: board, kings, state,
	 * check count, turn and en passant file. restore copies them back into a game; history and
	 * timers are not part of it.
	 */
	class Snapshot {
		  private final Board board = new Board();
	private final Point[] kings = { new Point(-1, -1), new Point(-1, -1) };
	private int savedState;
	private int savedChecks;
	private int savedTurn;
    private int savedEnPassant;
		  
		  public Snapshot() {
	  }
		  
	public void capture(Game game) {
	      savedState = game.state;
	      savedChecks = game.checkCount;
	      savedTurn = game.turn;
	      savedEnPassant = game.enPassantFile;
	      game.board.copyTo(board);
	      kings[0].x = game.kings[0].x;
	      kings[0].y = game.kings[0].y;
	      kings[1].x = game.kings[1].x;
	      kings[1].y = game.kings[1].y;
	  }
	
	public void restore(Game game) {
	      game.state = savedState;
	      game.checkCount = savedChecks;
	      game.turn = savedTurn;
	      game.enPassantFile = savedEnPassant;
	      board.copyTo(game.board);
	      game.kings[0].x = kings[0].x;
	      game.kings[0].y = kings[0].y;
	      game.kings[1].x = kings[1].x;
	      game.kings[1].y = kings[1].y;
	  }
	
	}
}
