// Stand-in for the game server's plug-in API: a click that takes a crafting result.
package org.bukkit.event.inventory;

import org.bukkit.entity.LivingEntity;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.Recipe;

public class CraftItemEvent extends InventoryClickEvent {
    private final Recipe recipe;

    public CraftItemEvent(Recipe recipe, Inventory inventory, LivingEntity whoClicked, int rawSlot) {
        super(inventory, whoClicked, rawSlot);
        this.recipe = recipe;
    }

    public Recipe getRecipe() {
        return recipe;
    }
}
