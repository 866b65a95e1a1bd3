/*
 * Holds the user's game, sound and online preferences. It fills in defaults, reads the account
 * name and password from application properties, and copies the relevant values into a
 * controller's game and screen through applyTo. load and save persist the fields as a fixed binary
 * sequence, and both must keep the same order.
 */
package com.obvora.chess;

import com.obvora.ui.util.Lock;
import com.obvora.chess.strings.LocalizedStrings;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.midlet.MIDlet;

public class Settings {
    /**
     * These opponent kinds are stored in opponentType; applyTo's switch treats 1 as local, 2 as
     * online and any other value as the engine.
     */
    public static final int TYPE_ENGINE = 0;
    public static final int TYPE_LOCAL = 1;
    public static final int TYPE_ONLINE = 2;
    public int opponentType;
    public int difficulty;
    public int playerSide;
    public int pieceSet;
    public int timeLimit;
    public boolean animate;
    public boolean soundEnabled;
    public int volume;
    public boolean vibrationEnabled;
    public String language;
    /**
     * Side used instead of playerSide when opponentType is TYPE_ONLINE.
     */
    public int onlineSide;
    public int seekMinutes;
    public int seekIncrement;
    public boolean seekRated;
    public String userName;
    public String userPassword;

    /**
     * Defaults are set first, then the account fields; an absent property becomes an empty string,
     * never null.
     */
    public Settings(MIDlet parent) {
        setDefaults();
        this.userName = parent.getAppProperty("Obvora-Name");

        if (this.userName == null) {
            this.userName = "";
        }

        this.userPassword = parent.getAppProperty("Obvora-Pass");

        if (this.userPassword == null) {
            this.userPassword = "";
        }
    }

    /**
     * Leaves userName, userPassword and onlineSide untouched, so resetting to defaults keeps the
     * account details.
     */
    public void setDefaults() {
        this.timeLimit = 0;
        this.animate = true;
        this.language = "en";
        this.soundEnabled = true;
        this.volume = 5;
        this.vibrationEnabled = false;
        this.opponentType = 0;
        this.difficulty = 1;
        this.playerSide = 0;
        this.pieceSet = 0;
        this.seekMinutes = 10;
        this.seekIncrement = 30;
        this.seekRated = false;
        this.playerSide = 0;
    }

    /**
     * Resolves the localized strings, creating them from language the first time. Then, under the
     * write lock, it sets the piece set and, depending on the game state, the board side and the
     * players' names and kinds.
     */
    public void applyTo(ChessController parent, Lock lock) {
        int mySide;
        if (parent.uiContext.strings == null) {
            parent.uiContext.strings = LocalizedStrings.forLanguage(this.language);
        }

        LocalizedStrings strings = parent.uiContext.strings;
        Game gameState = parent.gameState;

        lock.acquireWrite();

        try {
            parent.screen.setPieceSet(this.pieceSet);

            // In state 0, both players are set up fully from these settings.
            if (gameState.getState() == 0) {
                mySide = this.playerSide;

                // In an online game the local side comes from onlineSide rather than playerSide.
                if (this.opponentType == TYPE_ONLINE) {
                    mySide = this.onlineSide;
                }

                // Any side other than 0 or 1 is treated as 0. Example: online play with onlineSide
                // 1 gives side 1, and the opponent is side 0.
                if (mySide != 0 && mySide != 1) {
                    mySide = 0;
                }

                parent.screen.setSide(mySide);

                // An empty userName shows the localized anonymous name.
                if (this.userName.equals("")) {
                    gameState.getPlayer(mySide).name = strings.anonymousName();
                } else {
                    gameState.getPlayer(mySide).name = this.userName;
                }

                // The time control receives timeLimit, not the minute or second limits.
                gameState.setTimeControl(this.timeLimit);
                // The local side gets value 0. The opponent gets 0 when local, 2 with an empty
                // name when online, and 1 with the computer name otherwise.
                gameState.getPlayer(mySide).value = 0;

                // The opposite side is the other player's colour (side ^ 1).
                switch (this.opponentType) {
                    case 1:
                        gameState.getPlayer(mySide ^ 1).value = 0;
                        // A local opponent is named after its colour: side 0 white, side 1 black.
                        gameState.getPlayer(mySide ^ 1).name = (mySide ^ 1) == 0 ? strings.white() : strings.black();
                        break;
                    case 2:
                        gameState.getPlayer(mySide ^ 1).value = 2;
                        gameState.getPlayer(mySide ^ 1).name = "";
                        break;
                    default:
                        gameState.getPlayer(mySide ^ 1).value = 1;
                        gameState.getPlayer(mySide ^ 1).name = strings.computer();
                        break;
                }
            } else {
                // State 11 only turns the board to playerSide; other states rename the local
                // player, and only when not connected.
                if (gameState.getState() == 11) {
                    parent.screen.setSide(this.playerSide);
                } else {
                    if (!parent.isConnected()) {
                        mySide = this.playerSide;

                        if (this.userName.equals("")) {
                            gameState.getPlayer(mySide).name = strings.anonymousName();
                        } else {
                            gameState.getPlayer(mySide).name = this.userName;
                        }
                    }
                }
            }
        } finally {
            lock.release();
        }
    }

    /**
     * Fields must be read in exactly the order save writes them; adding or reordering a field
     * breaks previously stored data. timeLimit is not stored and keeps its current value.
     */
    public void load(DataInputStream stream)
            throws IOException {
        this.animate = stream.readBoolean();
        this.soundEnabled = stream.readBoolean();
        // Byte fields are sign-extended on read, so only values from -128 to 127 round-trip.
        this.volume = stream.readByte();
        this.vibrationEnabled = stream.readBoolean();
        this.opponentType = stream.readByte();
        this.difficulty = stream.readByte();
        this.playerSide = stream.readByte();
        this.pieceSet = stream.readByte();
        // readUTF and writeUTF use a length-prefixed modified UTF-8 form, limited to 65535 encoded
        // bytes.
        this.language = stream.readUTF();
        this.seekMinutes = stream.readInt();
        this.seekIncrement = stream.readInt();
        this.onlineSide = stream.readByte();
        this.seekRated = stream.readBoolean();
        this.userName = stream.readUTF();
        this.userPassword = stream.readUTF();
    }

    public void save(DataOutputStream stream)
            throws IOException {
        stream.writeBoolean(this.animate);
        stream.writeBoolean(this.soundEnabled);
        // writeByte keeps only the low eight bits of the int.
        stream.writeByte(this.volume);
        stream.writeBoolean(this.vibrationEnabled);
        stream.writeByte(this.opponentType);
        stream.writeByte(this.difficulty);
        stream.writeByte(this.playerSide);
        stream.writeByte(this.pieceSet);
        stream.writeUTF(this.language);
        stream.writeInt(this.seekMinutes);
        stream.writeInt(this.seekIncrement);
        stream.writeByte(this.onlineSide);
        stream.writeBoolean(this.seekRated);
        stream.writeUTF(this.userName);
        stream.writeUTF(this.userPassword);
    }
}
