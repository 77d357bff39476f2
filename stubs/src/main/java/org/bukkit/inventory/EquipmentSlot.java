// Stand-in for the game server's plug-in API: the hand a player uses.
package org.bukkit.inventory;

public enum EquipmentSlot {
    HAND,
    OFF_HAND
}
