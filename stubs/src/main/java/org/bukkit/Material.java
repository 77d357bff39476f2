// Stand-in for the game server's plug-in API: the materials that the plug-in, its config.yml and
// its tests name, each marked as a placeable block or not.
package org.bukkit;

import java.util.Locale;

public enum Material {
    AIR(true), STONE(true), DIRT(true), BRICKS(true), END_STONE(true), OBSIDIAN(true), BARRIER(true),
    CHEST(true), CRAFTING_TABLE(true), ENCHANTING_TABLE(true), LIME_CONCRETE(true), RED_CONCRETE(true),
    WHEAT(false), BREAD(false), APPLE(false), COD(false), BOOK(false), EMERALD(false), ENDER_PEARL(false),
    EXPERIENCE_BOTTLE(false), FISHING_ROD(false), IRON_PICKAXE(false), IRON_SWORD(false), DIAMOND_SWORD(false);

    private final boolean block;

    Material(boolean block) {
        this.block = block;
    }

    /** Matches a name in any case, with spaces for underscores; unknown names give null. */
    public static Material matchMaterial(String name) {
        try {
            return valueOf(name.trim().toUpperCase(Locale.ROOT).replace(' ', '_'));
        } catch (IllegalArgumentException | NullPointerException ignored) {
            return null;
        }
    }

    public boolean isBlock() {
        return block;
    }

    public boolean isItem() {
        return this != AIR;
    }

    public boolean isAir() {
        return this == AIR;
    }
}
