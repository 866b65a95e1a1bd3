package com.obvora.chess;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * One move in compact form; every field except score is narrowed to a byte, so values outside -128
 * to 127 are not preserved.
 */
public class MoveRecord {
    public byte fromSquare;
    public byte toSquare;
    public byte piece;
    public byte capturedPiece;
    public byte promotion;
    public byte flags;
    public int score;

    public MoveRecord(int fromSquare, int toSquare, int piece, int capturedPiece, int promotion, int flags, int score) {
        this.fromSquare = (byte) fromSquare;
        this.toSquare = (byte) toSquare;
        this.piece = (byte) piece;
        this.capturedPiece = (byte) capturedPiece;
        this.promotion = (byte) promotion;
        this.flags = (byte) flags;
        this.score = score;
    }

    public void copyTo(MoveRecord destination) {
        destination.fromSquare = this.fromSquare;
        destination.toSquare = this.toSquare;
        destination.piece = this.piece;
        destination.capturedPiece = this.capturedPiece;
        destination.promotion = this.promotion;
        destination.flags = this.flags;
        destination.score = this.score;
    }

    /**
     * Reads the fields in the same order save writes them; the two methods must change together.
     */
    public void load(DataInputStream stream)
            throws IOException {
        this.fromSquare = stream.readByte();
        this.toSquare = stream.readByte();
        this.piece = stream.readByte();
        this.capturedPiece = stream.readByte();
        this.promotion = stream.readByte();
        this.flags = stream.readByte();
        // score is a full int and takes 4 bytes, so a record is 10 bytes long in the stream.
        this.score = stream.readInt();
    }

    public void save(DataOutputStream stream)
            throws IOException {
        stream.writeByte(this.fromSquare);
        stream.writeByte(this.toSquare);
        stream.writeByte(this.piece);
        stream.writeByte(this.capturedPiece);
        stream.writeByte(this.promotion);
        stream.writeByte(this.flags);
        stream.writeInt(this.score);
    }
}
