// Stand-in for the game server's plug-in API: a named objective on one scoreboard and its entries' scores.
package org.bukkit.scoreboard;

import java.util.LinkedHashMap;
import java.util.Map;

public class Objective {
    final Map<String, Integer> scores = new LinkedHashMap<>();
    private final Scoreboard board;
    private final String name;
    private String displayName;
    private DisplaySlot slot;

    Objective(Scoreboard board, String name, String displayName) {
        this.board = board;
        this.name = name;
        this.displayName = displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public DisplaySlot getDisplaySlot() {
        return slot;
    }

    public void setDisplaySlot(DisplaySlot slot) {
        this.slot = slot;
    }

    public Score getScore(String entry) {
        return new Score(this, entry);
    }

    /**
     * After this the objective's scores still work, while the real objective throws
     * IllegalStateException once unregistered.
     */
    public void unregister() {
        board.objectives.remove(name);
    }
}
