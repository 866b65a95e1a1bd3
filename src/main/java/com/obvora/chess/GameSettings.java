package com.obvora.chess;

/**
 * Parameters for starting new game.
 */
public class GameSettings {
    public int moveCount;
    public String name;
    public int timeLimit;
    public int whiteSeconds;
    public int blackSeconds;
    public boolean showHints;
    public int depth;
    public int opponentLevel;
    public boolean soundEnabled;

    /**
     * Values are stored as given, with no range checks and no unit conversion. The whiteSeconds
     * and blackSeconds fields receive the values passed as initialWhiteTimeMin and
     * initialBlackTimeMin unchanged.
     */
    public GameSettings(int movesPerPeriod, String timeControl, int baseTimeMin, int initialWhiteTimeMin, int initialBlackTimeMin, boolean computerMoves, int searchDepth, int searchMinutes, boolean computerRandomness) {
        moveCount = movesPerPeriod;
        name = timeControl;
        timeLimit = baseTimeMin;
        whiteSeconds = initialWhiteTimeMin;
        blackSeconds = initialBlackTimeMin;
        showHints = computerMoves;
        depth = searchDepth;
        opponentLevel = searchMinutes;
        soundEnabled = computerRandomness;
    }
}
