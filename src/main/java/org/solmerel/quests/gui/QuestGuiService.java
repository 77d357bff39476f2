/*
 * Builds and handles two menus: the quest menu and the guild selector. open fills a 27-slot
 * inventory with the player's active quests in the configured slots, and adds a guild button only
 * when reached through the public open, not openQuestNpc. onClick tells the menus apart by holder
 * type and cancels each click on them. It then either claims a quest and rebuilds the menu, or
 * starts a guild teleport directly or through the selector. Slot positions are re-read from config
 * on every open and click, so both see the same layout only while the config is unchanged.
 */
package org.solmerel.quests.gui;

import java.util.ArrayList;
import java.util.List;

import org.solmerel.quests.BreadQuestsPlugin;
import org.solmerel.quests.model.PlayerQuest;
import org.solmerel.quests.model.QuestDefinition;
import org.solmerel.quests.service.GuildService;
import org.solmerel.quests.service.QuestService;
import org.solmerel.quests.service.TeleportService;
import org.solmerel.quests.util.Text;
import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public class QuestGuiService implements Listener {
    private final BreadQuestsPlugin plugin;
    private final QuestService questService;
    private final GuildService guildService;
    private final TeleportService teleportService;

    public QuestGuiService(BreadQuestsPlugin plugin, QuestService questService, GuildService guildService, TeleportService teleportService) {
        this.plugin = plugin;
        this.questService = questService;
        this.guildService = guildService;
        this.teleportService = teleportService;
    }

    public void open(Player player) {
        open(player, true);
    }

    public void openQuestNpc(Player player) {
        open(player, false);
    }

    /**
     * The holder is created first because createInventory takes it, and setInventory links it
     * back. onClick uses the holder to recognise this menu and to know whether the guild button
     * was shown.
     */
    private void open(Player player, boolean showGuildButton) {
        String title = Text.color(plugin.getConfig().getString("gui.title", "&6Bread Quests"));
        QuestMenuHolder holder = new QuestMenuHolder(showGuildButton);
        Inventory inventory = Bukkit.createInventory(holder, 27, title);
        holder.setInventory(inventory);

        // The i-th active quest goes into the i-th configured slot, so with five quests and slots
        // [10, 12, 14] only the first three appear. A quest with no definition leaves its slot
        // empty but still uses its index, keeping positions aligned with the lookup in onClick.
        List<Integer> questSlots = plugin.getConfig().getIntegerList("gui.quest-slots");
        List<PlayerQuest> quests = questService.activeQuests(player);

        for (int i = 0; i < quests.size() && i < questSlots.size(); i++) {
            PlayerQuest quest = quests.get(i);
            QuestDefinition definition = questService.definition(quest.getQuestId());
            if (definition == null) {
                continue;
            }
            inventory.setItem(questSlots.get(i), questItem(definition, quest));
        }

        if (showGuildButton) {
            // This runs after the quests are placed, so if the guild slot is also listed in
            // quest-slots, the button replaces that quest's item.
            inventory.setItem(plugin.getConfig().getInt("gui.guild-slot", 22), guildItem(player));
        }
        player.openInventory(inventory);
    }

    @EventHandler
    public void onClick(InventoryClickEvent event) {
        // The selector is checked first. Its slot map holds only top slots 0 to n-1, so empty
        // slots and the player's own inventory resolve to null. Raw slots there start at the menu
        // size. Those clicks are cancelled and do nothing else.
        if (event.getInventory().getHolder() instanceof GuildTeleportMenuHolder guildHolder) {
            event.setCancelled(true);
            if (!(event.getWhoClicked() instanceof Player player)) {
                return;
            }
            String guild = guildHolder.guildAt(event.getRawSlot());
            if (guild == null) {
                return;
            }
            teleportService.startGuildTeleport(player, guild);
            player.closeInventory();
            return;
        }

        if (!(event.getInventory().getHolder() instanceof QuestMenuHolder holder)) {
            return;
        }
        event.setCancelled(true);
        if (!(event.getWhoClicked() instanceof Player player)) {
            return;
        }

        // A guild count of one or zero skips the selector and calls the single-argument teleport.
        // Two or more guilds open the selector.
        int guildSlot = plugin.getConfig().getInt("gui.guild-slot", 22);
        if (holder.showGuildButton() && event.getRawSlot() == guildSlot) {
            if (guildService.guildIds().size() <= 1) {
                teleportService.startGuildTeleport(player);
                player.closeInventory();
            } else {
                openGuildSelector(player);
            }
            return;
        }

        // Reverses the layout from open: the raw slot's position in quest-slots indexes a fresh
        // activeQuests list. With slots [10, 12, 14], a click on 12 gives index 1, the second
        // quest. An unlisted slot gives -1 and is ignored. The mapping only holds while the list
        // keeps the order it had when the menu was drawn.
        int index = plugin.getConfig().getIntegerList("gui.quest-slots").indexOf(event.getRawSlot());
        if (index < 0) {
            return;
        }
        List<PlayerQuest> quests = questService.activeQuests(player);
        if (index >= quests.size()) {
            return;
        }
        PlayerQuest quest = quests.get(index);
        if (questService.claim(player, quest)) {
            // After a successful claim the menu is rebuilt with a new holder and the same
            // guild-button choice, so the item shows its new state.
            open(player, holder.showGuildButton());
        }
    }

    private void openGuildSelector(Player player) {
        List<String> guilds = guildService.guildIds();
        // Round up to whole rows of nine, between one and six rows
        int size = Math.min(54, Math.max(9, ((guilds.size() + 8) / 9) * 9));
        String title = Text.color(plugin.getConfig().getString("gui.guild-selector-title", "&6Choose Guild"));
        GuildTeleportMenuHolder holder = new GuildTeleportMenuHolder();
        Inventory inventory = Bukkit.createInventory(holder, size, title);
        holder.setInventory(inventory);

        // Guilds beyond the inventory size get no button. Each slot is recorded in the holder so
        // onClick can map the clicked raw slot back to this guild id.
        for (int i = 0; i < guilds.size() && i < size; i++) {
            String guild = guilds.get(i);
            inventory.setItem(i, guildTeleportItem(guild));
            holder.setGuild(i, guild);
        }
        player.openInventory(inventory);
    }

    /**
     * A complete quest gets an emerald and a green name; otherwise it gets the per-type icon and a
     * yellow name. Lore lines carry & codes and are coloured together by Text.color. An item
     * without meta is returned plain.
     */
    private ItemStack questItem(QuestDefinition definition, PlayerQuest quest) {
        boolean complete = quest.isComplete(definition);
        Material material = complete ? Material.EMERALD : questMaterial(definition);
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(Text.color((complete ? "&a" : "&e") + definition.name()));
            List<String> lore = new ArrayList<>();
            lore.add("&8Daily Quest");
            lore.add(plugin.getConfig().getString("gui.next-reset-line", "&7Next quests in: &f{next_reset}").replace("{next_reset}", questService.nextResetText()));
            lore.add("&7" + definition.description());
            lore.add("");
            lore.add("&6Objective");
            lore.add("&8- &7Type: &f" + pretty(definition.type().name()));
            lore.add("&8- &7Target: &f" + pretty(definition.target()));
            lore.add("&8- &7Goal: &f" + goalText(definition));
            lore.add("");
            lore.add("&6Progress");
            lore.add(progressBar(quest.getProgress(), definition.amount()));
            // Progress is clamped to the goal, so 12 towards a goal of 10 shows as 10/10.
            lore.add("&8- &7Current: &e" + Math.min(quest.getProgress(), definition.amount()) + "&7/&e" + definition.amount());
            lore.add("&8- &7Reward: &e" + definition.rewardXp() + " XP");
            // Only a complete, unclaimed quest invites a click. A claimed quest shows the claimed
            // note; anything else shows the keep-working note.
            if (complete && !quest.isClaimed()) {
                lore.add("");
                lore.add("&aClick to claim your reward.");
            } else if (quest.isClaimed()) {
                lore.add("");
                lore.add("&7Reward already claimed.");
            } else {
                lore.add("");
                lore.add("&7Keep working. Come back when complete.");
            }
            meta.setLore(Text.color(lore));
            meta.addItemFlags(ItemFlag.HIDE_ATTRIBUTES);
            item.setItemMeta(meta);
        }
        return item;
    }

    /**
     * The switch expression has no default, so it must cover every quest type. A new type needs a
     * case here and in goalText or the code will not compile.
     */
    private Material questMaterial(QuestDefinition definition) {
        return switch (definition.type()) {
            case BREAK_BLOCK -> Material.IRON_PICKAXE;
            case PLACE_BLOCK -> Material.BRICKS;
            case KILL_MOB -> Material.IRON_SWORD;
            case KILL_PLAYER -> Material.DIAMOND_SWORD;
            case FISH -> Material.FISHING_ROD;
            case CRAFT_ITEM -> Material.CRAFTING_TABLE;
            case COLLECT_ITEM -> Material.CHEST;
            case GAIN_XP -> Material.EXPERIENCE_BOTTLE;
            case ENCHANT_ITEM -> Material.ENCHANTING_TABLE;
            case CONSUME_ITEM -> Material.BREAD;
        };
    }

    private String goalText(QuestDefinition definition) {
        return switch (definition.type()) {
            case BREAK_BLOCK -> "Break " + definition.amount() + " " + pretty(definition.target());
            case PLACE_BLOCK -> "Place " + definition.amount() + " " + pretty(definition.target());
            case KILL_MOB -> "Kill " + definition.amount() + " " + pretty(definition.target());
            case KILL_PLAYER -> "Defeat " + definition.amount() + " player(s)";
            case FISH -> "Catch " + definition.amount() + " fish or treasure";
            case CRAFT_ITEM -> "Craft " + definition.amount() + " " + pretty(definition.target());
            case COLLECT_ITEM -> "Pick up " + definition.amount() + " " + pretty(definition.target());
            case GAIN_XP -> "Gain " + definition.amount() + " experience";
            case ENCHANT_ITEM -> "Enchant " + definition.amount() + " item(s)";
            case CONSUME_ITEM -> "Eat or use " + definition.amount() + " " + pretty(definition.target());
        };
    }

    /**
     * Fills round(progress / goal * 10) of ten bars in green. The goal is raised to at least 1 to
     * avoid dividing by zero, and the result is kept within 0 to 10. For example, 3 of 8 gives
     * 3.75, which rounds to 4 green and 6 grey bars.
     */
    private String progressBar(int progress, int amount) {
        int total = Math.max(1, amount);
        int shown = Math.min(10, Math.max(0, (int) Math.round(((double) Math.min(progress, total) / total) * 10)));
        StringBuilder bar = new StringBuilder("&8[");
        for (int i = 0; i < 10; i++) {
            bar.append(i < shown ? "&a|" : "&7|");
        }
        bar.append("&8]");
        return bar.toString();
    }

    /**
     * Turns an id such as DIAMOND_ORE into Diamond Ore by lower-casing, replacing underscores with
     * spaces and capitalising each word. Null, blank or ANY become Any. Empty pieces from repeated
     * underscores are skipped. When no word remains, as for "_", the original value is returned.
     */
    private String pretty(String value) {
        if (value == null || value.isBlank() || "ANY".equalsIgnoreCase(value)) {
            return "Any";
        }
        String[] words = value.toLowerCase().replace('_', ' ').split(" ");
        StringBuilder result = new StringBuilder();
        for (String word : words) {
            if (word.isBlank()) {
                continue;
            }
            if (!result.isEmpty()) {
                result.append(' ');
            }
            result.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
        }
        return result.isEmpty() ? value : result.toString();
    }

    /**
     * Chooses one of three states: no guilds (barrier), member, or non-member, each with its own
     * icon config key. An unknown material name falls back to an ender pearl for members and a
     * book for others. The delay shown is clamped at zero.
     */
    private ItemStack guildItem(Player player) {
        List<String> guilds = guildService.guildIds();
        boolean configured = !guilds.isEmpty();
        boolean signed = guildService.isMember(player);
        Material material = configured
                ? Material.matchMaterial(plugin.getConfig().getString(signed ? "gui.signed-guild-item" : "gui.unsigned-guild-item", "ENDER_PEARL"))
                : Material.BARRIER;
        if (material == null) {
            material = signed ? Material.ENDER_PEARL : Material.BOOK;
        }
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            int delay = Math.max(0, plugin.getConfig().getInt("guild.teleport-delay-seconds", 5));
            meta.setDisplayName(Text.color(!configured ? "&cGuild Not Set" : signed ? "&aGuild Teleports" : "&eJoin Adventure Guild"));
            List<String> lore = new ArrayList<>();
            if (!configured) {
                lore.add("&7An admin needs to set the");
                lore.add("&7guild first.");
            } else if (signed) {
                // The wording matches onClick: one guild means a direct delayed teleport, several
                // mean the selector.
                lore.add(guilds.size() == 1 ? "&7Click to teleport after" : "&7Click to choose a guild.");
                if (guilds.size() == 1) {
                    lore.add("&f" + delay + " seconds&7 without moving.");
                } else {
                    lore.add("&7Each teleport has a &f" + delay + " second &7delay.");
                }
            } else {
                lore.add("&7Click to join and start");
                lore.add(guilds.size() == 1
                        ? "&7the &f" + delay + " second &7teleport."
                        : "&7choosing a guild teleport.");
            }
            meta.setLore(Text.color(lore));
            meta.addItemFlags(ItemFlag.HIDE_ATTRIBUTES);
            item.setItemMeta(meta);
        }
        return item;
    }

    /**
     * Builds one selector button named by the guild service, with the same clamped delay text as
     * the single-guild button. An unknown configured material falls back to an ender pearl.
     */
    private ItemStack guildTeleportItem(String guildId) {
        Material material = Material.matchMaterial(plugin.getConfig().getString("gui.guild-teleport-item", "ENDER_PEARL"));
        if (material == null) {
            material = Material.ENDER_PEARL;
        }
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            int delay = Math.max(0, plugin.getConfig().getInt("guild.teleport-delay-seconds", 5));
            meta.setDisplayName(Text.color("&a" + guildService.displayName(guildId)));
            List<String> lore = new ArrayList<>();
            lore.add("&7Click to teleport after");
            lore.add("&f" + delay + " seconds&7 without moving.");
            meta.setLore(Text.color(lore));
            meta.addItemFlags(ItemFlag.HIDE_ATTRIBUTES);
            item.setItemMeta(meta);
        }
        return item;
    }
}
