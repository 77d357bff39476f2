/*
 * Tests quest NPCs. Admin commands create a styled, invulnerable entity whose uuid is stored in
 * config, then restyle, retype, move and remove it, and they refuse to act on an NPC whose chunk
 * is unloaded. Right-clicking an NPC rolls quests and opens the menu. A repeating task turns each
 * NPC toward the nearest player and puts back its name, glow and scoreboard team. The live entity
 * is looked up by its saved uuid each time, because a type change replaces the entity.
 */
package org.solmerel.quests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.scoreboard.Scoreboard;
import org.solmerel.quests.gui.QuestMenuHolder;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class NpcTest extends PluginTestBase {
    Player admin;

    @BeforeEach
    void admin() {
        admin = op("Admin");
    }

    /** The live NPC entity, found by the uuid saved under npc.instances. */
    Entity npc(String id) {
        // Returns null when no instance is saved, and Bukkit.getEntity returns null for a uuid
        // with no loaded entity.
        String uuid = plugin.getConfig().getString("npc.instances." + id + ".entity-uuid");
        return uuid == null ? null : Bukkit.getEntity(java.util.UUID.fromString(uuid));
    }

    static boolean inGlowTeam(Scoreboard board, Entity entity, String team) {
        // Scoreboard teams list non-player entities by their uuid string.
        return board.getTeam(team) != null && board.getTeam(team).hasEntry(entity.getUniqueId().toString());
    }

    @Test
    void npcAdministrationSpawnsAndKeepsAStyledEntity() {
        admin.teleport(at(10.5, 64, 10.5));
        // create takes an id and an optional name whose underscores become spaces, so Old_Baker
        // shows as Old Baker.
        assertEquals("Quests > Created quest NPC baker. Right-click it to open quests.", run(admin, "/quest admin npc create baker Old_Baker"));
        LivingEntity baker = (LivingEntity) npc("baker");
        assertEquals(EntityType.VILLAGER, baker.getType());
        // §6 is the gold colour code; later tests show it is the colour used when none was set.
        assertEquals("§6Old Baker", baker.getCustomName());
        // All the flags are checked in one assertion, so a failure does not say which flag was
        // wrong.
        assertTrue(baker.isGlowing() && baker.isInvulnerable() && baker.isSilent() && baker.isPersistent() && !baker.hasAI());
        assertTrue(inGlowTeam(Bukkit.getScoreboardManager().getMainScoreboard(), baker, "bqn_6"));
        assertEquals("Quests > Quest NPCs: baker", console("/quest admin npc list"));

        run(admin, "/quest admin npc name baker Head Baker");
        run(admin, "/quest admin npc color baker red");
        // The name and colour combine into the custom name, with red giving §c.
        assertEquals("§cHead Baker", baker.getCustomName());
        run(admin, "/quest admin npc glow baker off");
        assertFalse(baker.isGlowing());
        assertEquals("Quests > baker name=Head Baker color=red glow=off type=VILLAGER", console("/quest admin npc info baker"));

        // ITEM is refused as a type that cannot be spawned.
        assertTrue(run(admin, "/quest admin npc type baker item").startsWith("Quests > That NPC type cannot be spawned."));
        assertEquals("Quests > Updated type for quest NPC baker.", run(admin, "/quest admin npc type baker zombie"));
        // A type change removes the old entity and spawns a new one with a new uuid that keeps the
        // name and colour.
        assertFalse(baker.isValid());
        Entity zombie = npc("baker");
        assertEquals(EntityType.ZOMBIE, zombie.getType());
        assertEquals("§cHead Baker", zombie.getCustomName());

        admin.teleport(at(20.5, 64, 20.5));
        run(admin, "/quest admin npc movehere baker");
        assertEquals(20.5, zombie.getLocation().getX());
        // movehere also writes the new location to config.
        assertEquals(20.5, plugin.getConfig().getDouble("npc.instances.baker.location.x"));

        assertEquals("Quests > Removed quest NPC baker.", run(admin, "/quest admin npc remove baker"));
        assertFalse(zombie.isValid());
        assertEquals("Quests > Quest NPC not found.", run(admin, "/quest admin npc info baker"));
        assertEquals("Quests > NPC id can only use letters, numbers, underscores, and dashes.", run(admin, "/quest admin npc create bad!"));

        run(admin, "/quest admin npc create cook");
        Entity cook = npc("cook");
        admin.teleport(at(200.5, 64, 200.5));
        // cook stands at x, z 20.5, which lies in chunk (1, 1) since 20.5 / 16 rounds down to 1.
        // With that chunk unloaded, type and remove are refused, so no second copy is spawned.
        world.unloadChunk(1, 1);
        assertEquals("Quests > That NPC's chunk is not loaded. Go near it and try again.", run(admin, "/quest admin npc type cook zombie"));
        assertEquals("Quests > That NPC's chunk is not loaded. Go near it and try again.", run(admin, "/quest admin npc remove cook"));
        world.loadChunk(1, 1);
        // After the chunk loads again, the saved uuid still points to the same entity.
        assertEquals(cook, npc("cook"), "the NPC in the unloaded chunk stays the only one");
    }

    @Test
    void rightClickingAnNpcRollsQuestsAndOpensTheMenuWithoutGuildButton() {
        run(admin, "/quest admin npc create baker");
        Player bob = server.join("Bob");
        // Cancelling the click keeps the entity's own interaction from running.
        PlayerInteractEntityEvent click = fire(new PlayerInteractEntityEvent(bob, npc("baker")));
        assertTrue(click.isCancelled());
        assertTrue(bob.getMessages().contains("Quests > The quest master gives you today's quests."));
        assertTrue(bob.getMessages().contains("Quests > Your daily quests are ready."));
        assertInstanceOf(QuestMenuHolder.class, bob.getOpenInventory().getHolder());
        // Menus opened from an NPC leave slot 22, the guild button, empty.
        assertNull(bob.getOpenInventory().getItem(22));

        bob.closeInventory();
        // Clicks on other entities are left uncancelled.
        assertFalse(fire(new PlayerInteractEntityEvent(bob, world.spawnEntity(at(3, 64, 3), EntityType.COW))).isCancelled());
        // With open-menu-on-click off, the click opens no menu. With npc.enabled off, the click is
        // not even cancelled and sends no message.
        configure(Map.of("npc.open-menu-on-click", false));
        fire(new PlayerInteractEntityEvent(bob, npc("baker")));
        assertNull(bob.getOpenInventory());
        int received = bob.getMessages().size();
        configure(Map.of("npc.enabled", false));
        assertFalse(fire(new PlayerInteractEntityEvent(bob, npc("baker"))).isCancelled());
        assertEquals(received, bob.getMessages().size());
    }

    @Test
    void lookTaskFacesTheNearestPlayerAndStylesReturnAfterJoinAndReload() {
        admin.teleport(at(0.5, 64, 0.5));
        run(admin, "/quest admin npc create baker");
        // The admin moves 40 blocks away so that Bob is the nearest player.
        admin.teleport(at(40.5, 64, 0.5));
        Entity baker = npc("baker");
        Player bob = server.join("Bob");
        bob.teleport(at(6.5, 64, 0.5));
        // After 10 ticks the look task has run. A yaw of -90 faces +X, toward Bob at x 6.5.
        server.tick(10);
        assertEquals(-90, baker.getLocation().getYaw(), 1);
        bob.teleport(at(0.5, 64, 8.5));
        server.tick(10);
        // Bob standing toward +Z gives a yaw of 0, checked with a tolerance of 1 degree.
        assertEquals(0, baker.getLocation().getYaw(), 1);

        // The name and glow are tampered with, then restored after another join and 20 ticks.
        baker.setCustomName("tampered");
        baker.setGlowing(false);
        server.join("Cara");
        server.tick(20);
        assertEquals("§6baker", baker.getCustomName());
        assertTrue(baker.isGlowing());

        bob.setScoreboard(Bukkit.getScoreboardManager().getNewScoreboard());
        console("/quest admin reload");
        // Bob's new scoreboard lacks the team until the reload adds the NPC to the glow team on
        // each player's board.
        assertTrue(inGlowTeam(bob.getScoreboard(), baker, "bqn_6"), "reload puts the NPC in each player's glow team");
    }
}
