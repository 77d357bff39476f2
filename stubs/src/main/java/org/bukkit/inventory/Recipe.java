// Stand-in for the game server's plug-in API: a crafting recipe and the stack it makes.
package org.bukkit.inventory;

public interface Recipe {
    ItemStack getResult();
}
