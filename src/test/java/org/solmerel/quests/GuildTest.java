/*
 * Tests guilds end to end. An admin marks an area with pos1 and pos2 and saves it, with the
 * admin's own position as the teleport spawn. Block breaks inside a guild area are cancelled.
 * Players join through /quest guild tp and arrive after a 100-tick delay, which moving to another
 * block, taking damage or quitting cancels. The menu's slot 22 starts the teleport directly when
 * one guild exists and opens a selector when there are several. Each test starts with an op admin
 * and a plain player and checks results through the last chat message and the player's X
 * coordinate.
 */
package org.solmerel.quests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;

import org.bukkit.Material;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.solmerel.quests.gui.GuildTeleportMenuHolder;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class GuildTest extends PluginTestBase {
    /**
     * Five seconds equals the 100 ticks the tests wait, at 20 ticks per second.
     */
    static final String STARTED = "Quests > Teleporting to the guild in 5 seconds. Do not move or fight.";
    static final String CANCELLED = "Quests > Teleport cancelled.";
    Player admin;
    Player bob;

    @BeforeEach
    void players() {
        admin = op("Admin");
        bob = server.join("Bob");
    }

    /** A guild whose area runs from (x, 64, x) to (x + 10, 70, x + 10), with its spawn in the middle. */
    String saveGuild(String name, int x) {
        // Each command reads the admin's current position, so the admin is moved before it; e.g. x
        // = 100 gives a spawn at X 105.5.
        admin.teleport(at(x, 64, x));
        run(admin, "/quest admin guild pos1");
        admin.teleport(at(x + 10, 70, x + 10));
        run(admin, "/quest admin guild pos2");
        admin.teleport(at(x + 5.5, 65, x + 5.5));
        return run(admin, "/quest admin guild save " + name);
    }

    boolean standsAt(Player player, double x) {
        // An exact double comparison is enough because the expected values are spawn coordinates
        // the tests set themselves.
        return player.getLocation().getX() == x;
    }

    @Test
    void adminGuildCommandsSaveAreaAndSpawnAndTeleportAtOnce() {
        // Saving is refused until both corners are set.
        assertEquals("Quests > Set guild pos1 and pos2 first.", run(admin, "/quest admin guild save hall"));
        assertEquals("Quests > Saved guild hall with your current location as its teleport spawn.", saveGuild("hall", 100));
        assertEquals("Quests > Guild names can only use letters, numbers, underscores, and dashes.", run(admin, "/quest admin guild save hall!"));
        // The rest of the line, spaces included, becomes the display name.
        assertEquals("Quests > Renamed guild hall.", run(admin, "/quest admin guild name hall Great Hall"));
        assertEquals("Quests > Guilds: hall (Great Hall)", console("/quest admin guild list"));
        assertEquals("Quests > Area: world 100,64,100 to 110,70,110", console("/quest admin guild info hall"));

        // spawn replaces the saved spawn, and the admin tp that follows moves at once, with no
        // delay, to the new X of 102.5.
        admin.teleport(at(102.5, 64, 102.5));
        assertEquals("Quests > Guild teleport spawn set for hall.", run(admin, "/quest admin guild spawn hall"));
        admin.teleport(at(0, 64, 0));
        assertEquals("Quests > Teleported to guild Great Hall.", run(admin, "/quest admin guild tp hall"));
        assertTrue(standsAt(admin, 102.5));
        assertEquals("Quests > Guild teleport spawn not found.", run(admin, "/quest admin guild tp nowhere"));

        world.getBlockAt(104, 66, 104).setType(Material.STONE, false);
        // (104, 66, 104) lies inside the box from 100,64,100 to 110,70,110, so the break is
        // cancelled.
        assertTrue(fire(new BlockBreakEvent(world.getBlockAt(104, 66, 104), bob)).isCancelled(), "the guild area is a safe zone");

        assertEquals("Quests > Removed guild hall.", console("/quest admin guild delete hall"));
        assertEquals("Quests > No guilds have been created yet.", console("/quest admin guild list"));
        // Once the guild is deleted, the same break goes through.
        assertFalse(fire(new BlockBreakEvent(world.getBlockAt(104, 66, 104), bob)).isCancelled());
        assertEquals("Quests > Only players can set guild positions.", console("/quest admin guild pos1"));
    }

    @Test
    void playerTeleportJoinsTheGuildOnceAndLandsAfterTheDelay() {
        saveGuild("hall", 100);
        // With no display name set, the list shows the id capitalised, so hall appears as Hall.
        assertEquals("Quests > Guilds: hall (Hall)", console("/quest guild list"));
        // tp without a name works while one guild exists, and the first use also joins Bob to the
        // guild.
        assertEquals(STARTED, run(bob, "/quest guild tp"));
        assertTrue(bob.getMessages().contains("Quests > You joined the Adventure Guild."));
        // 99 ticks is one short of the delay, so Bob has not moved yet; the 100th tick completes
        // the teleport.
        server.tick(99);
        assertFalse(standsAt(bob, 105.5));
        server.tick(1);
        assertTrue(standsAt(bob, 105.5));
        assertEquals("Quests > Teleported to the Adventure Guild.", last(bob.getMessages()));

        // After the reload, the second tp does not announce joining again, so membership survived
        // the reload.
        console("/quest admin reload");
        bob.teleport(at(0.5, 64, 0.5));
        assertEquals(STARTED, run(bob, "/quest guild tp hall"));
        assertEquals(1, Collections.frequency(bob.getMessages(), "Quests > You joined the Adventure Guild."));
        assertEquals("Quests > The adventure guild is not set yet.", run(bob, "/quest guild tp nowhere"));
    }

    @Test
    void pendingTeleportIsCancelledByABlockMoveDamageOrQuitting() {
        saveGuild("hall", 100);
        run(bob, "/quest guild tp");
        // The move to (0.9, 64, 0.1) leaves the teleport pending, and a second request is refused;
        // the move into block X 1 cancels it.
        bob.move(at(0.9, 64, 0.1));
        assertEquals("Quests > You are already teleporting.", run(bob, "/quest guild tp"));
        bob.move(at(1.5, 64, 0.5));
        assertEquals(CANCELLED, last(bob.getMessages()));
        server.tick(100);
        assertFalse(standsAt(bob, 105.5));

        run(bob, "/quest guild tp");
        // Damage dealt by a zombie cancels the pending teleport.
        fire(new EntityDamageByEntityEvent(world.spawnEntity(at(2, 64, 2), EntityType.ZOMBIE), bob));
        assertEquals(CANCELLED, last(bob.getMessages()));

        run(bob, "/quest guild tp");
        // Quitting also stops the teleport. The count of 2 comes from the move and the damage
        // cancels, so the quit adds no cancel message.
        server.quit(bob);
        server.tick(100);
        assertFalse(standsAt(bob, 105.5));
        assertEquals(2, Collections.frequency(bob.getMessages(), CANCELLED));
    }

    @Test
    void menuGuildButtonTeleportsOrOpensTheGuildSelector() {
        Player cara = server.join("Cara");
        // Both menus open before any guild exists, so slot 22 acts on the guilds present when it
        // is clicked.
        run(bob, "/quest");
        run(cara, "/quest");
        saveGuild("hall", 100);
        // With one guild the click starts the teleport and closes the menu.
        fire(new InventoryClickEvent(bob.getOpenInventory(), bob, 22));
        assertEquals(STARTED, last(bob.getMessages()));
        assertNull(bob.getOpenInventory());

        saveGuild("tower", 200);
        fire(new InventoryClickEvent(cara.getOpenInventory(), cara, 22));
        Inventory selector = cara.getOpenInventory();
        assertInstanceOf(GuildTeleportMenuHolder.class, selector.getHolder());
        // Slot 1 holds the second guild, tower, shown by its capitalised id after the green code
        // §a.
        assertEquals("§aTower", selector.getItem(1).getItemMeta().getDisplayName());
        // The selector click is cancelled so the icon is not taken, then the menu closes and the
        // delay starts.
        assertTrue(fire(new InventoryClickEvent(selector, cara, 1)).isCancelled());
        assertNull(cara.getOpenInventory());
        server.tick(100);
        // The tower saved at x = 200 has its spawn at 205.5.
        assertTrue(standsAt(cara, 205.5));
    }
}
