/*
 * Tests the daily quest roll as a player sees it. /quest opens a 27-slot menu whose quest slots
 * show the rolled quests. The roll stays fixed until an admin reset, configuration can leave
 * quests out of the pool, and persisted progress outlives a reload. The tests read the rolled
 * quests back from item names in the open menu through menuQuests. They tell a new roll from a
 * reused one by counting the "daily quests are ready" message.
 */
package org.solmerel.quests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

class DailyQuestTest extends PluginTestBase {

    /** The names of the quests drawn in the open menu's configured quest slots (null for an empty slot). */
    static List<String> menuQuests(Player player, List<Integer> slots) {
        // Reads whatever inventory is open, so the player must have the quest menu open before
        // this is called.
        Inventory menu = player.getOpenInventory();
        List<String> names = new ArrayList<>();
        for (int slot : slots) {
            ItemStack item = menu.getItem(slot);
            // substring(2) drops the two-character colour code, such as "§a", that prefixes each
            // display name.
            names.add(item == null ? null : item.getItemMeta().getDisplayName().substring(2));
        }
        return names;
    }

    static List<String> menuQuests(Player player) {
        // The menu's default quest slots; the first test expects all three of them to be filled.
        return menuQuests(player, List.of(11, 13, 15));
    }

    @Test
    void questCommandOpensTheMenuUntilAGuildExists() {
        Player alex = server.join("Alex");
        run(alex, "/quest");
        Inventory menu = alex.getOpenInventory();
        // 27 slots is a three-row chest menu.
        assertEquals(27, menu.getSize());
        assertFalse(menuQuests(alex).contains(null));
        // Slot 22 is the guild button slot that GuildTest clicks; with no guild saved it shows a
        // BARRIER.
        assertEquals(Material.BARRIER, menu.getItem(22).getType());
        assertEquals("Quests > Only players can open the quest menu.", console("/quest"));

        // Saving any guild switches /quest from opening the menu to a reply that points to the
        // NPC.
        Player admin = op("Admin");
        run(admin, "/quest admin guild pos1");
        run(admin, "/quest admin guild pos2");
        run(admin, "/quest admin guild save hall");
        alex.closeInventory();
        assertEquals("Quests > Use the Quest Master NPC for quests.", run(alex, "/quest"));
        assertNull(alex.getOpenInventory());
    }

    @Test
    void dailyRollKeepsItsQuestsForTheDayUntilReset() {
        Player alex = server.join("Alex");
        run(alex, "/quest");
        List<String> first = menuQuests(alex);
        // Three distinct names show that the roll drew three different quests.
        assertEquals(3, first.stream().distinct().count());
        assertEquals(1, Collections.frequency(alex.getMessages(), "Quests > Your daily quests are ready."));

        run(alex, "/quest");
        // A second /quest reuses the stored roll: the same quests sit in the same slots and no new
        // ready message arrives.
        assertEquals(first, menuQuests(alex));
        assertEquals(1, Collections.frequency(alex.getMessages(), "Quests > Your daily quests are ready."));

        assertEquals("Quests > Reset daily quests for Alex.", console("/quest admin resetdaily Alex"));
        // resetdaily rolls again at once for an online player, so the ready count rises to 2
        // without another /quest.
        assertEquals(2, Collections.frequency(alex.getMessages(), "Quests > Your daily quests are ready."));
        assertEquals("Quests > Player not found.", console("/quest admin resetdaily Nobody"));
    }

    @Test
    void rollLeavesOutEndQuestsBlockedTargetsAndDisabledQuests() {
        // A daily count of 20 is larger than the pool, so the roll takes every eligible quest, and
        // twelve slots leave room for all of them. void_walk targets END_STONE, stone_breaker is
        // disabled, and wheat is a blocked target.
        configure(Map.of(
                "quests.void_walk", Map.of("type", "BREAK_BLOCK", "target", "END_STONE"),
                "quests.dragon_slayer", Map.of("name", "Dragon Slayer", "type", "KILL_MOB", "target", "ZOMBIE"),
                "quests.stone_breaker.enabled", false,
                "settings.blocked-quest-targets", List.of("wheat"),
                "settings.daily-quest-count", 20,
                "gui.quest-slots", List.of(0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11)));
        Player alex = server.join("Alex");
        run(alex, "/quest");
        List<String> names = new ArrayList<>(menuQuests(alex, List.of(0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11)));
        names.removeIf(name -> name == null);
        // Eight quests remain eligible after the exclusions; the list is printed if the count
        // differs.
        assertEquals(8, names.size(), names.toString());
        assertFalse(names.contains("Stone Breaker") || names.contains("Harvester") || names.contains("Dragon Slayer"));
        // void_walk has no configured name, so it is checked by its id.
        assertFalse(names.contains("void_walk"));
    }

    @Test
    void persistedQuestsAndProgressSurviveAReload() {
        // With persistence on, quests and progress go to data.yml, which the progress helper
        // reads. A count of 10 puts every quest, stone_breaker included, in the roll.
        configure(Map.of("settings.persist-daily-quests", true, "settings.daily-quest-count", 10));
        Player alex = server.join("Alex");
        // Firing the event does not remove the block, so the same stone can be broken again after
        // the reload.
        world.getBlockAt(3, 64, 3).setType(Material.STONE, false);
        fire(new BlockBreakEvent(world.getBlockAt(3, 64, 3), alex));
        assertEquals(1, progress(alex, "stone_breaker"));

        console("/quest admin reload");
        fire(new BlockBreakEvent(world.getBlockAt(3, 64, 3), alex));
        assertEquals(2, progress(alex, "stone_breaker"));
        // A single ready message means the reload kept the saved roll instead of rolling a new
        // one.
        assertEquals(1, Collections.frequency(alex.getMessages(), "Quests > Your daily quests are ready."));
    }
}
