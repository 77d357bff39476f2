// Stand-in for the game server's plug-in API: an entity in a world with its name, flags and
// persistent data.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.persistence.PersistentDataContainer;

public class Entity {
    private final UUID id;
    private final EntityType type;
    private final PersistentDataContainer data = new PersistentDataContainer();
    private Location location;
    private String customName;
    private boolean customNameVisible;
    /**
     * Starts false here, whereas a server's entities are persistent by default.
     */
    private boolean persistent;
    private boolean invulnerable;
    private boolean silent;
    private boolean glowing;

    public Entity(UUID id, EntityType type, Location location) {
        this.id = id;
        this.type = type;
        this.location = location.clone();
    }

    public UUID getUniqueId() {
        return id;
    }

    public EntityType getType() {
        return type;
    }

    /** A copy: changing it does not move the entity. */
    public Location getLocation() {
        return location.clone();
    }

    public World getWorld() {
        return location.getWorld();
    }

    public boolean teleport(Location target) {
        // Always succeeds here; a server refuses to teleport a removed entity or one carrying
        // passengers.
        location = target.clone();
        return true;
    }

    public void remove() {
        Bukkit.getServer().removeEntity(this);
    }

    public boolean isValid() {
        return Bukkit.getEntity(id) == this;
    }

    public PersistentDataContainer getPersistentDataContainer() {
        return data;
    }

    public String getCustomName() {
        return customName;
    }

    public void setCustomName(String customName) {
        this.customName = customName;
    }

    public void setCustomNameVisible(boolean customNameVisible) {
        this.customNameVisible = customNameVisible;
    }

    public boolean isPersistent() {
        return persistent;
    }

    public void setPersistent(boolean persistent) {
        this.persistent = persistent;
    }

    public boolean isInvulnerable() {
        return invulnerable;
    }

    public void setInvulnerable(boolean invulnerable) {
        this.invulnerable = invulnerable;
    }

    public boolean isSilent() {
        return silent;
    }

    public void setSilent(boolean silent) {
        this.silent = silent;
    }

    public boolean isGlowing() {
        return glowing;
    }

    public void setGlowing(boolean glowing) {
        this.glowing = glowing;
    }
}
