// Stand-in for the game server's plug-in API: the game modes a player can be in.
package org.bukkit;

public enum GameMode {
    SURVIVAL,
    CREATIVE,
    ADVENTURE,
    SPECTATOR
}
