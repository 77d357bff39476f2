/*
 * Handles the /quest command and its tab completion by routing the first argument to the quest
 * menu, a scoreboard toggle, player guild teleports, or an admin tree gated by the
 * breadquests.admin permission. Each handler receives only the words after its keyword, sliced off
 * with Arrays.copyOfRange. It then either replies through Text.send or calls one of the injected
 * services and relays that service's Result message. Guild areas take several admin commands: pos1
 * and pos2 store corners in a per-player Selection held in memory, and save later turns both
 * corners into a SafeZone. Every command path returns true, so Bukkit's fallback of printing the
 * usage text on a false return is never triggered.
 */
package org.solmerel.quests.command;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.solmerel.quests.BreadQuestsPlugin;
import org.solmerel.quests.gui.QuestGuiService;
import org.solmerel.quests.model.QuestDefinition;
import org.solmerel.quests.model.QuestType;
import org.solmerel.quests.model.SafeZone;
import org.solmerel.quests.service.GuildService;
import org.solmerel.quests.service.QuestNpcService;
import org.solmerel.quests.service.QuestScoreboardService;
import org.solmerel.quests.service.QuestService;
import org.solmerel.quests.service.SafeZoneService;
import org.solmerel.quests.service.TeleportService;
import org.solmerel.quests.util.Text;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;

/**
 * Serves as both executor and completer, so the keyword trees in onCommand and onTabComplete are
 * kept in step by hand. A new subcommand has to be added to both methods and to the matching help
 * method, or it will run without being suggested, or be suggested without running.
 */
public class QuestCommand implements CommandExecutor, TabCompleter {
    private final BreadQuestsPlugin plugin;
    private final QuestService questService;
    private final GuildService guildService;
    private final SafeZoneService safeZoneService;
    private final QuestGuiService questGuiService;
    private final QuestNpcService questNpcService;
    private final TeleportService teleportService;
    private final QuestScoreboardService scoreboardService;
    /**
     * Pending guild-area corners, keyed by player UUID. An entry is created for any player who
     * reaches the position-based admin guild actions. Entries last between commands, so pos1 and
     * pos2 may be set in either order and a later save uses whatever corners are stored.
     */
    private final Map<UUID, Selection> selections = new HashMap<>();

    /**
     * Only stores the services. No work happens until the server calls onCommand or onTabComplete.
     */
    public QuestCommand(
            BreadQuestsPlugin plugin,
            QuestService questService,
            GuildService guildService,
            SafeZoneService safeZoneService,
            QuestGuiService questGuiService,
            QuestNpcService questNpcService,
            TeleportService teleportService,
            QuestScoreboardService scoreboardService
    ) {
        this.plugin = plugin;
        this.questService = questService;
        this.guildService = guildService;
        this.safeZoneService = safeZoneService;
        this.questGuiService = questGuiService;
        this.questNpcService = questNpcService;
        this.teleportService = teleportService;
        this.scoreboardService = scoreboardService;
    }

    /**
     * The order of checks matters. guild and the bord/board aliases are tested before the admin
     * gate, so they need no admin permission. Any other non-admin word falls through to the player
     * menu.
     */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // A bare /quest opens the quest GUI for players. The console cannot hold an inventory
        // view, so it gets an error message instead.
        if (args.length == 0) {
            if (sender instanceof Player player) {
                openPlayerMenu(player);
                return true;
            }
            Text.send(sender, plugin.prefix(), "&cOnly players can open the quest menu.");
            return true;
        }

        if ("guild".equalsIgnoreCase(args[0])) {
            return handlePlayerGuild(sender, Arrays.copyOfRange(args, 1, args.length));
        }

        if ("bord".equalsIgnoreCase(args[0]) || "board".equalsIgnoreCase(args[0])) {
            return handleScoreboard(sender, Arrays.copyOfRange(args, 1, args.length));
        }

        // Any first word other than admin behaves like the bare command for players; for example,
        // /quest foo opens the menu. From the console, such a word is accepted with no reply at
        // all.
        if (!"admin".equalsIgnoreCase(args[0])) {
            if (sender instanceof Player player) {
                openPlayerMenu(player);
            }
            return true;
        }

        // The permission is checked once here, and that one check covers every admin subtree that
        // handleAdmin dispatches to.
        if (!sender.hasPermission("breadquests.admin")) {
            Text.send(sender, plugin.prefix(), "&cYou do not have permission.");
            return true;
        }

        return handleAdmin(sender, Arrays.copyOfRange(args, 1, args.length));
    }

    /**
     * Indexes count from the word after /quest. For /quest admin quest create <id> <type>
     * <target>, args[0] is admin, the type is args[4] and the target is args[5]. Every returned
     * list goes through filter, so only entries starting with the partly typed word are shown.
     */
    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args) {
        if (args.length == 1) {
            // Only the spelling bord is suggested. Both onCommand and this method also accept
            // board, so either spelling reaches the scoreboard branch.
            List<String> options = new ArrayList<>(List.of("guild", "bord"));
            if (sender.hasPermission("breadquests.admin")) {
                options.add("admin");
            }
            return filter(options, args[0]);
        }

        if ("bord".equalsIgnoreCase(args[0]) || "board".equalsIgnoreCase(args[0])) {
            if (args.length == 2) {
                return filter(List.of("on", "off"), args[1]);
            }
            return Collections.emptyList();
        }

        if ("guild".equalsIgnoreCase(args[0])) {
            if (args.length == 2) {
                return filter(List.of("tp", "list"), args[1]);
            }
            // The third word suggests guild ids only after tp. list takes no further argument.
            if (args.length == 3 && isTeleportAction(args[1])) {
                return filter(guildService.guildIds(), args[2]);
            }
            return Collections.emptyList();
        }

        // Admin suggestions are withheld from senders without the admin permission, which matches
        // the gate in onCommand. Non-admins typing admin therefore see nothing.
        if (!"admin".equalsIgnoreCase(args[0]) || !sender.hasPermission("breadquests.admin")) {
            return Collections.emptyList();
        }

        if (args.length == 2) {
            return filter(List.of("reload", "guild", "quest", "resetdaily", "npc"), args[1]);
        }

        if (args.length == 3 && "guild".equalsIgnoreCase(args[1])) {
            return filter(List.of("pos1", "pos2", "save", "spawn", "name", "delete", "list", "info", "tp"), args[2]);
        }

        // Only actions that take an existing guild id get id suggestions. save is left out because
        // its name is usually new, and pos1, pos2 and list take no id.
        if (args.length == 4 && "guild".equalsIgnoreCase(args[1])) {
            String sub = args[2].toLowerCase(Locale.ROOT);
            if (List.of("spawn", "name", "delete", "info", "tp").contains(sub)) {
                return filter(guildService.guildIds(), args[3]);
            }
        }

        if (args.length == 3 && "quest".equalsIgnoreCase(args[1])) {
            return filter(List.of("create", "setxp", "enable", "disable", "delete", "list", "info"), args[2]);
        }

        if (args.length == 4 && "quest".equalsIgnoreCase(args[1])) {
            String sub = args[2].toLowerCase(Locale.ROOT);
            if (List.of("setxp", "enable", "disable", "delete", "info").contains(sub)) {
                // Quest ids come from the keys of the definitions map. They are copied into a new
                // list so that end_quests can be appended, for enable and disable only.
                List<String> suggestions = new ArrayList<>(questService.definitions().keySet());
                if (List.of("enable", "disable").contains(sub)) {
                    suggestions.add("end_quests");
                }
                return filter(suggestions, args[3]);
            }
        }

        // For create, args[3] is the new quest id and gets no suggestions. args[4] is the type,
        // chosen from the service's type names.
        if (args.length == 5 && "quest".equalsIgnoreCase(args[1]) && "create".equalsIgnoreCase(args[2])) {
            return filter(questService.questTypeNames(), args[4]);
        }

        // Target suggestions depend on the type typed one word earlier. A type that does not parse
        // yields only ANY; see targetSuggestions.
        if (args.length == 6 && "quest".equalsIgnoreCase(args[1]) && "create".equalsIgnoreCase(args[2])) {
            return filter(targetSuggestions(parseQuestType(args[4])), args[5]);
        }

        if (args.length == 3 && "npc".equalsIgnoreCase(args[1])) {
            return filter(List.of("create", "list", "info", "remove", "movehere", "name", "color", "glow", "type"), args[2]);
        }

        if (args.length == 4 && "npc".equalsIgnoreCase(args[1])) {
            String sub = args[2].toLowerCase(Locale.ROOT);
            if (List.of("info", "remove", "movehere", "name", "color", "glow", "type").contains(sub)) {
                return filter(questNpcService.npcIds(), args[3]);
            }
        }

        if (args.length == 5 && "npc".equalsIgnoreCase(args[1])) {
            // glow offers off in addition to the colour names, which matches its usage text. color
            // is given the colour names alone.
            if ("color".equalsIgnoreCase(args[2]) || "glow".equalsIgnoreCase(args[2])) {
                List<String> suggestions = new ArrayList<>(questNpcService.colorOptions());
                if ("glow".equalsIgnoreCase(args[2])) {
                    suggestions.add("off");
                }
                return filter(suggestions, args[4]);
            }
            if ("type".equalsIgnoreCase(args[2])) {
                return filter(questNpcService.typeOptions(), args[4]);
            }
        }

        // resetdaily suggests the names of players currently online, the same set that
        // Bukkit.getPlayer can resolve when the command runs.
        if (args.length == 3 && "resetdaily".equalsIgnoreCase(args[1])) {
            return filter(onlinePlayerNames(), args[2]);
        }

        return Collections.emptyList();
    }

    /**
     * Players only. off always hides the scoreboard. on is refused while the scoreboard service
     * reports it globally disabled, so a player can always hide it but can only show it when the
     * config allows. Any other word reprints the usage.
     */
    private boolean handleScoreboard(CommandSender sender, String[] args) {
        if (!(sender instanceof Player player)) {
            Text.send(sender, plugin.prefix(), "&cOnly players can toggle their quest scoreboard.");
            return true;
        }
        if (args.length == 0) {
            Text.send(sender, plugin.prefix(), "&cUse /quest bord <on|off>");
            return true;
        }
        String action = args[0].toLowerCase(Locale.ROOT);
        if ("off".equals(action)) {
            scoreboardService.hide(player);
            Text.send(sender, plugin.prefix(), "&cQuest scoreboard hidden.");
            return true;
        }
        if ("on".equals(action)) {
            if (!scoreboardService.isGloballyEnabled()) {
                Text.send(sender, plugin.prefix(), "&cThe quest scoreboard is disabled in the server config.");
                return true;
            }
            scoreboardService.show(player);
            Text.send(sender, plugin.prefix(), "&aQuest scoreboard shown.");
            return true;
        }
        Text.send(sender, plugin.prefix(), "&cUse /quest bord <on|off>");
        return true;
    }

    /**
     * list works from any sender, but tp needs a player. With no guild name, tp goes ahead only
     * when exactly one guild exists, using the no-name overload. For example, one guild means
     * /quest guild tp teleports at once, while zero or two guilds print the usage.
     */
    private boolean handlePlayerGuild(CommandSender sender, String[] args) {
        if (args.length == 0) {
            sendPlayerGuildHelp(sender);
            return true;
        }
        String action = args[0].toLowerCase(Locale.ROOT);
        if ("list".equals(action)) {
            // Each guild is shown as id (display name), for example north (North Gate). An empty
            // guild list uses the configurable messages.no-guild text.
            List<String> guildIds = guildService.guildIds();
            if (guildIds.isEmpty()) {
                Text.send(sender, plugin.prefix(), plugin.getConfig().getString("messages.no-guild", "&cNo guild teleport is set yet."));
                return true;
            }
            List<String> names = new ArrayList<>();
            for (String id : guildIds) {
                names.add(id + " (" + guildService.displayName(id) + ")");
            }
            Text.send(sender, plugin.prefix(), "&eGuilds: &f" + String.join(", ", names));
            return true;
        }
        // Every action other than list and tp, including typos, shows the player guild help.
        if (!isTeleportAction(action)) {
            sendPlayerGuildHelp(sender);
            return true;
        }
        if (!(sender instanceof Player player)) {
            Text.send(sender, plugin.prefix(), "&cOnly players can teleport to guilds.");
            return true;
        }
        if (args.length < 2) {
            if (guildService.guildIds().size() == 1) {
                teleportService.startGuildTeleport(player);
            } else {
                Text.send(sender, plugin.prefix(), "&cUse /quest guild tp <guildname>");
            }
            return true;
        }
        // The name is passed exactly as typed. Resolving it to a guild, and any countdown or
        // checks, are left to the teleport service.
        teleportService.startGuildTeleport(player, args[1]);
        return true;
    }

    /**
     * Receives the words after admin. Each case slices off its own keyword before handing the rest
     * to a sub-handler.
     */
    private boolean handleAdmin(CommandSender sender, String[] args) {
        if (args.length == 0) {
            sendAdminHelp(sender);
            return true;
        }

        switch (args[0].toLowerCase(Locale.ROOT)) {
            case "reload" -> {
                plugin.reloadPlugin();
                Text.send(sender, plugin.prefix(), "&aReloaded BreadQuests.");
                return true;
            }
            case "guild" -> {
                return handleGuild(sender, Arrays.copyOfRange(args, 1, args.length));
            }
            case "npc" -> {
                return handleNpc(sender, Arrays.copyOfRange(args, 1, args.length));
            }
            case "quest" -> {
                return handleQuest(sender, Arrays.copyOfRange(args, 1, args.length));
            }
            case "resetdaily" -> {
                // The target is the named online player when a name is given; otherwise it is the
                // sender, if the sender is a player. The console without a name, or a name with no
                // online match, gets Player not found.
                Player target = args.length >= 2 ? Bukkit.getPlayer(args[1]) : sender instanceof Player onlinePlayer ? onlinePlayer : null;
                if (target == null) {
                    Text.send(sender, plugin.prefix(), "&cPlayer not found.");
                    return true;
                }
                questService.resetDaily(target);
                Text.send(sender, plugin.prefix(), "&aReset daily quests for &f" + target.getName() + "&a.");
                return true;
            }
            default -> {
                sendAdminHelp(sender);
                return true;
            }
        }
    }

    /**
     * list, info, delete and name are handled first and work from the console. The remaining
     * actions use the sender's location or selection, so a player is required from that point on.
     */
    private boolean handleGuild(CommandSender sender, String[] args) {
        if (args.length == 0) {
            sendGuildHelp(sender);
            return true;
        }

        String action = args[0].toLowerCase(Locale.ROOT);
        if ("list".equals(action)) {
            List<String> guildIds = guildService.guildIds();
            if (guildIds.isEmpty()) {
                Text.send(sender, plugin.prefix(), "&eNo guilds have been created yet.");
                return true;
            }
            List<String> names = new ArrayList<>();
            for (String id : guildIds) {
                names.add(id + " (" + guildService.displayName(id) + ")");
            }
            Text.send(sender, plugin.prefix(), "&eGuilds: &f" + String.join(", ", names));
            return true;
        }

        // The argument is normalised the same way save normalises it, so the lookups, display name
        // and shown id all use the stored form.
        if ("info".equals(action)) {
            if (args.length < 2) {
                Text.send(sender, plugin.prefix(), "&cUse /quest admin guild info <name>");
                return true;
            }
            String id = guildService.normalizeId(args[1]);
            Location location = guildService.guildLocation(id);
            SafeZone area = guildService.guildArea(id);
            Text.send(sender, plugin.prefix(), "&eGuild: &f" + id + " &7(" + guildService.displayName(id) + "&7)");
            // The spawn is printed in block coordinates. The area's bounds are printed as the
            // SafeZone's own min and max values, for example world 10,60,-5 to 40,90,20.
            Text.send(sender, plugin.prefix(), "&eSpawn: &f" + (location == null ? "not set" : location.getWorld().getName() + " " + location.getBlockX() + " " + location.getBlockY() + " " + location.getBlockZ()));
            Text.send(sender, plugin.prefix(), "&eArea: &f" + (area == null ? "not set" : area.worldName() + " " + area.minX() + "," + area.minY() + "," + area.minZ() + " to " + area.maxX() + "," + area.maxY() + "," + area.maxZ()));
            return true;
        }

        if ("delete".equals(action)) {
            if (args.length < 2) {
                Text.send(sender, plugin.prefix(), "&cUse /quest admin guild delete <name>");
                return true;
            }
            // After a successful removal, the safe zone service first reloads its zone data and
            // then refreshes all zones. Reloading first means the refresh no longer includes the
            // removed guild's area.
            if (guildService.removeGuild(args[1])) {
                safeZoneService.reload();
                safeZoneService.refreshAll();
                Text.send(sender, plugin.prefix(), "&aRemoved guild &f" + args[1] + "&a.");
            } else {
                Text.send(sender, plugin.prefix(), "&cGuild not found.");
            }
            return true;
        }

        if ("name".equals(action)) {
            if (args.length < 3) {
                Text.send(sender, plugin.prefix(), "&cUse /quest admin guild name <name> <display name>");
                return true;
            }
            // Every word after the id becomes the display name. For example, name north North Gate
            // Guild renames north to North Gate Guild.
            String displayName = String.join(" ", Arrays.copyOfRange(args, 2, args.length));
            if (guildService.renameGuild(args[1], displayName)) {
                Text.send(sender, plugin.prefix(), "&aRenamed guild &f" + args[1] + "&a.");
            } else {
                Text.send(sender, plugin.prefix(), "&cGuild not found or invalid name.");
            }
            return true;
        }

        if (!(sender instanceof Player player)) {
            Text.send(sender, plugin.prefix(), "&cOnly players can set guild positions.");
            return true;
        }

        // Every player reaching this point gets a Selection, even for spawn or tp, which never
        // read it.
        Selection selection = selections.computeIfAbsent(player.getUniqueId(), ignored -> new Selection());
        switch (action) {
            case "pos1" -> {
                // pos1 and pos2 each capture the player's location at the moment of the command.
                // Either one can be overwritten any number of times before save.
                selection.first = player.getLocation();
                Text.send(sender, plugin.prefix(), "&aGuild area position 1 set.");
                return true;
            }
            case "pos2" -> {
                selection.second = player.getLocation();
                Text.send(sender, plugin.prefix(), "&aGuild area position 2 set.");
                return true;
            }
            case "spawn" -> {
                if (args.length < 2) {
                    Text.send(sender, plugin.prefix(), "&cUse /quest admin guild spawn <name>");
                    return true;
                }
                // Sets only the teleport point of a guild the service already knows, using the
                // player's current location. A false return is reported as not found.
                if (guildService.setGuildLocation(args[1], player.getLocation())) {
                    Text.send(sender, plugin.prefix(), "&aGuild teleport spawn set for &f" + args[1] + "&a.");
                } else {
                    Text.send(sender, plugin.prefix(), "&cGuild not found.");
                }
                return true;
            }
            case "tp" -> {
                if (args.length < 2) {
                    Text.send(sender, plugin.prefix(), "&cUse /quest admin guild tp <name>");
                    return true;
                }
                // Admin tp teleports at once with player.teleport. The player guild command goes
                // through TeleportService.startGuildTeleport instead.
                Location location = guildService.guildLocation(args[1]);
                if (location == null) {
                    Text.send(sender, plugin.prefix(), "&cGuild teleport spawn not found.");
                    return true;
                }
                player.teleport(location);
                Text.send(sender, plugin.prefix(), "&aTeleported to guild &f" + guildService.displayName(args[1]) + "&a.");
                return true;
            }
            // Steps run in order: require a name, require both corners, then normalise the id. A
            // null id means the name contains characters the service rejects. Only after that are
            // the area built, the guild saved and the safe zones rebuilt.
            case "save" -> {
                if (args.length < 2) {
                    Text.send(sender, plugin.prefix(), "&cUse /quest admin guild save <name> [display name]");
                    return true;
                }
                if (selection.first == null || selection.second == null) {
                    Text.send(sender, plugin.prefix(), "&cSet guild pos1 and pos2 first.");
                    return true;
                }
                String id = guildService.normalizeId(args[1]);
                if (id == null) {
                    Text.send(sender, plugin.prefix(), "&cGuild names can only use letters, numbers, underscores, and dashes.");
                    return true;
                }
                // The display name is optional and is null when only the id is given.
                String displayName = args.length >= 3 ? String.join(" ", Arrays.copyOfRange(args, 2, args.length)) : null;
                try {
                    // The area is named guild:<id>, for example guild:north. If fromCorners throws
                    // IllegalArgumentException, saveGuild and the zone reload are never reached,
                    // and the exception message is shown to the sender instead.
                    SafeZone area = SafeZone.fromCorners("guild:" + id, selection.first, selection.second);
                    guildService.saveGuild(id, displayName, area, player.getLocation());
                    safeZoneService.reload();
                    safeZoneService.refreshAll();
                    Text.send(sender, plugin.prefix(), "&aSaved guild &f" + id + " &awith your current location as its teleport spawn.");
                } catch (IllegalArgumentException exception) {
                    Text.send(sender, plugin.prefix(), "&c" + exception.getMessage());
                }
                return true;
            }
            default -> {
                sendGuildHelp(sender);
                return true;
            }
        }
    }

    /**
     * Receives the words after quest, so args[0] is the action. For create, the layout is create
     * <id> <type> <target> <amount> <xp> [display name...]; at least six words are needed.
     */
    private boolean handleQuest(CommandSender sender, String[] args) {
        if (args.length == 0) {
            sendQuestHelp(sender);
            return true;
        }

        switch (args[0].toLowerCase(Locale.ROOT)) {
            case "create" -> {
                if (args.length < 6) {
                    Text.send(sender, plugin.prefix(), "&cUse /quest admin quest create <id> <type> <target> <amount> <xp> [display name]");
                    return true;
                }
                QuestType type;
                try {
                    // The type is matched case-insensitively against the QuestType constants. For
                    // example, break_block becomes BREAK_BLOCK, and an unknown name lists the
                    // valid ones.
                    type = QuestType.valueOf(args[2].toUpperCase(Locale.ROOT));
                } catch (IllegalArgumentException exception) {
                    Text.send(sender, plugin.prefix(), "&cInvalid type. Try: &f" + String.join(", ", questService.questTypeNames()));
                    return true;
                }
                // Both numbers go through parseInt. Decimals like 2.5, or values beyond the int
                // range, count as not numbers, while a signed value like -10 passes. Range checks
                // are left to the service.
                Integer amount = parseInt(args[4]);
                Integer xp = parseInt(args[5]);
                if (amount == null || xp == null) {
                    Text.send(sender, plugin.prefix(), "&cAmount and XP must be numbers.");
                    return true;
                }
                // Words from args[6] onward are joined into the display name. For example, create
                // wood BREAK_BLOCK OAK_LOG 32 50 Chop Wood gives Chop Wood.
                String displayName = args.length >= 7 ? String.join(" ", Arrays.copyOfRange(args, 6, args.length)) : null;
                // The target is passed as typed, without the End-target filtering that tab
                // completion applies. Further validation and the reply text come from
                // createQuest's Result.
                sendResult(sender, questService.createQuest(args[1], type, args[3], amount, xp, displayName, null));
                return true;
            }
            case "setxp" -> {
                if (args.length < 3) {
                    Text.send(sender, plugin.prefix(), "&cUse /quest admin quest setxp <quest> <xp>");
                    return true;
                }
                Integer xp = parseInt(args[2]);
                if (xp == null) {
                    Text.send(sender, plugin.prefix(), "&cXP must be a number.");
                    return true;
                }
                sendResult(sender, questService.setQuestXp(args[1], xp));
                return true;
            }
            case "enable" -> {
                if (args.length < 2) {
                    Text.send(sender, plugin.prefix(), "&cUse /quest admin quest enable <quest|end_quests>");
                    return true;
                }
                // The end_quests keyword is checked case-insensitively, before any quest lookup.
                // The flag is written into the config, saved to disk, and then the quest service
                // reloads so the new setting is read. The same flag decides which targets
                // addAllowedTarget suggests.
                if ("end_quests".equalsIgnoreCase(args[1])) {
                    plugin.getConfig().set("settings.end-quests-enabled", true);
                    plugin.saveConfig();
                    questService.reload();
                    Text.send(sender, plugin.prefix(), "&aEnabled End quests.");
                    return true;
                }
                // For any other word, the enabled state is changed through the quest service,
                // whose Result message reports success or failure.
                sendResult(sender, questService.setQuestEnabled(args[1], true));
                return true;
            }
            case "disable" -> {
                if (args.length < 2) {
                    Text.send(sender, plugin.prefix(), "&cUse /quest admin quest disable <quest|end_quests>");
                    return true;
                }
                // Mirrors enable: it writes false, saves, and reloads in the same order.
                if ("end_quests".equalsIgnoreCase(args[1])) {
                    plugin.getConfig().set("settings.end-quests-enabled", false);
                    plugin.saveConfig();
                    questService.reload();
                    Text.send(sender, plugin.prefix(), "&cDisabled End quests.");
                    return true;
                }
                sendResult(sender, questService.setQuestEnabled(args[1], false));
                return true;
            }
            case "delete" -> {
                if (args.length < 2) {
                    Text.send(sender, plugin.prefix(), "&cUse /quest admin quest delete <quest>");
                    return true;
                }
                sendResult(sender, questService.deleteQuest(args[1]));
                return true;
            }
            case "list" -> {
                // Prints each entry of definitions() as id (xp XP), in the map's iteration order.
                if (questService.definitions().isEmpty()) {
                    Text.send(sender, plugin.prefix(), "&eNo enabled quests are loaded.");
                    return true;
                }
                List<String> ids = new ArrayList<>();
                for (QuestDefinition definition : questService.definitions().values()) {
                    ids.add(definition.id() + " (" + definition.rewardXp() + " XP)");
                }
                Text.send(sender, plugin.prefix(), "&eLoaded quests: &f" + String.join(", ", ids));
                return true;
            }
            case "info" -> {
                if (args.length < 2) {
                    Text.send(sender, plugin.prefix(), "&cUse /quest admin quest info <quest>");
                    return true;
                }
                // The reply treats a null from findDefinition as either an unknown or a disabled
                // quest.
                QuestDefinition definition = questService.findDefinition(args[1]);
                if (definition == null) {
                    Text.send(sender, plugin.prefix(), "&cQuest not found or disabled.");
                    return true;
                }
                Text.send(sender, plugin.prefix(), "&e" + definition.id() + " &7type=&f" + definition.type() + " &7target=&f" + definition.target() + " &7amount=&f" + definition.amount() + " &7xp=&e" + definition.rewardXp());
                return true;
            }
            default -> {
                sendQuestHelp(sender);
                return true;
            }
        }
    }

    /**
     * Receives the words after npc. Only create and movehere need a player sender; the other
     * actions work from the console.
     */
    private boolean handleNpc(CommandSender sender, String[] args) {
        if (args.length == 0) {
            sendNpcHelp(sender);
            return true;
        }

        switch (args[0].toLowerCase(Locale.ROOT)) {
            case "create" -> {
                if (!(sender instanceof Player player)) {
                    Text.send(sender, plugin.prefix(), "&cOnly players can create quest NPCs.");
                    return true;
                }
                // The id defaults to the config value npc.default-id. The name is built as
                // follows. With words after the id, those words are joined. With only an id, the
                // id is used with underscores as spaces, so quest_master gives quest master. With
                // neither, the name comes from npc.default-display-name.
                String id = args.length >= 2 ? args[1] : plugin.getConfig().getString("npc.default-id", "quest_master");
                String name = args.length >= 3
                        ? String.join(" ", Arrays.copyOfRange(args, 2, args.length))
                        : args.length == 2 ? args[1].replace('_', ' ') : plugin.getConfig().getString("npc.default-display-name", "Quest Master");
                sendResult(sender, questNpcService.create(player, id, name));
                return true;
            }
            case "list" -> {
                List<String> ids = questNpcService.npcIds();
                Text.send(sender, plugin.prefix(), ids.isEmpty() ? "&eNo quest NPCs have been created yet." : "&eQuest NPCs: &f" + String.join(", ", ids));
                return true;
            }
            case "info" -> {
                if (args.length < 2) {
                    Text.send(sender, plugin.prefix(), "&cUse /quest admin npc info <id>");
                    return true;
                }
                sendResult(sender, questNpcService.info(args[1]));
                return true;
            }
            case "remove" -> {
                if (args.length < 2) {
                    Text.send(sender, plugin.prefix(), "&cUse /quest admin npc remove <id>");
                    return true;
                }
                sendResult(sender, questNpcService.remove(args[1]));
                return true;
            }
            case "movehere" -> {
                if (!(sender instanceof Player player)) {
                    Text.send(sender, plugin.prefix(), "&cOnly players can move quest NPCs.");
                    return true;
                }
                if (args.length < 2) {
                    Text.send(sender, plugin.prefix(), "&cUse /quest admin npc movehere <id>");
                    return true;
                }
                // The player is passed along with the id, and the service's Result reports whether
                // the NPC was found and moved.
                sendResult(sender, questNpcService.moveHere(player, args[1]));
                return true;
            }
            case "name" -> {
                if (args.length < 3) {
                    Text.send(sender, plugin.prefix(), "&cUse /quest admin npc name <id> <display name>");
                    return true;
                }
                // Every word after the id forms the new name, the same joining rule used for guild
                // display names.
                sendResult(sender, questNpcService.setName(args[1], String.join(" ", Arrays.copyOfRange(args, 2, args.length))));
                return true;
            }
            case "color" -> {
                if (args.length < 3) {
                    Text.send(sender, plugin.prefix(), "&cUse /quest admin npc color <id> <color>");
                    return true;
                }
                // Colour and type strings are passed as typed. Checking them against the suggested
                // options is left to the service, which reports through its Result.
                sendResult(sender, questNpcService.setNameColor(args[1], args[2]));
                return true;
            }
            case "glow" -> {
                if (args.length < 3) {
                    Text.send(sender, plugin.prefix(), "&cUse /quest admin npc glow <id> <color|off>");
                    return true;
                }
                sendResult(sender, questNpcService.setGlowColor(args[1], args[2]));
                return true;
            }
            case "type" -> {
                if (args.length < 3) {
                    Text.send(sender, plugin.prefix(), "&cUse /quest admin npc type <id> <type>");
                    return true;
                }
                sendResult(sender, questNpcService.setType(args[1], args[2]));
                return true;
            }
            default -> {
                sendNpcHelp(sender);
                return true;
            }
        }
    }

    private void sendPlayerGuildHelp(CommandSender sender) {
        Text.send(sender, plugin.prefix(), "&eGuild commands:");
        Text.send(sender, "", "&7/quest guild tp <guildname>");
        Text.send(sender, "", "&7/quest guild list");
    }

    /**
     * A shortened overview. sendGuildHelp, sendQuestHelp and sendNpcHelp list the full set for
     * each area.
     */
    private void sendAdminHelp(CommandSender sender) {
        Text.send(sender, plugin.prefix(), "&eAdmin commands:");
        Text.send(sender, "", "&7/quest admin reload");
        Text.send(sender, "", "&7/quest admin guild pos1");
        Text.send(sender, "", "&7/quest admin guild pos2");
        Text.send(sender, "", "&7/quest admin guild save <name> [display name]");
        Text.send(sender, "", "&7/quest admin guild tp <name>");
        Text.send(sender, "", "&7/quest admin guild delete <name>");
        Text.send(sender, "", "&7/quest admin quest create <id> <type> <target> <amount> <xp> [display name]");
        Text.send(sender, "", "&7/quest admin quest setxp <quest> <xp>");
        Text.send(sender, "", "&7/quest admin npc create [id] [display name]");
        Text.send(sender, "", "&7/quest admin resetdaily [player]");
    }

    private void sendGuildHelp(CommandSender sender) {
        Text.send(sender, plugin.prefix(), "&eGuild commands:");
        Text.send(sender, "", "&7/quest admin guild pos1");
        Text.send(sender, "", "&7/quest admin guild pos2");
        Text.send(sender, "", "&7/quest admin guild save <name> [display name]");
        Text.send(sender, "", "&7/quest admin guild spawn <name>");
        Text.send(sender, "", "&7/quest admin guild name <name> <display name>");
        Text.send(sender, "", "&7/quest admin guild tp <name>");
        Text.send(sender, "", "&7/quest admin guild delete <name>");
        Text.send(sender, "", "&7/quest admin guild list");
        Text.send(sender, "", "&7/quest admin guild info <name>");
    }

    private void sendQuestHelp(CommandSender sender) {
        Text.send(sender, plugin.prefix(), "&eQuest commands:");
        Text.send(sender, "", "&7/quest admin quest create <id> <type> <target> <amount> <xp> [display name]");
        Text.send(sender, "", "&7/quest admin quest setxp <quest> <xp>");
        Text.send(sender, "", "&7/quest admin quest enable <quest|end_quests>");
        Text.send(sender, "", "&7/quest admin quest disable <quest|end_quests>");
        Text.send(sender, "", "&7/quest admin quest delete <quest>");
        Text.send(sender, "", "&7/quest admin quest list");
    }

    private void sendNpcHelp(CommandSender sender) {
        Text.send(sender, plugin.prefix(), "&eNPC commands:");
        Text.send(sender, "", "&7/quest admin npc create [id] [display name]");
        Text.send(sender, "", "&7/quest admin npc name <id> <display name>");
        Text.send(sender, "", "&7/quest admin npc color <id> <color>");
        Text.send(sender, "", "&7/quest admin npc glow <id> <color|off>");
        Text.send(sender, "", "&7/quest admin npc type <id> <type>");
        Text.send(sender, "", "&7/quest admin npc movehere <id>");
        Text.send(sender, "", "&7/quest admin npc remove <id>");
        Text.send(sender, "", "&7/quest admin npc list");
    }

    /**
     * The GUI opens only while guildService.guildLocation() returns null. Once that call returns a
     * location, players get the configurable quest-command-disabled message instead of the menu.
     */
    private void openPlayerMenu(Player player) {
        if (guildService.guildLocation() != null) {
            Text.send(player, plugin.prefix(), plugin.getConfig().getString("messages.quest-command-disabled", "&cUse the Quest Master NPC for quests."));
            return;
        }
        questGuiService.open(player);
    }

    /**
     * There are two overloads because the NPC and quest services each declare their own Result
     * type. Both only relay message() with the plugin prefix.
     */
    private void sendResult(CommandSender sender, QuestNpcService.Result result) {
        Text.send(sender, plugin.prefix(), result.message());
    }

    private void sendResult(CommandSender sender, QuestService.Result result) {
        Text.send(sender, plugin.prefix(), result.message());
    }

    /**
     * Shared by command handling and tab completion, so both accept tp in any letter case.
     */
    private boolean isTeleportAction(String action) {
        return "tp".equalsIgnoreCase(action);
    }

    /**
     * Returns null instead of throwing, so callers can report a friendly error. Input like 12
     * gives 12, while abc, 1.5, or 3000000000 (beyond int range) give null.
     */
    private Integer parseInt(String raw) {
        try {
            return Integer.parseInt(raw);
        } catch (NumberFormatException exception) {
            return null;
        }
    }

    /**
     * Catches RuntimeException so that partial, unknown or null text typed during completion
     * yields null rather than an error. targetSuggestions treats null as "only ANY".
     */
    private QuestType parseQuestType(String raw) {
        try {
            return QuestType.valueOf(raw.toUpperCase(Locale.ROOT));
        } catch (RuntimeException exception) {
            return null;
        }
    }

    /**
     * ANY always comes first. KILL_MOB adds living entity types, block quests add block materials,
     * and item quests add item materials; every added entry is subject to the End-target filter.
     * Other types get ANY only.
     */
    private List<String> targetSuggestions(QuestType type) {
        if (type == null) {
            return List.of("ANY");
        }
        List<String> suggestions = new ArrayList<>();
        suggestions.add("ANY");
        switch (type) {
            case KILL_MOB -> {
                for (EntityType entityType : EntityType.values()) {
                    // PLAYER is excluded even though it counts as alive, so only mob types are
                    // suggested.
                    if (entityType.isAlive() && entityType != EntityType.PLAYER) {
                        addAllowedTarget(suggestions, entityType.name());
                    }
                }
            }
            case BREAK_BLOCK, PLACE_BLOCK -> {
                for (Material material : Material.values()) {
                    if (material.isBlock()) {
                        addAllowedTarget(suggestions, material.name());
                    }
                }
            }
            case CRAFT_ITEM, COLLECT_ITEM, CONSUME_ITEM -> {
                for (Material material : Material.values()) {
                    if (material.isItem()) {
                        addAllowedTarget(suggestions, material.name());
                    }
                }
            }
            default -> {
            }
        }
        return suggestions;
    }

    /**
     * Skips targets that the quest service marks as End targets while settings.end-quests-enabled
     * is false, which is also the default when the key is unset. Enabling End quests through the
     * quest command makes them appear here.
     */
    private void addAllowedTarget(List<String> suggestions, String target) {
        if (!plugin.getConfig().getBoolean("settings.end-quests-enabled", false) && questService.isEndQuestTarget(target)) {
            return;
        }
        suggestions.add(target);
    }

    private List<String> onlinePlayerNames() {
        List<String> names = new ArrayList<>();
        for (Player player : Bukkit.getOnlinePlayers()) {
            names.add(player.getName());
        }
        return names;
    }

    /**
     * A case-insensitive prefix match that keeps each value's original spelling and order. An
     * empty prefix returns every value. For example, filtering [guild, bord, admin] with B gives
     * [bord].
     */
    private List<String> filter(List<String> values, String prefix) {
        String lower = prefix.toLowerCase(Locale.ROOT);
        List<String> filtered = new ArrayList<>();
        for (String value : values) {
            if (value.toLowerCase(Locale.ROOT).startsWith(lower)) {
                filtered.add(value);
            }
        }
        return filtered;
    }

    /**
     * A mutable pair of corners. Each field stays null until its pos command runs, and save
     * refuses to proceed while either one is null.
     */
    private static final class Selection {
        private Location first;
        private Location second;
    }
}
