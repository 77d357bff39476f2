/*
 * Keeps quest teams in memory, stores them in teams.yml in the plugin data folder, and runs the
 * player commands and admin actions on them, each returning a Result with a color-coded message.
 * reload rebuilds the team map and two lookup indexes from the file: player to team, and owner to
 * owned team ids. Each change to teams or membership updates those maps and then calls save, which
 * rewrites the whole "teams" section. Invites exist only in memory, keyed by target player and
 * team id, and carry a random token that is embedded in clickable Accept and Decline commands. As
 * a Bukkit listener the class also cancels damage between teammates when that is configured.
 */
package org.solmerel.quests.service;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;
import java.util.regex.Pattern;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.event.HoverEvent;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;

import org.solmerel.quests.BreadQuestsPlugin;
import org.solmerel.quests.util.Text;
import org.bukkit.Bukkit;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;

public class TeamService implements Listener {
    /**
     * Ids that survive normalizeId are 1 to 32 characters of lowercase letters, digits,
     * underscores and dashes; for example "Red Team" becomes "red_team".
     */
    private static final Pattern VALID_ID = Pattern.compile("[a-z0-9_-]{1,32}");
    private final BreadQuestsPlugin plugin;
    private final File teamsFile;
    /**
     * Keyed by normalized id; insertion order is kept, so teamIds and teamListEntries list teams
     * in file order and then creation order.
     */
    private final Map<String, TeamData> teams = new LinkedHashMap<>();
    /**
     * Each player maps to at most one team id; create, invite and accept consult this map to keep
     * a player in a single team.
     */
    private final Map<UUID, String> playerTeams = new HashMap<>();
    /**
     * One owner can hold several team ids, for example several admin teams created with the same
     * owner; manageableTeamIds reads this for non-admins.
     */
    private final Map<UUID, Set<String>> ownerTeams = new HashMap<>();
    /**
     * Target player, then team id, then invite; a second invite to the same player for the same
     * team replaces the first one and its token. Nothing here is saved, and reload empties it.
     */
    private final Map<UUID, Map<String, PendingInvite>> pendingInvites = new HashMap<>();
    private YamlConfiguration teamsConfig;

    public TeamService(BreadQuestsPlugin plugin) {
        this.plugin = plugin;
        this.teamsFile = new File(plugin.getDataFolder(), "teams.yml");
        reload();
    }

    /**
     * Discards all in-memory state, including pending invites, and rebuilds it from the file; the
     * team loop below only runs when a "teams" section exists.
     */
    public void reload() {
        this.teamsConfig = YamlConfiguration.loadConfiguration(teamsFile);
        teams.clear();
        playerTeams.clear();
        ownerTeams.clear();
        pendingInvites.clear();

        ConfigurationSection section = teamsConfig.getConfigurationSection("teams");
        if (section == null) return;
        for (String rawId : section.getKeys(false)) {
            ConfigurationSection teamSection = section.getConfigurationSection(rawId);
            if (teamSection == null) continue;
            // File keys go through the same normalization as command input, so a key that fails
            // the id pattern is skipped silently.
            String id = normalizeId(rawId);
            if (id == null) continue;
            String display = teamSection.getString("display-name", humanName(id));
            UUID owner = parseUuid(teamSection.getString("owner"));
            Set<UUID> members = new LinkedHashSet<>();
            for (String raw : teamSection.getStringList("members")) {
                UUID uuid = parseUuid(raw);
                if (uuid != null) members.add(uuid);
            }
            boolean includeOwnerAsMember = teamSection.contains("player-team")
                    ? teamSection.getBoolean("player-team", false)
                    : (owner != null && members.contains(owner));
            if (owner != null && includeOwnerAsMember) members.add(owner);
            TeamData data = new TeamData(id, display, owner, members, includeOwnerAsMember);
            teams.put(id, data);
            indexTeam(data);
        }
    }

    /**
     * The team entries are rebuilt purely from memory; clearing "teams" first ensures that deleted
     * teams disappear from the file.
     */
    public void save() {
        if (teamsConfig == null) teamsConfig = new YamlConfiguration();
        // If the folder cannot be created, nothing is written and the in-memory changes stay
        // unsaved until the next successful save.
        if (!plugin.getDataFolder().exists() && !plugin.getDataFolder().mkdirs()) {
            plugin.getLogger().warning("Could not create plugin data folder for teams.yml.");
            return;
        }
        teamsConfig.set("teams", null);
        for (TeamData data : teams.values()) {
            String path = "teams." + data.id;
            teamsConfig.set(path + ".display-name", data.displayName);
            // Setting null removes the key, so an ownerless team reloads with a null owner.
            teamsConfig.set(path + ".owner", data.owner == null ? null : data.owner.toString());
            teamsConfig.set(path + ".player-team", data.ownerIsMember);
            List<String> memberIds = new ArrayList<>();
            for (UUID uuid : data.members) memberIds.add(uuid.toString());
            teamsConfig.set(path + ".members", memberIds);
        }
        try {
            teamsConfig.save(teamsFile);
        } catch (IOException e) {
            // Write failures are only logged, so callers still report success to the player.
            plugin.getLogger().log(Level.WARNING, "Could not save team data.", e);
        }
    }

    /**
     * Checks run in a fixed order: already in a team, invalid name, then duplicate id. The creator
     * becomes owner and sole member with ownerIsMember true, so indexTeam records them in
     * playerTeams. Input "Red_Team" yields id "red_team" and display name "Red Team".
     */
    public Result createPlayerTeam(Player player, String teamName) {
        if (playerTeamId(player.getUniqueId()) != null) {
            return Result.fail("&cYou already have a team. Leave or delete it first.");
        }
        String id = normalizeId(teamName);
        if (id == null) return Result.fail("&cTeam names can only use letters, numbers, underscores, and dashes.");
        if (teams.containsKey(id)) return Result.fail("&cThat team already exists.");

        Set<UUID> members = new LinkedHashSet<>();
        members.add(player.getUniqueId());
        TeamData data = new TeamData(id, cleanDisplayName(teamName), player.getUniqueId(), members, true);
        teams.put(id, data);
        indexTeam(data);
        save();
        return Result.ok("&aCreated team &f" + displayName(id) + "&a.");
    }

    public Result removePlayerTeam(Player player, String teamName) {
        String id = normalizeId(teamName);
        TeamData data = id == null ? null : teams.get(id);
        if (data == null) return Result.fail("&cTeam not found.");
        if (!canManage(player, data)) return Result.fail("&cOnly the team owner or an admin can delete this team.");

        deleteTeam(id);
        return Result.ok("&aDeleted team &f" + data.displayName + "&a.");
    }

    /**
     * Unlike player teams, this starts with no members and ownerIsMember false, so the owner
     * (possibly null) is indexed only in ownerTeams and stays free to join some other team.
     */
    public Result adminCreate(String teamName, UUID owner) {
        String id = normalizeId(teamName);
        if (id == null) return Result.fail("&cTeam names can only use letters, numbers, underscores, and dashes.");
        if (teams.containsKey(id)) return Result.fail("&cThat team already exists.");

        TeamData data = new TeamData(id, cleanDisplayName(teamName), owner, new LinkedHashSet<>(), false);
        teams.put(id, data);
        indexTeam(data);
        save();
        return Result.ok("&aCreated admin team &f" + displayName(id) + "&a.");
    }

    public Result adminDelete(String teamName) {
        String id = normalizeId(teamName);
        TeamData data = id == null ? null : teams.get(id);
        if (data == null) return Result.fail("&cTeam not found.");
        deleteTeam(id);
        return Result.ok("&aDeleted team &f" + data.displayName + "&a.");
    }

    /**
     * With no team name, defaultManageTeamId picks the team. The check at 157 only covers that
     * blank case; a given name that fails normalization falls through to "Team not found".
     */
    public Result invite(Player inviter, Player target, String maybeTeamName) {
        String id = maybeTeamName == null || maybeTeamName.isBlank()
                ? defaultManageTeamId(inviter)
                : normalizeId(maybeTeamName);
        if (id == null && (maybeTeamName == null || maybeTeamName.isBlank())) {
            return Result.fail("&cUse /qteam invite <playername> <Teamname> when you manage more than one team.");
        }

        TeamData data = id == null ? null : teams.get(id);
        if (data == null) return Result.fail("&cTeam not found. Use /qteam create <Teamname> first.");
        if (!canManage(inviter, data)) return Result.fail("&cOnly the team owner or an admin can invite players to that team.");
        if (target.getUniqueId().equals(inviter.getUniqueId())) return Result.fail("&cYou cannot invite yourself.");
        if (playerTeamId(target.getUniqueId()) != null) return Result.fail("&cThat player is already in a team.");

        // The token is a random UUID with its dashes removed (32 hex characters); the team owner
        // is copied in so notifyOwner can reach them later.
        PendingInvite invite = new PendingInvite(data.id, inviter.getUniqueId(), data.owner, UUID.randomUUID().toString().replace("-", ""));
        // No check for an existing invite; re-inviting overwrites it, and buttons from the older
        // message stop matching.
        pendingInvites.computeIfAbsent(target.getUniqueId(), key -> new HashMap<>()).put(data.id, invite);
        sendInviteMessage(inviter, target, data, invite);
        return Result.ok("&aSent a team invite to &f" + target.getName() + "&a.");
    }

    /**
     * The invite is removed before validation. A wrong token puts it back, so a stale button fails
     * while the current invite stays usable. A missing team, or a player who is already in a team,
     * consumes the invite without restoring it.
     */
    public Result acceptInvite(Player player, String teamName, String token) {
        String id = normalizeId(teamName);
        PendingInvite invite = removeInvite(player.getUniqueId(), id);
        if (invite == null) return Result.fail("&cYou do not have a pending invite for that team.");
        if (!invite.matchesToken(token)) {
            // Wrong token: keep the invite pending
            pendingInvites.computeIfAbsent(player.getUniqueId(), key -> new HashMap<>()).put(invite.teamId, invite);
            return Result.fail("&cThat invite button is no longer valid.");
        }

        TeamData data = teams.get(invite.teamId);
        if (data == null) return Result.fail("&cThat team no longer exists.");
        if (playerTeamId(player.getUniqueId()) != null) return Result.fail("&cYou are already in a team.");

        // Membership is updated directly rather than through indexTeam, because only this one
        // player's index entry changes.
        data.members.add(player.getUniqueId());
        playerTeams.put(player.getUniqueId(), data.id);
        save();
        Text.send(player, plugin.prefix(), "&aYou joined team &f" + data.displayName + "&a.");
        notifyOwner(invite, "&a" + player.getName() + " accepted the invite to &f" + data.displayName + "&a.");
        // Silent because both the joining player and the owner have already been messaged here.
        return Result.silentResult();
    }

    public Result declineInvite(Player player, String teamName, String token) {
        String id = normalizeId(teamName);
        PendingInvite invite = removeInvite(player.getUniqueId(), id);
        if (invite == null) return Result.fail("&cYou do not have a pending invite for that team.");
        if (!invite.matchesToken(token)) {
            // Wrong token: keep the invite pending
            pendingInvites.computeIfAbsent(player.getUniqueId(), key -> new HashMap<>()).put(invite.teamId, invite);
            return Result.fail("&cThat invite button is no longer valid.");
        }

        TeamData data = teams.get(invite.teamId);
        // If the team is gone, the raw id stored in the invite is shown instead of a display name.
        String display = data == null ? invite.teamId : data.displayName;
        Text.send(player, plugin.prefix(), "&eYou declined the invite to &f" + display + "&e.");
        notifyOwner(invite, "&e" + player.getName() + " declined the invite to &f" + display + "&e.");
        return Result.silentResult();
    }

    /**
     * Without a name this uses the player's current team. Owners are refused even when they are
     * members, so a player team always keeps its owner until deletion.
     */
    public Result leaveTeam(Player player, String maybeTeamName) {
        String id = maybeTeamName == null || maybeTeamName.isBlank() ? playerTeamId(player.getUniqueId()) : normalizeId(maybeTeamName);
        TeamData data = id == null ? null : teams.get(id);
        if (data == null || !data.members.contains(player.getUniqueId())) return Result.fail("&cYou are not in that team.");
        if (player.getUniqueId().equals(data.owner)) return Result.fail("&cTeam owners must use /qteam delete " + data.id + " to delete their team.");

        data.members.remove(player.getUniqueId());
        playerTeams.remove(player.getUniqueId());
        save();
        return Result.ok("&aYou left team &f" + data.displayName + "&a.");
    }

    public Result info(String teamName) {
        String id = normalizeId(teamName);
        TeamData data = id == null ? null : teams.get(id);
        if (data == null) return Result.fail("&cTeam not found.");
        return Result.ok(teamSummary(data));
    }

    public List<String> teamIds() {
        return new ArrayList<>(teams.keySet());
    }

    public List<String> teamListEntries() {
        List<String> out = new ArrayList<>();
        for (TeamData data : teams.values()) {
            // Produces entries like "Red Team &8(red_team, 1 member)", pluralizing for zero or two
            // or more members.
            out.add(data.displayName + " &8(" + data.id + ", " + data.members.size() + " member" + (data.members.size() == 1 ? "" : "s") + ")");
        }
        return out;
    }

    public List<String> manageableTeamIds(Player player) {
        // Admins get every team id; other players get only the teams they own, as a fresh list.
        if (player.hasPermission("breadquests.team.admin")) return teamIds();
        List<String> out = new ArrayList<>();
        Set<String> owned = ownerTeamIds(player.getUniqueId());
        if (owned != null) out.addAll(owned);
        return out;
    }

    public List<String> playerTeamIds(UUID playerId) {
        String team = playerTeamId(playerId);
        // Holds zero or one id, since a player maps to at most one team.
        return team == null ? List.of() : List.of(team);
    }

    public String displayName(String teamId) {
        String id = normalizeId(teamId);
        TeamData data = id == null ? null : teams.get(id);
        return data == null ? "Team" : data.displayName;
    }

    public String playerTeamDisplayName(UUID playerId) {
        String id = playerTeamId(playerId);
        return id == null ? plugin.getConfig().getString("scoreboard.no-team", "No Team") : displayName(id);
    }

    public boolean areTeammates(UUID a, UUID b) {
        // The same UUID on both sides returns false, so self-inflicted damage is never cancelled
        // as friendly fire.
        if (a.equals(b)) return false;
        String ta = playerTeamId(a);
        return ta != null && ta.equals(playerTeamId(b));
    }

    /**
     * ignoreCancelled skips events that are already cancelled. Friendly-fire protection is on
     * unless the config sets it to false.
     */
    @EventHandler(ignoreCancelled = true)
    public void onFriendlyFire(EntityDamageByEntityEvent event) {
        if (!teamBoolean("disable-friendly-fire", true)) return;
        // Projectile damage is attributed to the player who shot it, so arrows between teammates
        // are blocked too.
        Player damager = playerFrom(event.getDamager());
        Player victim = event.getEntity() instanceof Player player ? player : null;
        if (damager == null || victim == null) return;
        if (areTeammates(damager.getUniqueId(), victim.getUniqueId())) event.setCancelled(true);
    }

    /**
     * A null teamId comes from a name that failed normalization and finds nothing. Emptied inner
     * maps are dropped so pendingInvites holds no empty entries.
     */
    private PendingInvite removeInvite(UUID playerId, String teamId) {
        Map<String, PendingInvite> map = pendingInvites.get(playerId);
        if (map == null || teamId == null) return null;
        PendingInvite invite = map.remove(teamId);
        if (map.isEmpty()) pendingInvites.remove(playerId);
        return invite;
    }

    /**
     * Besides unindexing, this withdraws every pending invite to the team for all players, so old
     * buttons report no pending invite.
     */
    private void deleteTeam(String id) {
        TeamData data = teams.remove(id);
        if (data != null) unindexTeam(data);
        for (Map<String, PendingInvite> map : pendingInvites.values()) map.remove(id);
        pendingInvites.entrySet().removeIf(entry -> entry.getValue().isEmpty());
        save();
    }

    private boolean canManage(Player player, TeamData data) {
        // Admin permission overrides ownership for delete, invite and defaultManageTeamId.
        return player.hasPermission("breadquests.team.admin") || player.getUniqueId().equals(data.owner);
    }

    private String teamSummary(TeamData data) {
        String owner = data.owner == null ? "None" : playerName(data.owner);
        List<String> members = new ArrayList<>();
        for (UUID uuid : data.members) members.add(playerName(uuid));
        return "&eTeam: &f" + data.displayName + " &8(" + data.id + ") &7Owner: &f" + owner + " &7Members: &f"
                + (members.isEmpty() ? "None" : String.join(", ", members));
    }

    private String playerName(UUID uuid) {
        Player online = Bukkit.getPlayer(uuid);
        if (online != null) return online.getName();
        String name = Bukkit.getOfflinePlayer(uuid).getName();
        // For players the server has never seen, this falls back to the first eight characters of
        // the UUID.
        return name == null ? uuid.toString().substring(0, 8) : name;
    }

    private void sendInviteMessage(Player inviter, Player target, TeamData data, PendingInvite invite) {
        Text.send(target, plugin.prefix(), "&e" + inviter.getName() + " invited you to team &f" + data.displayName + "&e.");
        Text.send(target, plugin.prefix(), "&7Click &aAccept &7to join or &cDecline &7to refuse. You can only be in one team.");
        Component accept = Component.text("[Accept]", NamedTextColor.GREEN)
                .decorate(TextDecoration.BOLD)
                .clickEvent(ClickEvent.runCommand("/qteam response accept " + data.id + " " + invite.token))
                .hoverEvent(HoverEvent.showText(Component.text("Join " + data.displayName, NamedTextColor.GREEN)));
        Component decline = Component.text("[Decline]", NamedTextColor.RED)
                .decorate(TextDecoration.BOLD)
                .clickEvent(ClickEvent.runCommand("/qteam response decline " + data.id + " " + invite.token))
                .hoverEvent(HoverEvent.showText(Component.text("Decline " + data.displayName, NamedTextColor.RED)));
        target.sendMessage(accept.append(Component.text("  ")).append(decline));
    }

    /**
     * Teams with a null owner notify the inviter instead. If the owner is offline and someone else
     * sent the invite, the inviter gets the message; otherwise it is dropped.
     */
    private void notifyOwner(PendingInvite invite, String message) {
        Player owner = Bukkit.getPlayer(invite.ownerId == null ? invite.inviterId : invite.ownerId);
        if (owner != null) {
            Text.send(owner, plugin.prefix(), message);
            return;
        }
        // Owner offline: fall back to the inviter if it was someone else
        if (invite.ownerId != null && !invite.ownerId.equals(invite.inviterId)) {
            Player inviter = Bukkit.getPlayer(invite.inviterId);
            if (inviter != null) Text.send(inviter, plugin.prefix(), message);
        }
    }

    private String playerTeamId(UUID uuid) {
        return playerTeams.get(uuid);
    }

    private Set<String> ownerTeamIds(UUID uuid) {
        return ownerTeams.get(uuid);
    }

    /**
     * Prefers the team the player is in, if they may manage it. Otherwise it returns the single
     * manageable team, or null when there are none or several; for admins that means null unless
     * exactly one team exists.
     */
    private String defaultManageTeamId(Player player) {
        String current = playerTeamId(player.getUniqueId());
        if (current != null && teams.containsKey(current) && canManage(player, teams.get(current))) return current;
        List<String> manageable = manageableTeamIds(player);
        return manageable.size() == 1 ? manageable.getFirst() : null;
    }

    /**
     * Only members enter playerTeams; an owner who is not a member is indexed solely under
     * ownerTeams.
     */
    private void indexTeam(TeamData data) {
        for (UUID uuid : data.members) playerTeams.put(uuid, data.id);
        if (data.owner != null) ownerTeams.computeIfAbsent(data.owner, key -> new LinkedHashSet<>()).add(data.id);
    }

    private void unindexTeam(TeamData data) {
        // The two-argument remove deletes an entry only while it still points at this team,
        // leaving any other team mapping intact.
        for (UUID uuid : data.members) playerTeams.remove(uuid, data.id);
        if (data.owner != null) {
            Set<String> owned = ownerTeams.get(data.owner);
            if (owned != null) {
                owned.remove(data.id);
                if (owned.isEmpty()) ownerTeams.remove(data.owner);
            }
        }
    }

    private String normalizeId(String raw) {
        if (raw == null || raw.isBlank()) return null;
        // For example "  My Team " becomes "my_team"; "Team!" or anything longer than 32
        // characters returns null.
        String normalized = raw.trim().toLowerCase(Locale.ROOT).replace(' ', '_');
        return VALID_ID.matcher(normalized).matches() ? normalized : null;
    }

    /**
     * Names that already contain spaces are kept as typed; otherwise underscores become spaces, so
     * "red_team" displays as "red team" while dashes are kept.
     */
    private String cleanDisplayName(String raw) {
        if (raw == null || raw.isBlank()) return "Team";
        String display = raw.trim();
        if (display.contains(" ")) return display;
        return display.replace('_', ' ');
    }

    /**
     * Used for file entries without a display-name: "red-team_2" becomes "Red Team 2". Only first
     * letters are uppercased, and empty pieces from doubled separators are skipped.
     */
    private String humanName(String id) {
        String[] parts = id.replace('-', '_').split("_");
        StringBuilder builder = new StringBuilder();
        for (String part : parts) {
            if (part.isBlank()) continue;
            if (!builder.isEmpty()) builder.append(' ');
            builder.append(Character.toUpperCase(part.charAt(0)));
            if (part.length() > 1) builder.append(part.substring(1));
        }
        return builder.isEmpty() ? "Team" : builder.toString();
    }

    private UUID parseUuid(String raw) {
        if (raw == null || raw.isBlank()) return null;
        // Malformed strings give null, so bad owner or member entries in the file are ignored
        // rather than failing the load.
        try { return UUID.fromString(raw); } catch (IllegalArgumentException ignored) { return null; }
    }

    private Player playerFrom(Entity entity) {
        if (entity instanceof Player player) return player;
        if (entity instanceof Projectile projectile && projectile.getShooter() instanceof Player player) return player;
        return null;
    }

    /**
     * The "qteam." key wins whenever it is present, even if set to false; otherwise "qteams." is
     * read, then the fallback.
     */
    private boolean teamBoolean(String key, boolean fallback) {
        String path = "qteam." + key;
        if (plugin.getConfig().contains(path)) return plugin.getConfig().getBoolean(path, fallback);
        return plugin.getConfig().getBoolean("qteams." + key, fallback);
    }

    /**
     * A silent result is a success with an empty message, meaning the method has already messaged
     * the players involved.
     */
    public record Result(boolean success, boolean silent, String message) {
        public static Result ok(String message) { return new Result(true, false, message); }
        public static Result fail(String message) { return new Result(false, false, message); }
        public static Result silentResult() { return new Result(true, true, ""); }
    }

    /**
     * Id, display name and owner never change after construction, but the members set is shared
     * and changed in place by acceptInvite and leaveTeam. ownerIsMember is saved as player-team.
     */
    private static final class TeamData {
        private final String id;
        private final String displayName;
        private final UUID owner;
        private final Set<UUID> members;
        private final boolean ownerIsMember;

        private TeamData(String id, String displayName, UUID owner, Set<UUID> members, boolean ownerIsMember) {
            this.id = id;
            this.displayName = displayName;
            this.owner = owner;
            this.members = members;
            this.ownerIsMember = ownerIsMember;
        }
    }

    private record PendingInvite(String teamId, UUID inviterId, UUID ownerId, String token) {
        /**
         * An invite with a null token never matches any input, including null.
         */
        private boolean matchesToken(String other) {
            return token != null && token.equals(other);
        }
    }
}
