// Stand-in for the game server's plug-in API: what owns an inventory; plug-ins use it to mark their menus.
package org.bukkit.inventory;

public interface InventoryHolder {
    Inventory getInventory();
}
