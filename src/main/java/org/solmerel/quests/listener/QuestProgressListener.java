/*
 * Forwards gameplay events to QuestService.addProgress. Each handler passes the acting player, one
 * QuestType, a target string and an amount. The target is the enum name of the block, item or
 * entity type involved, except for GAIN_XP, which always passes the fixed target "ANY". The amount
 * is 1 per event, except that crafting and pickup pass a stack size and experience passes the
 * points gained. Matching targets against quests happens inside the service, and the listener
 * keeps no state of its own.
 */
package org.solmerel.quests.listener;

import org.solmerel.quests.model.QuestType;
import org.solmerel.quests.service.QuestService;
import org.bukkit.entity.Item;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.enchantment.EnchantItemEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.inventory.CraftItemEvent;
import org.bukkit.event.player.PlayerExpChangeEvent;
import org.bukkit.event.player.PlayerFishEvent;
import org.bukkit.event.player.PlayerItemConsumeEvent;
import org.bukkit.inventory.ItemStack;

/**
 * Turns play into quest progress, one event kind per quest type. Targets are the upper-case
 * Material or EntityType names that quest configs use. Every handler runs at MONITOR and skips
 * cancelled events, so anything another listener blocked, such as a break inside a safe zone,
 * counts nothing.
 */
public class QuestProgressListener implements Listener {
    /**
     * The only collaborator; every handler ends in a call to its addProgress.
     */
    private final QuestService questService;

    public QuestProgressListener(QuestService questService) {
        this.questService = questService;
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBreak(BlockBreakEvent event) {
        // The target is the broken block's material name, so breaking a STONE block sends target
        // "STONE" with amount 1.
        questService.addProgress(event.getPlayer(), QuestType.BREAK_BLOCK, event.getBlock().getType().name(), 1);
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPlace(BlockPlaceEvent event) {
        // Reads the type of the block now standing in the world, not the item that was held to
        // place it.
        questService.addProgress(event.getPlayer(), QuestType.PLACE_BLOCK, event.getBlockPlaced().getType().name(), 1);
    }

    /**
     * Only deaths with a player as killer count: a player's death for KILL_PLAYER, any other
     * living entity's for KILL_MOB.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onDeath(EntityDeathEvent event) {
        LivingEntity entity = event.getEntity();
        // getKiller is set only when a player dealt the killing blow, so deaths from mobs or the
        // environment end here.
        Player killer = entity.getKiller();
        if (killer == null) {
            return;
        }
        // Progress goes to the killer, and the target is the victim's EntityType name, e.g.
        // "ZOMBIE" under KILL_MOB or "PLAYER" under KILL_PLAYER.
        QuestType type = entity instanceof Player ? QuestType.KILL_PLAYER : QuestType.KILL_MOB;
        questService.addProgress(killer, type, entity.getType().name(), 1);
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onFish(PlayerFishEvent event) {
        // Other fishing states are ignored, and the hooked entity must be a dropped Item, so the
        // target is the fished item's material, such as COD.
        if (event.getState() == PlayerFishEvent.State.CAUGHT_FISH && event.getCaught() instanceof Item item) {
            questService.addProgress(event.getPlayer(), QuestType.FISH, item.getItemStack().getType().name(), 1);
        }
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onCraft(CraftItemEvent event) {
        if (event.getWhoClicked() instanceof Player player) {
            // The amount comes from the recipe's result stack, so a recipe that yields 4 sticks
            // adds 4 to a STICK quest.
            ItemStack result = event.getRecipe().getResult();
            questService.addProgress(player, QuestType.CRAFT_ITEM, result.getType().name(), result.getAmount());
        }
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPickup(EntityPickupItemEvent event) {
        // Non-player entities also fire pickups; only players earn progress.
        if (event.getEntity() instanceof Player player) {
            ItemStack stack = event.getItem().getItemStack();
            // The picked-up stack's full size counts at once, e.g. a stack of 16 arrows adds 16 to
            // an ARROW collect quest.
            questService.addProgress(player, QuestType.COLLECT_ITEM, stack.getType().name(), stack.getAmount());
        }
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onExp(PlayerExpChangeEvent event) {
        // Experience has no material, so every gain is reported under target "ANY", with the
        // points gained as the amount.
        questService.addProgress(event.getPlayer(), QuestType.GAIN_XP, "ANY", event.getAmount());
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onEnchant(EnchantItemEvent event) {
        // Adds one per enchanting action, keyed by the enchanted item's material.
        questService.addProgress(event.getEnchanter(), QuestType.ENCHANT_ITEM, event.getItem().getType().name(), 1);
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onConsume(PlayerItemConsumeEvent event) {
        // Adds one per item eaten or drunk, keyed by its material, e.g. GOLDEN_APPLE.
        questService.addProgress(event.getPlayer(), QuestType.CONSUME_ITEM, event.getItem().getType().name(), 1);
    }
}
