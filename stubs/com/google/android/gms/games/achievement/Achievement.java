/* Stand-in for Play Games' Achievement: its state (no console texts: name, description null). */
package com.google.android.gms.games.achievement;

public class Achievement {
    public static final int STATE_UNLOCKED = 0;
    public static final int STATE_REVEALED = 1;

    private final String id;
    private final int state;

    public Achievement(String id, int state) {
        this.id = id;
        this.state = state;
    }

    public String getAchievementId() {
        return id;
    }

    /**
     * Always null here; Play Games returns the console name.
     */
    public String getName() {
        return null;
    }

    public String getDescription() {
        return null;
    }

    public int getState() {
        return state;
    }

    public int getType() {
        return 0; // TYPE_STANDARD
    }
}
