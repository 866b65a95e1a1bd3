/*
 * Keeps a chessboard as 64 bytes, one piece code per square, with bit helpers on those codes: bits
 * 4 and 5 are set singly or together as a two-bit field, bit 6 is another flag, and bit 7 is set
 * by markMoved. Most setters write a piece value passed in by the caller rather than the square's
 * current byte. Whole boards copy, compare and stream as 64 raw bytes.
 */
package com.obvora.chess;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class Board {

	private final byte[] squares;
	
	public Board() {
		squares = new byte[ 64 ];
	}
	
	/**
	 * Returns the live array, not a copy, so writes through it change this board directly, using
	 * the same index layout as get.
	 */
	public byte[] getSquares() {
		return squares;
	}
	
	// Squares are stored column by column, 8 per column
	
	public byte get( int col, int row ) {
		// Index is col*8 + row, so col 2, row 3 is square 19. There is no range check: col and row
		// must be 0-7.
		return squares[ ( col<<3 ) + row ];
	}
	
	public void set( int col, int row, byte piece ) {
		squares[ ( col<<3 ) + row ] = piece;
	}
	
	public void clear() {
		for ( int i = 0; i < squares.length; ++i ) {
			squares[ i ] = 0;
		}
	}
	
	// Keeps only the bits each piece kind uses; the kind sits in bits 1-3
	
	public void stripFlags() {
		byte piece;
		int kind;
		int mask;
		// Example: 0xB3 has kind (0xB3 & 0x0e) >> 1 = 1, so mask 47 keeps bit 5 and bits 0-3 and
		// the square becomes 0x23. Kind 6 keeps bits 0-5 and every other kind keeps only bits 0-3,
		// so bits 6 and 7 are cleared for all kinds.
		for ( int i = squares.length - 1; i >= 0; --i ) {
			piece = squares[ i ];
			kind = ( piece & 0x0e ) >> 1;
			if ( kind == 6 ) {
				mask = 63;
			} else if ( kind == 1 ) {
				mask = 47;
			} else {
				mask = 15;
			}
			squares[ i ] = ( byte )( piece & mask );
		}
	}
	
	public void stripFlagsAt( int col, int row ) {
		int index = ( col<<3 ) + row;
		byte piece = squares[ index ];
		// Applies the same masks as stripFlags, but the kind comes from PieceCodes.getKind.
		byte kind = PieceCodes.getKind( piece );
		int mask;
		if ( kind == 6 ) {
			mask = 63;
		} else if ( kind == 1 ) {
			mask = 47;
		} else {
			mask = 15;
		}
		squares[ index ] = ( byte )( piece & mask );
	}
	
	public void markMoved( int col, int row ) {
		int index = ( col<<3 ) + row;
		byte piece = squares[ index ];
		piece |= 0x80;
		squares[ index ] = piece;
	}
	
	/**
	 * Stores the given piece value with bit 5 changed and ignores what the square held, so callers
	 * must pass the square's current code to keep its other bits.
	 */
	public void setFlagBit5( byte piece, int col, int row, boolean set ) {
		int index = ( col<<3 ) + row;
		if ( set ) {
			piece |= 0x20;
			squares[ index ] = piece;
		} else {
			piece &= ~0x20;
			squares[ index ] = piece;
		}
	}
	
	public void setFlagBit4( byte piece, int col, int row, boolean set ) {
		int index = ( col<<3 ) + row;
		if ( set ) {
			piece |= 0x10;
			squares[ index ] = piece;
		} else {
			piece &= ~0x10;
			squares[ index ] = piece;
		}
	}
	
	public void setField4( byte piece, int col, int row, byte field ) {
		int index = ( col<<3 ) + row;
		// Clears bits 4-5 and writes field into them; field should be 0-3, since higher values
		// reach bit 6 and above. Example: 0x35 with field 1 gives 0x05 | 0x10 = 0x15.
		piece &= 0xcf;
		piece |= ( field<<4 );
		squares[ index ] = piece;
	}
	
	public void setFlagBit5Alt( byte piece, int col, int row, boolean set ) {
		if ( set ) {
			piece |= 0x20;
			squares[ ( col<<3 ) + row ] = piece;
		} else {
			piece &= ~0x20;
			squares[ ( col<<3 ) + row ] = piece;
		}
	}
	
	public void setBit4( byte piece, int col, int row ) {
		squares[ ( col<<3 ) + row ] = ( byte )( piece | 0x10  );
	}
	
	public void setBit6( byte piece, int col, int row ) {
		squares[ ( col<<3 ) + row ] = ( byte )( piece | 0x40 );
	}
	
	public boolean isMarked( byte piece ) {
		return ( piece & 0x80 ) != 0;
	}
	
	public boolean isBit4Set( byte piece ) {
		return ( piece & 0x10 ) != 0;
	}
	
	public boolean isBit6Set( byte piece ) {
		return ( piece & 0x40 ) != 0;
	}
	
	public boolean isBit5Set( byte piece ) {
		return ( piece & 0x20 ) != 0;
	}
	
	public byte extractField( byte piece ) {
		return ( byte )(( piece & 0x30 ) >> 4 );
	}
	
	public void copyTo( Board copy ) {
		System.arraycopy( this.squares, 0, copy.squares, 0, this.squares.length );
	}
	
	public boolean sameAs( Board other ) {
		// Flag bits are compared too, so two boards with the same pieces but different flags do
		// not match.
		for ( int i = this.squares.length - 1; i >= 0; --i ) {
			if ( this.squares[ i ] != other.squares[ i ] ) {
				return false;
			}
		}
		return true;
	}
	
	public void readFrom( DataInputStream in ) throws IOException {
		// readByte throws at end of stream, which leaves the squares read before it already
		// replaced.
		for ( int i = 0; i < squares.length; ++i ) {
			squares[ i ] = in.readByte();
		}
	}
	
	public void writeTo( DataOutputStream out ) throws IOException {
		for ( int i = 0; i < squares.length; ++i ) {
			out.writeByte( squares[ i ] );
		}
	}

}
