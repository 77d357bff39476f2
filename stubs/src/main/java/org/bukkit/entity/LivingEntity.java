// Stand-in for the game server's plug-in API: a living entity, with AI and its last killer.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;

public class LivingEntity extends Entity {
    private boolean ai = true;
    private boolean removeWhenFarAway = true;
    private Player killer;

    public LivingEntity(UUID id, EntityType type, Location location) {
        super(id, type, location);
    }

    public boolean hasAI() {
        return ai;
    }

    public void setAI(boolean ai) {
        this.ai = ai;
    }

    public void setRemoveWhenFarAway(boolean removeWhenFarAway) {
        this.removeWhenFarAway = removeWhenFarAway;
    }

    /** The player who dealt the killing blow, or null. */
    public Player getKiller() {
        return killer;
    }

    public void setKiller(Player killer) {
        this.killer = killer;
    }
}
