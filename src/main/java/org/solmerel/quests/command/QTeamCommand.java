/*
 * Handles /qteam by routing each subcommand to TeamService and showing the returned Result, unless
 * it is marked silent. "admin" and "response" are matched before the main switch. Admin actions
 * receive the arguments with the leading "admin" removed, while invite responses receive the full
 * array. Tab completion follows the same argument layout, hides admin actions from senders without
 * breadquests.team.admin, and suggests team ids based on the player's own teams.
 */
package org.solmerel.quests.command;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.solmerel.quests.BreadQuestsPlugin;
import org.solmerel.quests.service.TeamService;
import org.solmerel.quests.util.Text;
import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

public class QTeamCommand implements CommandExecutor, TabCompleter {

    private final BreadQuestsPlugin plugin;
    private final TeamService teamService;

    public QTeamCommand(BreadQuestsPlugin plugin, TeamService teamService) {
        this.plugin = plugin;
        this.teamService = teamService;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (args.length == 0) {
            sendHelp(sender);
            return true;
        }

        // Admin is routed before the switch, otherwise it would fall to the default help.
        // copyOfRange drops the first token, so "/qteam admin delete Foo" reaches handleAdmin as
        // ["delete", "Foo"].
        if ("admin".equalsIgnoreCase(args[0])) {
            return handleAdmin(sender, Arrays.copyOfRange(args, 1, args.length));
        }
        if ("response".equalsIgnoreCase(args[0])) {
            // The full array is passed, so handleInviteResponse reads the action at index 1, the
            // team at index 2 and the token at index 3.
            return handleInviteResponse(sender, args);
        }

        // Lowercasing with Locale.ROOT keeps subcommand matching independent of the server's
        // default locale.
        switch (args[0].toLowerCase(Locale.ROOT)) {
            case "create" -> {
                if (!(sender instanceof Player player)) {
                    Text.send(sender, plugin.prefix(), "&cOnly players can create player teams.");
                    return true;
                }
                if (args.length < 2) {
                    Text.send(sender, plugin.prefix(), "&cUse /qteam create <Teamname>");
                    return true;
                }
                sendResult(sender, teamService.createPlayerTeam(player, args[1]));
                return true;
            }
            case "delete" -> {
                if (!(sender instanceof Player player)) {
                    Text.send(sender, plugin.prefix(), "&cOnly players can delete player teams.");
                    return true;
                }
                if (args.length < 2) {
                    Text.send(sender, plugin.prefix(), "&cUse /qteam delete <Teamname>");
                    return true;
                }
                sendResult(sender, teamService.removePlayerTeam(player, args[1]));
                return true;
            }
            case "invite" -> {
                if (!(sender instanceof Player player)) {
                    Text.send(sender, plugin.prefix(), "&cOnly players can invite team members.");
                    return true;
                }
                if (args.length < 2) {
                    Text.send(sender, plugin.prefix(), "&cUse /qteam invite <playername> [Teamname]");
                    return true;
                }
                // Bukkit.getPlayer only finds online players. Offline or unknown names get "Player
                // not found" before TeamService is called.
                Player target = Bukkit.getPlayer(args[1]);
                if (target == null) {
                    Text.send(sender, plugin.prefix(), "&cPlayer not found.");
                    return true;
                }
                // The team name is optional. When only a player name is given, null is passed and
                // TeamService decides which team applies.
                String teamName = args.length >= 3 ? args[2] : null;
                sendResult(sender, teamService.invite(player, target, teamName));
                return true;
            }
            case "leave" -> {
                if (!(sender instanceof Player player)) {
                    Text.send(sender, plugin.prefix(), "&cOnly players can leave teams.");
                    return true;
                }
                // As with invite, a missing team name is passed on as null.
                sendResult(sender, teamService.leaveTeam(player, args.length >= 2 ? args[1] : null));
                return true;
            }
            case "list" -> {
                List<String> teams = teamService.teamListEntries();
                // The separator carries its own colour codes, so each team name starts again in
                // the entry colour.
                Text.send(sender, plugin.prefix(), teams.isEmpty() ? "&eNo teams have been created yet." : "&eTeams: &f" + String.join("&7, &f", teams));
                return true;
            }
            case "info" -> {
                if (args.length < 2) {
                    // Without a name, a player who belongs to at least one team gets info for the
                    // first id in playerTeamIds. Consoles and players in no team get the usage
                    // line instead.
                    if (sender instanceof Player player && !teamService.playerTeamIds(player.getUniqueId()).isEmpty()) {
                        sendResult(sender, teamService.info(teamService.playerTeamIds(player.getUniqueId()).getFirst()));
                        return true;
                    }
                    Text.send(sender, plugin.prefix(), "&cUse /qteam info <Teamname>");
                    return true;
                }
                sendResult(sender, teamService.info(args[1]));
                return true;
            }
            default -> {
                sendHelp(sender);
                return true;
            }
        }
    }

    /**
     * Expects "response <accept|decline> <team> <token>". Fewer than four arguments or any other
     * action is reported as an invalid invite button.
     */
    private boolean handleInviteResponse(CommandSender sender, String[] args) {
        if (!(sender instanceof Player player)) {
            Text.send(sender, plugin.prefix(), "&cOnly players can respond to team invites.");
            return true;
        }
        // The team and token are forwarded as raw strings. Checking whether they still match a
        // pending invite is left to TeamService.
        if (args.length < 4) {
            Text.send(sender, plugin.prefix(), "&cThat invite button is no longer valid.");
            return true;
        }
        if ("accept".equalsIgnoreCase(args[1])) {
            sendResult(sender, teamService.acceptInvite(player, args[2], args[3]));
            return true;
        }
        if ("decline".equalsIgnoreCase(args[1])) {
            sendResult(sender, teamService.declineInvite(player, args[2], args[3]));
            return true;
        }
        Text.send(sender, plugin.prefix(), "&cThat invite button is no longer valid.");
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args) {
        // Suggestions for the first argument include "admin" only for senders holding the admin
        // permission. "response" is never suggested.
        if (args.length == 1) {
            List<String> values = new ArrayList<>(List.of("create", "delete", "invite", "leave", "list", "info"));
            if (sender.hasPermission("breadquests.team.admin")) {
                values.add("admin");
            }
            return filter(values, args[0]);
        }

        // Admin completions return nothing without the permission. Only "admin delete" completes a
        // third argument, offering every team id.
        if ("admin".equalsIgnoreCase(args[0])) {
            if (!sender.hasPermission("breadquests.team.admin")) {
                return Collections.emptyList();
            }
            if (args.length == 2) {
                return filter(List.of("create", "delete", "list"), args[1]);
            }
            if (args.length == 3 && "delete".equalsIgnoreCase(args[1])) {
                return filter(teamService.teamIds(), args[2]);
            }
            return Collections.emptyList();
        }

        // The remaining completions depend on the sender's own teams or on the online player list,
        // so non-players get no suggestions.
        if (!(sender instanceof Player player)) {
            return Collections.emptyList();
        }
        if (args.length == 2 && "invite".equalsIgnoreCase(args[0])) {
            return filter(onlinePlayerNames(), args[1]);
        }
        // The optional team for invite is limited to teams the player can manage, which is the
        // same set used for delete below.
        if (args.length == 3 && "invite".equalsIgnoreCase(args[0])) {
            return filter(teamService.manageableTeamIds(player), args[2]);
        }
        if (args.length == 2 && "delete".equalsIgnoreCase(args[0])) {
            return filter(teamService.manageableTeamIds(player), args[1]);
        }
        if (args.length == 2 && "leave".equalsIgnoreCase(args[0])) {
            return filter(teamService.playerTeamIds(player.getUniqueId()), args[1]);
        }
        if (args.length == 2 && "info".equalsIgnoreCase(args[0])) {
            return filter(teamService.teamIds(), args[1]);
        }
        return Collections.emptyList();
    }

    /**
     * The permission is checked here rather than in onCommand, so the admin branch is the only
     * /qteam path that requires it. args already lacks the "admin" token.
     */
    private boolean handleAdmin(CommandSender sender, String[] args) {
        if (!sender.hasPermission("breadquests.team.admin")) {
            Text.send(sender, plugin.prefix(), "&cYou do not have permission.");
            return true;
        }
        if (args.length == 0) {
            sendAdminHelp(sender);
            return true;
        }

        switch (args[0].toLowerCase(Locale.ROOT)) {
            case "create" -> {
                if (args.length < 2) {
                    Text.send(sender, plugin.prefix(), "&cUse /qteam admin create <Teamname>");
                    return true;
                }
                // A console creator passes a null UUID, while a player passes their own id.
                sendResult(sender, teamService.adminCreate(args[1], sender instanceof Player player ? player.getUniqueId() : null));
                return true;
            }
            case "delete" -> {
                if (args.length < 2) {
                    Text.send(sender, plugin.prefix(), "&cUse /qteam admin delete <Teamname>");
                    return true;
                }
                sendResult(sender, teamService.adminDelete(args[1]));
                return true;
            }
            case "list" -> {
                List<String> teams = teamService.teamListEntries();
                Text.send(sender, plugin.prefix(), teams.isEmpty() ? "&eNo teams have been created yet." : "&eTeams: &f" + String.join("&7, &f", teams));
                return true;
            }
            default -> {
                sendAdminHelp(sender);
                return true;
            }
        }
    }

    private void sendHelp(CommandSender sender) {
        Text.send(sender, plugin.prefix(), "&eTeam commands:");
        // Follow-up lines use an empty prefix, so only the header line carries the plugin prefix.
        Text.send(sender, "", "&7/qteam create <Teamname>");
        Text.send(sender, "", "&7/qteam delete <Teamname>");
        Text.send(sender, "", "&7/qteam invite <playername> [Teamname]");
        Text.send(sender, "", "&7/qteam leave [Teamname]");
        Text.send(sender, "", "&7/qteam info [Teamname]");
        Text.send(sender, "", "&7/qteam list");
    }

    private void sendAdminHelp(CommandSender sender) {
        Text.send(sender, plugin.prefix(), "&eTeam admin commands:");
        Text.send(sender, "", "&7/qteam admin create <Teamname>");
        Text.send(sender, "", "&7/qteam admin delete <Teamname>");
        Text.send(sender, "", "&7/qteam admin list");
    }

    private void sendResult(CommandSender sender, TeamService.Result result) {
        // Results flagged silent produce no chat output, leaving the message to whatever
        // TeamService already sent.
        if (!result.silent()) {
            Text.send(sender, plugin.prefix(), result.message());
        }
    }

    private List<String> onlinePlayerNames() {
        List<String> names = new ArrayList<>();
        for (Player player : Bukkit.getOnlinePlayers()) {
            names.add(player.getName());
        }
        return names;
    }

    /**
     * Matches by case-insensitive prefix and keeps the original casing and order. An empty prefix
     * returns every value, for example "in" keeps "invite" and "info" from the subcommand list.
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
}
