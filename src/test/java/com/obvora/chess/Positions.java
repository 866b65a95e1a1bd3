package com.obvora.chess;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Test helper: a position as Game.readFrom reads it, from a list such as "Ke1 Ra1 ke8 pd5"
 * (upper case white, lower case black; kings without castling rights unless marked "K+").
 */
public final class Positions {
    private static final String KINDS = "pnbrqk";

    private Positions() {
    }

    public static byte[] blob(String pieces, int sideToMove) throws IOException {
        return blob(pieces, sideToMove, 0);
    }

    /** blackType: Profile value of Black, 0 a player on this phone, 1 the computer. */
    public static byte[] blob(String pieces, int sideToMove, int blackType) throws IOException {
        byte[] board = new byte[64];
        int[] kings = new int[4];
        String[] list = pieces.split(" ");
        for (int i = 0; i < list.length; i++) {
            String p = list[i];
            boolean castling = p.indexOf('+') > 0;
            p = p.replace("+", "");
            char c = p.charAt(0);
            int side = Character.isUpperCase(c) ? 0 : 1;
            int kind = KINDS.indexOf(Character.toLowerCase(c)) + 1;
            int x = p.charAt(1) - 'a', y = '8' - p.charAt(2);
            board[x * 8 + y] = (byte) (side | kind << 1 | (castling ? 0x30 : 0));
            if (kind == 6) {
                kings[side * 2] = x;
                kings[side * 2 + 1] = y;
            }
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.write(board);
        out.writeByte(sideToMove);
        new Profile("White", Profile.SIDE_WHITE, 0).writeTo(out);
        new Profile("Black", Profile.SIDE_BLACK, blackType).writeTo(out);
        out.writeBoolean(false);
        out.writeInt(0);
        out.writeInt(0);
        out.writeByte(-1);
        for (int i = 0; i < 4; i++) {
            out.writeByte(kings[i]);
        }
        out.writeByte(0);
        out.writeInt(0);
        out.writeInt(-1);
        return bytes.toByteArray();
    }

    /** A Game in the position, side to move selecting. */
    public static Game game(String pieces, int sideToMove) throws IOException {
        Game game = new Game();
        game.readFrom(new DataInputStream(new ByteArrayInputStream(blob(pieces, sideToMove))), false);
        game.finishTurn();
        return game;
    }

    /** Plays one move ("e2", "e4") on a Game as the controller does, ending the turn. */
    public static void play(Game game, String from, String to) {
        game.selectSquare(from.charAt(0) - 'a', '8' - from.charAt(1), false);
        game.moveSelectedTo(to.charAt(0) - 'a', '8' - to.charAt(1), false);
        if (game.getState() == Game.TURN_DONE || game.getState() == Game.CHECK) {
            game.finishTurn();
        }
    }
}
