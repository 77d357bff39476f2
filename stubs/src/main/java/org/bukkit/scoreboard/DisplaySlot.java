// Stand-in for the game server's plug-in API: where an objective is shown.
package org.bukkit.scoreboard;

public enum DisplaySlot {
    SIDEBAR,
    PLAYER_LIST,
    BELOW_NAME
}
