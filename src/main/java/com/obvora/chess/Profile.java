/*
 * Holds a player's name, side and type, stored in a fixed binary order that readFrom and writeTo
 * must both keep: UTF name, then boolean side, then int type.
 */
package com.obvora.chess;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class Profile {

	public static final int TYPE_HUMAN = 0;
	public static final int TYPE_COMPUTER = 1;
	public static final int TYPE_ONLINE = 2;
	
	public static final int SIDE_WHITE = 0;
	public static final int SIDE_BLACK = 1;
	
	public String name;
	public int side;
	/** The player type: TYPE_HUMAN, TYPE_COMPUTER or TYPE_ONLINE. */
	public int value;

	public Profile( String name, int side, int value ) {
		this.name = name;
		this.side = side;
		this.value = value;
	}
	
	public void readFrom( DataInputStream in ) throws IOException {
		this.name = in.readUTF();
		// true means SIDE_WHITE; any side other than SIDE_WHITE is written as false and reads back
		// as SIDE_BLACK.
		this.side = in.readBoolean() ? SIDE_WHITE : SIDE_BLACK;
		this.value = in.readInt();
	}
	
	public void writeTo( DataOutputStream out ) throws IOException {
		out.writeUTF( name );
		out.writeBoolean( side == SIDE_WHITE ? true : false );
		out.writeInt( value );
	}

}
