// Stand-in for the game server's plug-in API: item tooltip parts that can be hidden.
package org.bukkit.inventory;

public enum ItemFlag {
    HIDE_ATTRIBUTES
}
