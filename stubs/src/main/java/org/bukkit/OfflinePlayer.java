// Stand-in for the game server's plug-in API: a player the server knows, online or not.
package org.bukkit;

public interface OfflinePlayer {
    String getName();
}
