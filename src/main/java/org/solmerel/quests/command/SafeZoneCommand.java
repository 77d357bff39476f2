/*
 * Handles /safezone, where every action requires breadquests.safezone. list and delete work from
 * any sender. pos1, pos2 and save need a player, because they use a per-player Selection stored in
 * memory under the player's UUID. save builds a SafeZone from the two stored corners, hands it to
 * SafeZoneService, and then calls refreshAll, just as delete does after a successful removal.
 */
package org.solmerel.quests.command;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.solmerel.quests.BreadQuestsPlugin;
import org.solmerel.quests.model.SafeZone;
import org.solmerel.quests.service.SafeZoneService;
import org.solmerel.quests.util.Text;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

public class SafeZoneCommand implements CommandExecutor, TabCompleter {
    private final BreadQuestsPlugin plugin;
    private final SafeZoneService safeZoneService;
    /**
     * Selections exist only in memory and are keyed by player UUID, so corners set before a
     * restart or reload of this command object are gone afterwards.
     */
    private final Map<UUID, Selection> selections = new HashMap<>();

    public SafeZoneCommand(BreadQuestsPlugin plugin, SafeZoneService safeZoneService) {
        this.plugin = plugin;
        this.safeZoneService = safeZoneService;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!sender.hasPermission("breadquests.safezone")) {
            Text.send(sender, plugin.prefix(), "&cYou do not have permission.");
            return true;
        }

        if (args.length == 0) {
            sendHelp(sender);
            return true;
        }

        String action = args[0].toLowerCase(Locale.ROOT);
        // list and delete are handled before the player check so console senders can use them.
        if ("list".equals(action)) {
            List<String> names = safeZoneService.safeZoneNames();
            Text.send(sender, plugin.prefix(), names.isEmpty() ? "&eNo safezones have been created yet." : "&eSafezones: &f" + String.join(", ", names));
            return true;
        }

        if ("delete".equals(action)) {
            if (args.length < 2) {
                Text.send(sender, plugin.prefix(), "&cUse /safezone delete <name>");
                return true;
            }
            if (safeZoneService.deleteZone(args[1])) {
                // refreshAll runs only when deleteZone reported a removal; an unknown name changes
                // nothing.
                safeZoneService.refreshAll();
                Text.send(sender, plugin.prefix(), "&aDeleted safezone &f" + args[1] + "&a.");
            } else {
                Text.send(sender, plugin.prefix(), "&cSafezone not found.");
            }
            return true;
        }

        if (!(sender instanceof Player player)) {
            Text.send(sender, plugin.prefix(), "&cOnly players can set safezone positions.");
            return true;
        }

        // computeIfAbsent creates an empty Selection on a player's first use. Later calls reuse
        // it, so each pos command overwrites only its own corner.
        Selection selection = selections.computeIfAbsent(player.getUniqueId(), ignored -> new Selection());
        switch (action) {
            case "pos1" -> {
                // The player's full current location is stored, including its world. The marker
                // goes at that block position.
                selection.first = player.getLocation();
                placeMarker(selection.first, "pos1-material", Material.LIME_CONCRETE);
                Text.send(sender, plugin.prefix(), "&aSafezone position 1 set.");
                return true;
            }
            case "pos2" -> {
                selection.second = player.getLocation();
                placeMarker(selection.second, "pos2-material", Material.RED_CONCRETE);
                Text.send(sender, plugin.prefix(), "&aSafezone position 2 set.");
                return true;
            }
            case "save" -> {
                if (args.length < 2) {
                    Text.send(sender, plugin.prefix(), "&cUse /safezone save <name>");
                    return true;
                }
                // Both corners must be set. Any further check on the pair is done by
                // SafeZone.fromCorners, and its IllegalArgumentException message is shown in red
                // instead of being thrown.
                if (selection.first == null || selection.second == null) {
                    Text.send(sender, plugin.prefix(), "&cSet pos1 and pos2 first.");
                    return true;
                }
                try {
                    SafeZone safeZone = SafeZone.fromCorners(args[1], selection.first, selection.second);
                    safeZoneService.saveZone(safeZone);
                    safeZoneService.refreshAll();
                    Text.send(sender, plugin.prefix(), "&aSaved safezone &f" + args[1] + "&a.");
                } catch (IllegalArgumentException exception) {
                    Text.send(sender, plugin.prefix(), "&c" + exception.getMessage());
                }
                return true;
            }
            default -> {
                sendHelp(sender);
                return true;
            }
        }
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args) {
        if (!sender.hasPermission("breadquests.safezone")) {
            return Collections.emptyList();
        }
        if (args.length == 1) {
            return filter(List.of("pos1", "pos2", "save", "delete", "list"), args[0]);
        }
        if (args.length == 2 && "delete".equalsIgnoreCase(args[0])) {
            return filter(safeZoneService.safeZoneNames(), args[1]);
        }
        return Collections.emptyList();
    }

    private void sendHelp(CommandSender sender) {
        Text.send(sender, plugin.prefix(), "&eSafezone commands:");
        Text.send(sender, "", "&7/safezone pos1");
        Text.send(sender, "", "&7/safezone pos2");
        Text.send(sender, "", "&7/safezone save <name>");
        Text.send(sender, "", "&7/safezone delete <name>");
        Text.send(sender, "", "&7/safezone list");
    }

    private void placeMarker(Location location, String configKey, Material fallback) {
        // Markers are skipped when disabled in config or when the location has no world. Missing
        // config keys default to enabled.
        if (!plugin.getConfig().getBoolean("safezone.selection-markers.enabled", true) || location.getWorld() == null) {
            return;
        }
        // The configured material name falls back to the given default when it does not match a
        // material or the match is not a placeable block.
        Material material = Material.matchMaterial(plugin.getConfig().getString("safezone.selection-markers." + configKey, fallback.name()));
        if (material == null || !material.isBlock()) {
            material = fallback;
        }
        Block block = location.getBlock();
        boolean replace = plugin.getConfig().getBoolean("safezone.selection-markers.replace-existing-blocks", false);
        // Without replace-existing-blocks, an occupied block moves the marker one block up. The
        // block is set only if that new spot is air, so at most one existing block is checked and
        // nothing is ever overwritten. For example, feet in tall grass put the marker above the
        // grass if that space is air.
        if (!replace && !block.getType().isAir()) {
            block = block.getRelative(0, 1, 0);
        }
        if (replace || block.getType().isAir()) {
            // The false argument skips physics updates, so neighbouring blocks are not updated
            // when the marker appears.
            block.setType(material, false);
        }
    }

    /**
     * This is the same case-insensitive prefix filter as the team command's; an empty prefix keeps
     * every value.
     */
    private List<String> filter(List<String> values, String prefix) {
        String lower = prefix.toLowerCase(Locale.ROOT);
        List<String> result = new ArrayList<>();
        for (String value : values) {
            if (value.toLowerCase(Locale.ROOT).startsWith(lower)) {
                result.add(value);
            }
        }
        return result;
    }

    /**
     * Both corners start as null and are replaced independently by pos1 and pos2. A save does not
     * clear them, so they can be reused for the next zone.
     */
    private static final class Selection {
        private Location first;
        private Location second;
    }
}
