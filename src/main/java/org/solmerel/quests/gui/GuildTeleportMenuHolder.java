/*
 * Marks an inventory as the guild selector and maps each filled slot index to a guild id, so a
 * clicked raw slot resolves to a guild. Unmapped slots give null.
 */
package org.solmerel.quests.gui;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

public class GuildTeleportMenuHolder implements InventoryHolder {
    private final Map<Integer, String> guildBySlot = new HashMap<>();
    private Inventory inventory;

    void setInventory(Inventory inventory) {
        this.inventory = inventory;
    }

    void setGuild(int slot, String guildId) {
        guildBySlot.put(slot, guildId);
    }

    String guildAt(int slot) {
        return guildBySlot.get(slot);
    }

    @Override
    public Inventory getInventory() {
        return inventory;
    }
}
