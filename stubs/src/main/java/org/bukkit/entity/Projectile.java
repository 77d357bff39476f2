// Stand-in for the game server's plug-in API: a projectile and the entity that shot it.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;

public class Projectile extends Entity {
    private Entity shooter;

    public Projectile(UUID id, EntityType type, Location location) {
        super(id, type, location);
    }

    public Entity getShooter() {
        return shooter;
    }

    public void setShooter(Entity shooter) {
        this.shooter = shooter;
    }
}
