/*
 * Renders a per-player scoreboard objective from configured line templates and refreshes it on a
 * repeating server task. start loads settings and schedules updateAll, which drops offline players
 * from the shared maps and calls update for each online player. update gives the player a private
 * board if needed, builds lines through buildLines, and rewrites scores only when the lines differ
 * from those stored in previousLines. hide removes the objective and keeps it off on later ticks
 * until show is called.
 */
package org.solmerel.quests.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.solmerel.quests.BreadQuestsPlugin;
import org.solmerel.quests.model.PlayerQuest;
import org.solmerel.quests.model.QuestDefinition;
import org.solmerel.quests.util.Text;
import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.scoreboard.DisplaySlot;
import org.bukkit.scoreboard.Objective;
import org.bukkit.scoreboard.Scoreboard;

/** Per-player scoreboard showing the viewer's active quests. */
public class QuestScoreboardService {
    private static final String OBJECTIVE_NAME = "breadquests";
    /**
     * Captures the slot number of quest, progress, amount and xp placeholders; for example
     * "{xp_12}" yields 12.
     */
    private static final Pattern QUEST_PLACEHOLDER = Pattern.compile("\\{(?:quest|progress|amount|xp)_(\\d+)}");
    private final BreadQuestsPlugin plugin;
    private final QuestService questService;
    private final GuildService guildService;
    private final TeamService teamService;
    /**
     * Lines last written to each player's board; each line text is itself a score entry, so this
     * list is needed both to skip unchanged redraws and to reset stale entries.
     */
    private final Map<UUID, List<String>> previousLines = new HashMap<>();
    /**
     * Players who opted out; entries last until the player goes offline.
     */
    private final Set<UUID> hiddenPlayers = new HashSet<>();
    private BukkitTask task;
    private String title;
    private List<String> rawLines = List.of();
    private String commandEntryLine;
    private String npcEntryLine;
    private String noGuildLine;
    private DisplaySlot displaySlot;

    public QuestScoreboardService(BreadQuestsPlugin plugin, QuestService questService, GuildService guildService, TeamService teamService) {
        this.plugin = plugin; this.questService = questService; this.guildService = guildService; this.teamService = teamService;
    }

    public void start() {
        if (!plugin.getConfig().getBoolean("scoreboard.enabled", true)) return;
        reloadSettings();
        // Seconds are converted to ticks at 20 per second and clamped to at least 1, so a
        // configured 0 gives a 20-tick period.
        long seconds = Math.max(1, plugin.getConfig().getLong("scoreboard.update-seconds", 2));
        task = Bukkit.getScheduler().runTaskTimer(plugin, this::updateAll, 20L, seconds * 20L);
    }

    public void stop() {
        if (task != null) task.cancel();
        task = null;
    }

    /**
     * start rereads settings, which also resets and forgets every stored line, so a restart forces
     * a full redraw.
     */
    public void restart() {
        stop();
        start();
    }

    public boolean isGloballyEnabled() {
        return plugin.getConfig().getBoolean("scoreboard.enabled", true);
    }

    public void show(Player player) {
        hiddenPlayers.remove(player.getUniqueId());
        if (isGloballyEnabled()) {
            // title stays null if start returned early because the scoreboard was disabled when it
            // ran.
            if (title == null) reloadSettings();
            update(player);
        }
    }

    public void hide(Player player) {
        hiddenPlayers.add(player.getUniqueId());
        clear(player);
    }

    private void updateAll() {
        // Pruning offline players each tick keeps both collections from growing with every player
        // who ever joined.
        previousLines.keySet().removeIf(uuid -> Bukkit.getPlayer(uuid) == null);
        hiddenPlayers.removeIf(uuid -> Bukkit.getPlayer(uuid) == null);
        for (Player player : Bukkit.getOnlinePlayers()) update(player);
    }

    private void update(Player player) {
        if (hiddenPlayers.contains(player.getUniqueId())) {
            clear(player);
            return;
        }
        Scoreboard board = player.getScoreboard();
        // A player still on the shared main board gets a private one, so one player's quests never
        // appear on everyone's board.
        if (board == null || board == Bukkit.getScoreboardManager().getMainScoreboard()) {
            board = Bukkit.getScoreboardManager().getNewScoreboard();
            player.setScoreboard(board);
        }
        Objective objective = board.getObjective(OBJECTIVE_NAME);
        // The objective uses the "dummy" criterion, so only this code sets its scores.
        if (objective == null) objective = board.registerNewObjective(OBJECTIVE_NAME, "dummy", title);
        objective.setDisplayName(title);
        objective.setDisplaySlot(displaySlot);
        List<String> old = previousLines.getOrDefault(player.getUniqueId(), List.of());
        List<String> lines = buildLines(player);
        // Title and display slot are still reapplied above before this early return.
        if (lines.equals(old)) return;
        for (String line : old) board.resetScores(line);
        // Scores count down so the first template line sorts to the top; three lines get scores 3,
        // 2 and 1.
        int score = lines.size();
        for (String line : lines) objective.getScore(line).setScore(score--);
        previousLines.put(player.getUniqueId(), lines);
    }

    /**
     * Unregistering drops the objective with all its scores, and forgetting the stored lines makes
     * the next update after show draw every line.
     */
    private void clear(Player player) {
        previousLines.remove(player.getUniqueId());
        Scoreboard board = player.getScoreboard();
        if (board == null) return;
        Objective objective = board.getObjective(OBJECTIVE_NAME);
        if (objective != null) objective.unregister();
    }

    private List<String> buildLines(Player player) {
        List<PlayerQuest> quests = questService.activeQuests(player);
        List<String> lines = new ArrayList<>();
        for (String template : rawLines) {
            String line = template;
            // Support custom quest-slot tables such as {quest_4} without a hard-coded maximum.
            // Slots without an active quest render as "-" or "0" instead of leaking placeholders.
            int highestTemplateSlot = maxQuestPlaceholder(template);
            // Covers both the highest slot the template names and every active quest; with
            // {quest_4} and two active quests, slots 3 and 4 render as placeholders with no quest.
            for (int i = 1; i <= Math.max(highestTemplateSlot, quests.size()); i++) {
                PlayerQuest active = null;
                QuestDefinition definition = null;
                if (quests.size() >= i) {
                    active = quests.get(i - 1);
                    definition = questService.definition(active.getQuestId());
                }
                line = line
                        .replace("{quest_" + i + "}", definition == null ? "-" : definition.name())
                        .replace("{progress_" + i + "}", active == null ? "0" : Integer.toString(active.getProgress()))
                        .replace("{amount_" + i + "}", definition == null ? "0" : Integer.toString(definition.amount()))
                        .replace("{xp_" + i + "}", definition == null ? "0" : Integer.toString(definition.rewardXp()));
            }
            // Shared placeholders are replaced after the numbered slots.
            line = line
                    .replace("{quest_entry}", questEntryLine())
                    .replace("{guild}", guildLine())
                    .replace("{team}", teamService.playerTeamDisplayName(player.getUniqueId()))
                    .replace("{next_reset}", questService.nextResetText())
                    .replace("{player}", player.getName());
            // The running index gives each line a distinct suffix even when two lines render the
            // same text.
            lines.add(unique(Text.color(line), lines.size()));
        }
        return lines;
    }

    private int maxQuestPlaceholder(String template) {
        Matcher matcher = QUEST_PLACEHOLDER.matcher(template);
        int highest = 0;
        while (matcher.find()) {
            try {
                highest = Math.max(highest, Integer.parseInt(matcher.group(1)));
            } catch (NumberFormatException ignored) {
                // Digit runs too long for an int are ignored.
            }
        }
        return highest;
    }

    private String questEntryLine() {
        // With no guild location set, players are pointed to the command instead of the NPC.
        return guildService.guildLocation() == null ? commandEntryLine : npcEntryLine;
    }

    private String guildLine() {
        String guildId = guildService.defaultGuildId();
        return guildId == null ? noGuildLine : guildService.displayName(guildId);
    }

    private void reloadSettings() {
        title = Text.color(plugin.getConfig().getString("scoreboard.title", "&6&lBread Quests"));
        // An absent key yields an empty list, which draws an empty board.
        rawLines = plugin.getConfig().getStringList("scoreboard.lines");
        commandEntryLine = plugin.getConfig().getString("scoreboard.command-entry-line", "&7/quest");
        npcEntryLine = plugin.getConfig().getString("scoreboard.npc-entry-line", "&7Right-click Quest NPC");
        noGuildLine = plugin.getConfig().getString("scoreboard.no-guild", "No Guild");
        displaySlot = displaySlot(plugin.getConfig().getString("scoreboard.display-slot", "SIDEBAR"));
        // The previous lines are reset on each board before they are forgotten, so the next update
        // redraws each board without leaving them beside the new lines.
        previousLines.forEach((uuid, lines) -> {
            Player player = Bukkit.getPlayer(uuid);
            if (player != null && player.getScoreboard() != null) lines.forEach(player.getScoreboard()::resetScores);
        });
        previousLines.clear();
    }

    private DisplaySlot displaySlot(String value) {
        try {
            // Names match case-insensitively; unknown names fall back to the sidebar.
            return DisplaySlot.valueOf(value == null ? "SIDEBAR" : value.toUpperCase());
        } catch (IllegalArgumentException ignored) {
            return DisplaySlot.SIDEBAR;
        }
    }

    private String unique(String content, int index) {
        // A colour code chosen by line index, followed by a reset, makes duplicate text distinct;
        // the index wraps modulo the number of ChatColor values.
        String suffix = ChatColor.values()[index % ChatColor.values().length].toString() + ChatColor.RESET;
        // The whole entry is kept within 40 characters; a 4-character suffix leaves 36 for the
        // content, which is cut at that length.
        int maxContent = 40 - suffix.length();
        String clipped = content.length() > maxContent ? content.substring(0, maxContent) : content;
        return clipped + suffix;
    }
}
