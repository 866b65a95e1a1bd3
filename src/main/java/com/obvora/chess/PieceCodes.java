package com.obvora.chess;

/**
 * A piece code keeps the side in bit 0 and the kind in bits 1 to 3, so encode(SIDE_BLACK,
 * KIND_QUEEN) is 11.
 */
public class PieceCodes {

  public static final byte KIND_NONE   = 0x00;
  public static final byte KIND_PAWN   = 0x01;
  public static final byte KIND_KNIGHT = 0x02;
  public static final byte KIND_BISHOP = 0x03;
  public static final byte KIND_ROOK   = 0x04;
  public static final byte KIND_QUEEN  = 0x05;
  public static final byte KIND_KING   = 0x06;

  public static final int SIDE_WHITE = 0;
  public static final int SIDE_BLACK = 1;

  private PieceCodes() {}

  /**
   * Returns <code>true</code> if the specified value represents
   * the empty square, i.e., does not represent a chess piece.
   *
   * @param piece the piece code
   */
  public static boolean isKindNone(byte piece) {
    // Masks with 0xe, bits 1 to 3, so only kind 0 counts as empty.
    return (piece & 0xe) == KIND_NONE;
  }

  /**
   * Return the side of the specified chess piece, i.e.,
   * returns either {@link #SIDE_WHITE} or {@link #SIDE_BLACK}.
   *
   * @param piece the piece code
   */
  public static byte getSide(byte piece) {
    return (byte) (piece & 1);
  }

  /**
   * Returns the kind of the specified chess piece, i.e.,
   * returns either {@link #KIND_PAWN}, {@link #KIND_KNIGHT},
   * {@link #KIND_BISHOP}, {@link #KIND_ROOK}, {@link #KIND_QUEEN},
   * {@link #KIND_KING}, or {@link #KIND_NONE}.
   *
   * @param piece the piece code
   */
  public static byte getKind(byte piece) {
    return (byte) ((piece & 0xe) >> 1);
  }

  /**
   * Returns a piece code from the given side and kind,
   * which must be a valid value, i.e., the side can be
   * either {@link #SIDE_WHITE} or {@link #SIDE_BLACK},
   * and the kind can be one of {@link #KIND_PAWN},
   * {@link #KIND_KNIGHT}, {@link #KIND_BISHOP},
   * {@link #KIND_ROOK}, {@link #KIND_QUEEN}, {@link
   * #KIND_KING}, or {@link #KIND_NONE}.
   *
   * @param pieceSide the side of the piece to encode
   * @param pieceKind the kind of the piece to encode
   */
  public static byte encode(int pieceSide, int pieceKind) {
    // No range check; a side or kind out of range spills into the other field.
    return (byte) ((pieceKind << 1) | pieceSide);
  }

}
