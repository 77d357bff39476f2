/*
 * Box of whole blocks in one named world, with bounds inclusive on both ends. fromCorners builds
 * it from two locations given in either order, and contains tests a location's block coordinates
 * against it.
 */
package org.solmerel.quests.model;

import org.bukkit.Location;

public record SafeZone(String name, String worldName, int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
    public boolean contains(Location location) {
        // A null location, a missing world or a different world counts as outside; world names are
        // compared case-sensitively.
        if (location == null || location.getWorld() == null || !worldName.equals(location.getWorld().getName())) {
            return false;
        }
        int x = location.getBlockX();
        int y = location.getBlockY();
        int z = location.getBlockZ();
        // Both ends are inclusive, so bounds 0 and 2 cover three blocks on that axis.
        return x >= minX && x <= maxX
                && y >= minY && y <= maxY
                && z >= minZ && z <= maxZ;
    }

    public static SafeZone fromCorners(String name, Location first, Location second) {
        if (first.getWorld() == null || second.getWorld() == null) {
            throw new IllegalArgumentException("Both corners must have worlds.");
        }
        if (!first.getWorld().getName().equals(second.getWorld().getName())) {
            throw new IllegalArgumentException("Both corners must be in the same world.");
        }
        // Taking min and max per axis lets the corners come in any order: (5,64,-3) and (1,70,2)
        // give min (1,64,-3) and max (5,70,2).
        return new SafeZone(
                name,
                first.getWorld().getName(),
                Math.min(first.getBlockX(), second.getBlockX()),
                Math.min(first.getBlockY(), second.getBlockY()),
                Math.min(first.getBlockZ(), second.getBlockZ()),
                Math.max(first.getBlockX(), second.getBlockX()),
                Math.max(first.getBlockY(), second.getBlockY()),
                Math.max(first.getBlockZ(), second.getBlockZ())
        );
    }
}
