package com.obvora.chess;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * One move in compact form; every field except score is narrowed to a byte, so values outside -128
 * to 127 are not preserved. piece holds the moving piece's code in its low four bits and the
 * captured piece's code in its high four bits.
 */
public class MoveRecord {
    public byte fromX;
    public byte fromY;
    public byte toX;
    public byte toY;
    public byte piece;
    public byte flags;
    public int score;

    public MoveRecord(int fromX, int fromY, int toX, int toY, int piece, int flags, int score) {
        this.fromX = (byte) fromX;
        this.fromY = (byte) fromY;
        this.toX = (byte) toX;
        this.toY = (byte) toY;
        this.piece = (byte) piece;
        this.flags = (byte) flags;
        this.score = score;
    }

    public void copyTo(MoveRecord destination) {
        destination.fromX = this.fromX;
        destination.fromY = this.fromY;
        destination.toX = this.toX;
        destination.toY = this.toY;
        destination.piece = this.piece;
        destination.flags = this.flags;
        destination.score = this.score;
    }

    /**
     * Reads the fields in the same order save writes them; the two methods must change together.
     */
    public void load(DataInputStream stream)
            throws IOException {
        this.fromX = stream.readByte();
        this.fromY = stream.readByte();
        this.toX = stream.readByte();
        this.toY = stream.readByte();
        this.piece = stream.readByte();
        this.flags = stream.readByte();
        // score is a full int and takes 4 bytes, so a record is 10 bytes long in the stream.
        this.score = stream.readInt();
    }

    public void save(DataOutputStream stream)
            throws IOException {
        stream.writeByte(this.fromX);
        stream.writeByte(this.fromY);
        stream.writeByte(this.toX);
        stream.writeByte(this.toY);
        stream.writeByte(this.piece);
        stream.writeByte(this.flags);
        stream.writeInt(this.score);
    }
}
