// Stand-in for the game server's plug-in API: a world holding one block type per position and the
// entities spawned in it, with chunks (16 by 16 columns) that are loaded unless unloaded.
package org.bukkit;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Projectile;
import org.bukkit.inventory.ItemStack;

public class World {
    private final String name;
    private final Map<List<Integer>, Material> blocks = new HashMap<>();
    private final Set<List<Integer>> unloadedChunks = new HashSet<>();

    public World(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public Location getSpawnLocation() {
        return new Location(this, 0.5, 64, 0.5);
    }

    public Block getBlockAt(int x, int y, int z) {
        return new Block(this, x, y, z);
    }

    public Material getType(int x, int y, int z) {
        return blocks.getOrDefault(List.of(x, y, z), Material.AIR);
    }

    public void setType(int x, int y, int z, Material type) {
        blocks.put(List.of(x, y, z), type);
    }

    public boolean isChunkLoaded(int x, int z) {
        return !unloadedChunks.contains(List.of(x, z));
    }

    public void loadChunk(int x, int z) {
        unloadedChunks.remove(List.of(x, z));
    }

    /** Its entities stay in the world, but the server does not find them until it loads again. */
    public boolean unloadChunk(int x, int z) {
        return unloadedChunks.add(List.of(x, z));
    }

    /** Refuses what the server cannot spawn, such as players and dropped items. */
    public Entity spawnEntity(Location location, EntityType type) {
        if (!type.isSpawnable()) {
            throw new IllegalArgumentException("Cannot spawn " + type);
        }
        UUID id = UUID.randomUUID();
        Entity entity = type.isAlive() ? new LivingEntity(id, type, location)
                : type == EntityType.ARROW ? new Projectile(id, type, location) : new Entity(id, type, location);
        return Bukkit.getServer().addEntity(entity);
    }

    public Item dropItem(Location location, ItemStack stack) {
        return Bukkit.getServer().addEntity(new Item(UUID.randomUUID(), location, stack));
    }
}
