/*
 * Checks that quest progress follows the game events. Each event kind advances its own quest by
 * the amount it carries, progress stops at the target and a reward pays only once. Events for
 * other targets, cancelled events and kills without a killer count nothing. With auto-claim off, a
 * click in the quest menu pays the reward. Before each test the config keeps daily quests and asks
 * for ten of them, one for each quest id the first test reads, and only then do Alex and Bob join.
 */
package org.solmerel.quests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.enchantment.EnchantItemEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.inventory.CraftItemEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerExpChangeEvent;
import org.bukkit.event.player.PlayerFishEvent;
import org.bukkit.event.player.PlayerItemConsumeEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class QuestProgressTest extends PluginTestBase {
    Player alex;
    Player bob;

    @BeforeEach
    void everyQuestIsDaily() {
        // Configured before the joins, so the settings are already in place when Server.join fires
        // PlayerJoinEvent for each player.
        configure(Map.of("settings.persist-daily-quests", true, "settings.daily-quest-count", 10));
        alex = server.join("Alex");
        bob = server.join("Bob");
    }

    /**
     * Sets the killer before the death event fires, because a zombie death with no killer counts
     * nothing (see the third test). It returns the entity so that a freshly spawned mob can be
     * passed straight in.
     */
    LivingEntity killedBy(Player killer, LivingEntity entity) {
        entity.setKiller(killer);
        fire(new EntityDeathEvent(entity));
        return entity;
    }

    @Test
    void eachEventKindAdvancesItsQuest() {
        // The block is made stone before the break fires because a dirt break leaves stone_breaker
        // at zero in the third test; false is the applyPhysics flag.
        world.getBlockAt(1, 64, 1).setType(Material.STONE, false);
        fire(new BlockBreakEvent(world.getBlockAt(1, 64, 1), alex));
        world.getBlockAt(2, 64, 1).setType(Material.BRICKS, false);
        fire(new BlockPlaceEvent(world.getBlockAt(2, 64, 1), alex));
        killedBy(alex, (LivingEntity) world.spawnEntity(at(3, 64, 3), EntityType.ZOMBIE));
        killedBy(alex, bob);
        fire(new PlayerFishEvent(alex, world.dropItem(at(0, 60, 9), new ItemStack(Material.COD)), PlayerFishEvent.State.CAUGHT_FISH));
        // The crafting result is a stack of two bread and baker expects 2, so a craft counts the
        // items in its result rather than one per craft.
        fire(new CraftItemEvent(() -> new ItemStack(Material.BREAD, 2), Bukkit.createInventory(null, 10, "Crafting"), alex, 0));
        fire(new EntityPickupItemEvent(alex, world.dropItem(at(1, 64, 1), new ItemStack(Material.WHEAT, 5))));
        fire(new PlayerExpChangeEvent(alex, 30));
        fire(new EnchantItemEvent(alex, new ItemStack(Material.IRON_SWORD)));
        fire(new PlayerItemConsumeEvent(alex, new ItemStack(Material.APPLE)));

        Map<String, Integer> expected = new LinkedHashMap<>();
        expected.put("stone_breaker", 1);
        expected.put("brick_layer", 1);
        expected.put("zombie_hunter", 1);
        expected.put("duelist", 1);
        expected.put("angler", 1);
        expected.put("baker", 2);
        expected.put("harvester", 5);
        expected.put("scholar", 30);
        expected.put("enchanter", 1);
        expected.put("apple_snack", 1);
        Map<String, Integer> actual = new LinkedHashMap<>();
        expected.keySet().forEach(id -> actual.put(id, progress(alex, id)));
        assertEquals(expected, actual);
        assertTrue(alex.getMessages().contains("Quests > Quest complete: Duelist!"));
        // 135 is duelist's 75 XP plus enchanter's 60. The 30 XP of the change event itself does
        // not show in the total, and scholar, at 30 of 100, pays nothing yet.
        assertEquals(75 + 60, alex.getTotalExperience(), "duelist and enchanter pay their XP");
    }

    @Test
    void progressIsCappedAndACompletedQuestPaysOnce() {
        // Each event carries 150 XP against a target of 100. The first event completes scholar at
        // the cap; the second adds nothing and neither pays nor announces again, so the total
        // stays at the one 50 XP reward.
        fire(new PlayerExpChangeEvent(alex, 150));
        fire(new PlayerExpChangeEvent(alex, 150));
        assertEquals(100, progress(alex, "scholar"));
        assertEquals(50, alex.getTotalExperience());
        assertEquals(1, Collections.frequency(alex.getMessages(), "Quests > Quest complete: Scholar!"));
        assertEquals(1, Collections.frequency(alex.getMessages(), "Quests > Reward received for Scholar: 50 XP."));
    }

    @Test
    void otherTargetsCancelledEventsAndKillsWithoutAPlayerCountNothing() {
        world.getBlockAt(1, 64, 1).setType(Material.DIRT, false);
        fire(new BlockBreakEvent(world.getBlockAt(1, 64, 1), alex));
        // Stone is put back, but this break is cancelled before it fires, so it must not count
        // either.
        world.getBlockAt(1, 64, 1).setType(Material.STONE, false);
        BlockBreakEvent cancelled = new BlockBreakEvent(world.getBlockAt(1, 64, 1), alex);
        cancelled.setCancelled(true);
        fire(cancelled);
        // A zombie death with no killer and a cow killed by Alex both leave zombie_hunter at zero.
        fire(new EntityDeathEvent((LivingEntity) world.spawnEntity(at(3, 64, 3), EntityType.ZOMBIE)));
        killedBy(alex, (LivingEntity) world.spawnEntity(at(3, 64, 3), EntityType.COW));
        // The FISHING state is casting the line, not a catch, so angler stays at zero; eating
        // bread leaves apple_snack at zero.
        fire(new PlayerFishEvent(alex, world.dropItem(at(0, 60, 9), new ItemStack(Material.COD)), PlayerFishEvent.State.FISHING));
        fire(new PlayerItemConsumeEvent(alex, new ItemStack(Material.BREAD)));

        for (String id : List.of("stone_breaker", "zombie_hunter", "angler", "apple_snack")) {
            assertEquals(0, progress(alex, id), id);
        }
    }

    @Test
    void withoutAutoClaimAClickInTheMenuPaysOnceAndRedraws() {
        // With auto-claim off, a completed quest stays unpaid until it is clicked, as the zero XP
        // below confirms; ten slots give each of the ten quests a place in the menu.
        configure(Map.of("rewards.auto-claim-on-complete", false, "gui.quest-slots", List.of(0, 1, 2, 3, 4, 5, 6, 7, 8, 9)));
        killedBy(alex, bob);
        assertEquals(0, alex.getTotalExperience());
        run(alex, "/quest");
        Inventory menu = alex.getOpenInventory();
        int slot = 0;
        // Finds Duelist by its display name rather than a fixed slot, because this test does not
        // pin the order of quests in the menu.
        while (!menu.getItem(slot).getItemMeta().getDisplayName().endsWith("Duelist")) {
            slot++;
        }
        assertEquals(Material.EMERALD, menu.getItem(slot).getType());

        InventoryClickEvent click = fire(new InventoryClickEvent(menu, alex, slot));
        assertTrue(click.isCancelled(), "no item leaves the menu");
        assertEquals(75, alex.getTotalExperience());
        Inventory redrawn = alex.getOpenInventory();
        // The click opens a new inventory instead of changing the old one, and its lore now
        // reports the reward as claimed.
        assertTrue(redrawn != menu && redrawn.getItem(slot).getItemMeta().getLore().contains("§7Reward already claimed."));

        // Clicking the claimed quest again, and slot 40, which is not among the quest slots, are
        // both cancelled, pay nothing and open no new menu.
        assertTrue(fire(new InventoryClickEvent(redrawn, alex, slot)).isCancelled());
        assertTrue(fire(new InventoryClickEvent(redrawn, alex, 40)).isCancelled());
        assertEquals(75, alex.getTotalExperience());
        assertEquals(redrawn, alex.getOpenInventory());
    }
}
