/*
 * Marks an inventory as the quest menu and records whether it was opened with the guild button, so
 * clicks on the guild slot are handled only when it was shown.
 */
package org.solmerel.quests.gui;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

public class QuestMenuHolder implements InventoryHolder {
    private final boolean showGuildButton;
    private Inventory inventory;

    QuestMenuHolder(boolean showGuildButton) {
        this.showGuildButton = showGuildButton;
    }

    boolean showGuildButton() {
        return showGuildButton;
    }

    void setInventory(Inventory inventory) {
        this.inventory = inventory;
    }

    @Override
    public Inventory getInventory() {
        return inventory;
    }
}
