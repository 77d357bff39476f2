/*
 * Exercises the safezone feature: the commands that mark corners and save, list and delete a zone,
 * and what a saved zone does. saveZone builds the one zone these tests use from where the admin
 * stands, while Bob starts at block (10, 64, 10), outside it. Entering and leaving switches a
 * player's game mode. Damage, building and blasts touching the zone are cancelled. A bypass
 * permission lifts the mode switch and the building block.
 */
package org.solmerel.quests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockExplodeEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class SafeZoneTest extends PluginTestBase {
    Player admin;
    Player bob;

    @BeforeEach
    void players() {
        admin = op("Admin");
        bob = server.join("Bob");
        bob.teleport(at(10.5, 64, 10.5));
    }

    /** A zone from (0, 64, 0) to (4, 66, 4). */
    String saveZone(String name) {
        // Block positions are floored, so standing at 0.5 gives corner (0, 64, 0), and standing at
        // 4.5 with y 66 gives (4, 66, 4).
        admin.teleport(at(0.5, 64, 0.5));
        run(admin, "/safezone pos1");
        admin.teleport(at(4.5, 66, 4.5));
        run(admin, "/safezone pos2");
        return run(admin, "/safezone save " + name);
    }

    /**
     * Reduces blocks to their x coordinates, which is enough to tell the zone block at x 3 from
     * the outside block at x 8.
     */
    static List<Integer> xs(List<Block> blocks) {
        return blocks.stream().map(block -> block.getLocation().getBlockX()).toList();
    }

    @Test
    void safezoneCommandsPlaceMarkersAndSaveTheZone() {
        assertEquals("Quests > Set pos1 and pos2 first.", run(admin, "/safezone save spawn"));
        // Filling the pos2 corner first shows that its marker moves up to y 67 when the corner
        // block is occupied.
        world.setType(4, 66, 4, Material.STONE);
        assertEquals("Quests > Saved safezone spawn.", saveZone("spawn"));
        assertEquals(Material.LIME_CONCRETE, world.getType(0, 64, 0));
        assertEquals(Material.RED_CONCRETE, world.getType(4, 67, 4), "an occupied corner gets its marker one block up");
        // Reads config.yml back from the data folder to show that the save reached the file.
        YamlConfiguration saved = YamlConfiguration.loadConfiguration(dataFolder().resolve("config.yml").toFile());
        assertEquals(66, saved.getInt("safezone.zones.spawn.max.y"));

        assertEquals("Quests > Safezones: spawn", console("/safezone list"));
        assertEquals("Quests > Deleted safezone spawn.", console("/safezone delete spawn"));
        assertEquals("Quests > Safezone not found.", console("/safezone delete spawn"));
        assertEquals("Quests > No safezones have been created yet.", console("/safezone list"));
        assertEquals("Quests > You do not have permission.", run(bob, "/safezone list"));
        assertEquals("Quests > Only players can set safezone positions.", console("/safezone pos1"));
    }

    @Test
    void insideAZoneGameModeSwitchesAndPvpBuildingAndExplosionsAreBlocked() {
        saveZone("spawn");
        bob.move(at(2.5, 64, 2.5));
        server.tick(1);
        assertEquals(GameMode.ADVENTURE, bob.getGameMode());
        assertEquals("In safe zone", last(bob.getTitles()));

        Player cara = server.join("Cara");
        cara.teleport(at(9.5, 64, 9.5));
        // Cara stands outside and Bob inside, so a victim inside the zone is enough for the hit to
        // be cancelled.
        assertTrue(fire(new EntityDamageByEntityEvent(cara, bob)).isCancelled());
        // The arrow is at x 5, just past the zone's edge at x 4, and hits Cara outside; the hit is
        // cancelled because its shooter Bob is inside.
        Projectile arrow = (Projectile) world.spawnEntity(at(5, 65, 5), EntityType.ARROW);
        arrow.setShooter(bob);
        assertTrue(fire(new EntityDamageByEntityEvent(arrow, cara)).isCancelled(), "an arrow counts for its shooter inside");
        world.setType(3, 65, 3, Material.STONE);
        assertTrue(fire(new BlockBreakEvent(world.getBlockAt(3, 65, 3), bob)).isCancelled());
        assertTrue(fire(new BlockBreakEvent(world.getBlockAt(3, 65, 3), cara)).isCancelled(), "a zone block is safe from outside too");
        assertTrue(fire(new BlockPlaceEvent(world.getBlockAt(1, 65, 1), bob)).isCancelled());
        List<Block> blocks = List.of(world.getBlockAt(3, 65, 3), world.getBlockAt(8, 64, 8));
        // Of the two blasted blocks, (3, 65, 3) lies in the zone and is removed from the list,
        // while (8, 64, 8) stays; entity and block explosions behave alike.
        assertEquals(List.of(8), xs(fire(new EntityExplodeEvent(blocks)).blockList()));
        assertEquals(List.of(8), xs(fire(new BlockExplodeEvent(blocks)).blockList()));

        bob.move(at(7.5, 64, 2.5));
        server.tick(1);
        assertEquals(GameMode.SURVIVAL, bob.getGameMode());
        assertEquals("Out of safe zone", last(bob.getTitles()));
        assertFalse(fire(new EntityDamageByEntityEvent(cara, bob)).isCancelled());

        // Bob enters in creative, quits and rejoins inside. Server.join finds him by name and
        // returns the same Player, so bob still refers to him and he comes back where he left.
        configure(Map.of("safezone.remember-previous-game-mode", true));
        bob.setGameMode(GameMode.CREATIVE);
        bob.move(at(2.5, 64, 2.5));
        server.tick(1);
        server.quit(bob);
        server.join("Bob");
        server.tick(1);
        assertEquals(GameMode.ADVENTURE, bob.getGameMode());
        bob.move(at(7.5, 64, 2.5));
        server.tick(1);
        assertEquals(GameMode.CREATIVE, bob.getGameMode(), "the mode from before the zone survives quitting inside it");
    }

    @Test
    void bypassKeepsGameModeAndBuildingWhileABlockedBreakCountsNoProgress() {
        configure(Map.of("settings.persist-daily-quests", true, "settings.daily-quest-count", 10));
        saveZone("spawn");
        Player cara = server.join("Cara");
        run(cara, "/quest");
        world.setType(3, 65, 3, Material.STONE);
        // Cara's break of a zone block is cancelled, and a cancelled break adds no quest progress.
        assertTrue(fire(new BlockBreakEvent(world.getBlockAt(3, 65, 3), cara)).isCancelled());
        assertEquals(0, progress(cara, "stone_breaker"));

        // With the bypass permission, Bob keeps survival inside, may break the zone block, and the
        // break counts for stone_breaker.
        bob.setPermission("breadquests.bypasssafezone", true);
        bob.move(at(2.5, 64, 2.5));
        server.tick(1);
        assertEquals(GameMode.SURVIVAL, bob.getGameMode());
        assertFalse(fire(new BlockBreakEvent(world.getBlockAt(3, 65, 3), bob)).isCancelled());
        assertEquals(1, progress(bob, "stone_breaker"));
    }
}
