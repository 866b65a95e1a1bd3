package com.obvora.chess;

/**
 * A seek or challenge from the game server: its id, the player's name and rating, the time
 * control, rated or not, the game type and colour codes, and whether it resumes an old game.
 */
public class GameSettings {
    public int id;
    public String name;
    public int rating;
    public int timeMinutes;
    public int incrementSeconds;
    public boolean rated;
    public int timeControl;
    public int color;
    public boolean resume;

    /**
     * Values are stored as given, with no range checks and no unit conversion.
     */
    public GameSettings(int id, String name, int rating, int timeMinutes, int incrementSeconds, boolean rated, int timeControl, int color, boolean resume) {
        this.id = id;
        this.name = name;
        this.rating = rating;
        this.timeMinutes = timeMinutes;
        this.incrementSeconds = incrementSeconds;
        this.rated = rated;
        this.timeControl = timeControl;
        this.color = color;
        this.resume = resume;
    }
}
