/*
 * Turns a right-click on a quest NPC into a greeting, a daily-quest check and, if enabled, the
 * quest menu. onNpcClick drops the click when npc.enabled is off or when QuestNpcService does not
 * recognise the entity. Otherwise it cancels the interaction and passes main-hand clicks to
 * handleNpcOpen, which can also be called directly to run the same flow for a player.
 */
package org.solmerel.quests.listener;

import org.solmerel.quests.BreadQuestsPlugin;
import org.solmerel.quests.gui.QuestGuiService;
import org.solmerel.quests.service.QuestNpcService;
import org.solmerel.quests.service.QuestService;
import org.solmerel.quests.util.Text;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.inventory.EquipmentSlot;

public class NpcQuestListener implements Listener {
    private final BreadQuestsPlugin plugin;
    private final QuestService questService;
    private final QuestGuiService questGuiService;
    private final QuestNpcService questNpcService;

    public NpcQuestListener(BreadQuestsPlugin plugin, QuestService questService, QuestGuiService questGuiService, QuestNpcService questNpcService) {
        this.plugin = plugin;
        this.questService = questService;
        this.questGuiService = questGuiService;
        this.questNpcService = questNpcService;
    }

    @EventHandler(ignoreCancelled = true)
    public void onNpcClick(PlayerInteractEntityEvent event) {
        if (!plugin.getConfig().getBoolean("npc.enabled", true)) {
            return;
        }
        Entity entity = event.getRightClicked();
        if (!questNpcService.isQuestNpc(entity)) {
            return;
        }
        // Cancelled for both hands before the hand check, so the off-hand event is also stopped.
        event.setCancelled(true);
        // The server fires the click once for each hand, so only the main hand opens the menu.
        if (event.getHand() == EquipmentSlot.HAND) {
            handleNpcOpen(event.getPlayer());
        }
    }

    public void handleNpcOpen(Player player) {
        Text.send(player, plugin.prefix(), plugin.getConfig().getString("messages.npc-message", "&eThe quest master gives you today's quests."));
        // Runs before the menu opens and still runs when npc.open-menu-on-click is off, so the
        // daily-quest check happens on every main-hand click.
        questService.ensureDailyQuests(player);
        if (plugin.getConfig().getBoolean("npc.open-menu-on-click", true)) {
            questGuiService.openQuestNpc(player);
        }
    }
}
