/*
 * Keeps a bounded stack of moves in records allocated once up front. push copies values in, and
 * pop, peek and getAt copy them out, so callers never share the stored records. load and save
 * write the count followed by each record. copyTo duplicates the live part into another stack.
 */
package com.obvora.chess;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class MoveStack {
    public static final int DEFAULT_CAPACITY = 28;
    private final MoveRecord[] moves;
    private int count;

    public MoveStack(int maxMoves) {
        this.moves = new MoveRecord[maxMoves];

        for (int i = 0; i < this.moves.length; i++) {
            this.moves[i] = new MoveRecord(0, 0, 0, 0, 0, 0, 0);
        }

        this.count = 0;
    }

    /**
     * Requires a non-empty stack.
     */
    public void pop(MoveRecord outMove) {
        this.count--;
        this.moves[this.count].copyTo(outMove);
    }

    public void peek(MoveRecord outMove) {
        this.moves[this.count - 1].copyTo(outMove);
    }

    /**
     * When the stack is full, the array access throws ArrayIndexOutOfBoundsException before count
     * is incremented.
     */
    public void push(MoveRecord move) {
        move.copyTo(this.moves[this.count]);
        this.count++;
    }

    public int getCount() {
        return this.count;
    }

    public void clear() {
        this.count = 0;
    }

    public void getAt(int index, MoveRecord outMove) {
        if (index >= this.count) {
            throw new ArrayIndexOutOfBoundsException(index);
        }

        this.moves[index].copyTo(outMove);
    }

    /**
     * The destination needs room for at least count records; its entries past count are left as
     * they were.
     */
    public void copyTo(MoveStack destination) {
        destination.count = this.count;

        for (int i = 0; i < this.count; i++) {
            this.moves[i].copyTo(destination.moves[i]);
        }
    }

    /**
     * The stored count must not exceed this stack's capacity.
     */
    public void load(DataInputStream stream)
            throws IOException {
        this.count = stream.readInt();

        for (int i = 0; i < this.count; i++) {
            this.moves[i].load(stream);
        }
    }

    public void save(DataOutputStream stream)
            throws IOException {
        stream.writeInt(this.count);

        for (int i = 0; i < this.count; i++) {
            this.moves[i].save(stream);
        }
    }
}
