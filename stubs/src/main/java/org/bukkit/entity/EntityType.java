// Stand-in for the game server's plug-in API: the entity kinds that the plug-in and its tests use.
package org.bukkit.entity;

public enum EntityType {
    PLAYER(true, false), VILLAGER(true, true), WANDERING_TRADER(true, true), ZOMBIE(true, true),
    SKELETON(true, true), COW(true, true), PIG(true, true), SHEEP(true, true), CHICKEN(true, true),
    ENDERMAN(true, true), ARROW(false, true), ITEM(false, false);

    private final boolean alive;
    private final boolean spawnable;

    EntityType(boolean alive, boolean spawnable) {
        this.alive = alive;
        this.spawnable = spawnable;
    }

    public boolean isAlive() {
        return alive;
    }

    /** Whether World.spawnEntity can create it. */
    public boolean isSpawnable() {
        return spawnable;
    }
}
