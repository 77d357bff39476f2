/*
 * Holds the quest catalog read from the plugin config, each player's daily quest progress, and the
 * saving of that progress to data.yml. Admin edits write the config, save it and rebuild the
 * catalog. A reload rebuilds the catalog, rereads data.yml and drops cached player state. Player
 * state is loaded lazily per UUID and gets a fresh random set of quests once the date in the reset
 * zone changes. addProgress advances that state, and completed quests pay out through
 * RewardService. Changes are written at once or marked dirty and flushed by a repeating scheduler
 * task.
 */
package org.solmerel.quests.service;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;
import java.util.regex.Pattern;

import org.solmerel.quests.BreadQuestsPlugin;
import org.solmerel.quests.model.PlayerQuest;
import org.solmerel.quests.model.PlayerQuestState;
import org.solmerel.quests.model.QuestDefinition;
import org.solmerel.quests.model.QuestType;
import org.solmerel.quests.util.Text;
import org.bukkit.Bukkit;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitTask;

public class QuestService {

    /**
     * Checked after lowercasing and turning spaces into underscores, so "Zombie Hunt" passes as
     * "zombie_hunt" while "hunt!" or a 65-character id fails.
     */
    private static final Pattern VALID_ID = Pattern.compile("[a-z0-9_-]{1,64}");

    private final BreadQuestsPlugin plugin;
    private final RewardService rewardService;
    private final Random random = new Random();

    /**
     * Keyed by normalized id and kept in config order; it holds only quests that survived the
     * enabled, type, blocked-target and End filters in loadDefinitions.
     */
    private final Map<String, QuestDefinition> definitions = new LinkedHashMap<>();
    /**
     * Cache of loaded player state, filled on first access and emptied by reload.
     */
    private final Map<UUID, PlayerQuestState> states = new HashMap<>();
    /**
     * UUIDs whose state changed in memory but is not yet copied into dataConfig; the autosave task
     * drains it.
     */
    private final Set<UUID> dirtyStates = new HashSet<>();

    private final File dataFile;
    private BukkitTask autosaveTask;
    /**
     * In-memory copy of data.yml; writeState edits it, and nothing reaches disk until one of the
     * save calls runs.
     */
    private YamlConfiguration dataConfig;

    public QuestService(BreadQuestsPlugin plugin, RewardService rewardService) {
        this.plugin = plugin;
        this.rewardService = rewardService;
        this.dataFile = new File(plugin.getDataFolder(), "data.yml");
        reload();
    }

    public void reload() {
        // Definitions load first so that loadState, which drops saved quests whose ids are no
        // longer defined, checks against the new catalog.
        loadDefinitions();
        this.dataConfig = YamlConfiguration.loadConfiguration(dataFile);
        // Reloaded player data should replace any in-memory progress, including offline players.
        states.clear();
        dirtyStates.clear();
        restartAutosave();
    }

    public Map<String, QuestDefinition> definitions() {
        return Collections.unmodifiableMap(definitions);
    }

    public FileConfiguration pluginConfig() {
        return plugin.getConfig();
    }

    public QuestDefinition definition(String id) {
        return definitions.get(id);
    }

    /**
     * Tries the key as a normalized id first, then falls back to matching display names normalized
     * the same way, so "Zombie Hunt" finds a quest named "Zombie Hunt" even if its id is "zh1".
     */
    public QuestDefinition findDefinition(String key) {
        if (key == null) return null;
        String needle = normalizeId(key);
        QuestDefinition direct = definitions.get(needle);
        if (direct != null) return direct;

        for (QuestDefinition def : definitions.values()) {
            if (normalizeId(def.name()).equals(needle)) {
                return def;
            }
        }
        return null;
    }

    public Result createQuest(String id, QuestType type, String target, int amount, int xp,
                              String displayName, String description) {
        // Validation comes before anything touches the config, so a rejected id writes nothing.
        String questId = normalizeQuestId(id);
        if (questId == null) {
            return Result.fail("&cQuest ids can only use letters, numbers, underscores, and dashes.");
        }
        // questConfigId scans raw config keys, so a disabled or filtered quest with the same id
        // still counts as a duplicate.
        if (questConfigId(questId) != null) {
            return Result.fail("&cA quest named &f" + questId + " &calready exists.");
        }
        if (type == null) {
            return Result.fail("&cInvalid quest type.");
        }

        String normalizedTarget = target == null || target.isBlank()
                ? "ANY"
                : target.trim().toUpperCase(Locale.ROOT);
        String path = "quests." + questId;
        plugin.getConfig().set(path + ".name", displayName == null || displayName.isBlank()
                ? humanName(questId)
                : displayName.trim());
        plugin.getConfig().set(path + ".type", type.name());
        plugin.getConfig().set(path + ".target", normalizedTarget);
        // Amount is clamped to at least 1 and XP to at least 0; the same clamped values feed the
        // default description and the reply message.
        plugin.getConfig().set(path + ".amount", Math.max(1, amount));
        plugin.getConfig().set(path + ".description", description == null || description.isBlank()
                ? defaultDescription(type, normalizedTarget, Math.max(1, amount))
                : description.trim());
        plugin.getConfig().set(path + ".reward-xp", Math.max(0, xp));
        plugin.getConfig().set(path + ".enabled", true);
        plugin.saveConfig();

        // Rebuilding the catalog makes the new quest available to later daily rolls; players who
        // already rolled today keep their current set.
        loadDefinitions();
        return Result.ok("&aCreated quest &f" + questId + " &aworth &e" + Math.max(0, xp) + " XP&a.");
    }

    public Result setQuestXp(String questKey, int xp) {
        // Uses the raw config key so the write reaches the existing section even if its key
        // differs in case or spacing from the normalized id.
        String questId = questConfigId(questKey);
        if (questId == null) return Result.fail("&cQuest not found.");

        int safeXp = Math.max(0, xp);
        plugin.getConfig().set("quests." + questId + ".reward-xp", safeXp);
        plugin.saveConfig();
        loadDefinitions();
        return Result.ok("&aSet &f" + questId + " &ato &e" + safeXp + " XP&a.");
    }

    public Result setQuestEnabled(String questKey, boolean enabled) {
        String questId = questConfigId(questKey);
        if (questId == null) return Result.fail("&cQuest not found.");

        plugin.getConfig().set("quests." + questId + ".enabled", enabled);
        plugin.saveConfig();
        loadDefinitions();
        return Result.ok((enabled ? "&aEnabled" : "&cDisabled") + " quest &f" + questId + "&r.");
    }

    public Result deleteQuest(String questKey) {
        String questId = questConfigId(questKey);
        if (questId == null) return Result.fail("&cQuest not found.");

        // Setting the section to null removes the whole quest; saved player progress for it is
        // skipped the next time state loads.
        plugin.getConfig().set("quests." + questId, null);
        plugin.saveConfig();
        loadDefinitions();
        return Result.ok("&aDeleted quest &f" + questId + "&a.");
    }

    public List<String> questTypeNames() {
        // The four item-based types are hidden from this list unless item quests are switched on
        // in settings.
        boolean itemQuestsEnabled = plugin.getConfig().getBoolean("settings.enable-item-quests", false);
        List<String> names = new ArrayList<>();
        for (QuestType type : QuestType.values()) {
            if (!itemQuestsEnabled && (type == QuestType.CRAFT_ITEM
                    || type == QuestType.COLLECT_ITEM
                    || type == QuestType.ENCHANT_ITEM
                    || type == QuestType.CONSUME_ITEM)) {
                continue;
            }
            names.add(type.name());
        }
        return names;
    }

    public PlayerQuestState state(Player player) {
        return state(player.getUniqueId());
    }

    public PlayerQuestState state(UUID uuid) {
        // Loads from dataConfig only on first access; later calls return the same cached object,
        // so changes made to it are live until saved.
        return states.computeIfAbsent(uuid, this::loadState);
    }

    public List<PlayerQuest> activeQuests(Player player) {
        PlayerQuestState state = ensureDailyQuests(player);
        return Collections.unmodifiableList(state.getQuests());
    }

    public PlayerQuestState ensureDailyQuests(Player player) {
        PlayerQuestState state = state(player);
        String today = currentDate();
        // The set is kept only when it was rolled today and is non-empty; a cleared list or a date
        // change forces a new roll.
        if (today.equals(state.getDailyDate()) && !state.getQuests().isEmpty()) {
            return state;
        }

        state.setDailyDate(today);
        state.getQuests().clear();
        List<QuestDefinition> daily = randomDefinitions();
        // With no definitions the date is set but nothing is saved or announced, and because the
        // list stays empty the next call tries to roll again.
        if (daily.isEmpty()) {
            return state;
        }
        for (QuestDefinition def : daily) {
            state.getQuests().add(new PlayerQuest(def.id(), 0, false));
        }
        saveState(player.getUniqueId(), state);
        Text.send(player, plugin.prefix(), plugin.getConfig().getString("messages.daily-assigned",
                "&eYour daily quests are ready."));
        return state;
    }

    public void resetDaily(Player player) {
        PlayerQuestState state = state(player);
        // Clearing the date makes the early return in ensureDailyQuests fail, so a new random set
        // is rolled and saved at once.
        state.setDailyDate(null);
        state.getQuests().clear();
        ensureDailyQuests(player);
    }

    public void addProgress(Player player, QuestType type, String target, int amount) {
        // An empty catalog returns before ensureDailyQuests, so no daily roll is triggered by
        // progress events.
        if (amount <= 0 || definitions.isEmpty()) return;

        PlayerQuestState state = ensureDailyQuests(player);
        boolean changed = false;
        for (PlayerQuest pq : state.getQuests()) {
            QuestDefinition def = definitions.get(pq.getQuestId());
            // Already-finished quests are skipped, so progress past the goal is never counted
            // twice and the completion message fires only once.
            if (def == null || pq.isComplete(def) || !def.matches(type, target)) continue;

            pq.addProgress(amount, def.amount());
            changed = true;
            if (pq.isComplete(def)) {
                Text.send(player, plugin.prefix(), plugin.getConfig().getString("messages.quest-complete",
                        "&aQuest complete: &f{quest}&a!").replace("{quest}", def.name()));
                if (plugin.getConfig().getBoolean("rewards.auto-claim-on-complete", true)) {
                    // claim saves the state itself; the save or dirty mark below still runs for
                    // the overall change.
                    claim(player, pq);
                }
            }
        }
        if (changed) {
            // When per-change saving is off, progress waits in memory for the autosave task or
            // saveAll.
            if (plugin.getConfig().getBoolean("settings.progress-save-every-change", true)) {
                saveState(player.getUniqueId(), state);
            } else {
                markDirty(player.getUniqueId());
            }
        }
    }

    public boolean claim(Player player, PlayerQuest pq) {
        QuestDefinition def = definitions.get(pq.getQuestId());
        // Returns false for an unknown quest, unfinished progress or an earlier claim, so calling
        // it twice rewards once.
        if (def == null || !pq.isComplete(def) || pq.isClaimed()) return false;

        // Marked claimed before the reward is given and the state saved, so the flag is written
        // together with the payout.
        pq.setClaimed(true);
        rewardService.giveReward(player, def);
        saveState(player.getUniqueId(), state(player));
        return true;
    }

    public void setGuildMember(Player player, boolean guildMember) {
        PlayerQuestState state = state(player);
        state.setGuildMember(guildMember);
        saveState(player.getUniqueId(), state);
    }

    public boolean isGuildMember(Player player) {
        return state(player).isGuildMember();
    }

    public void saveAll() {
        // Writes every cached state, not just dirty ones, then saves the file once.
        for (Map.Entry<UUID, PlayerQuestState> entry : states.entrySet()) {
            writeState(entry.getKey(), entry.getValue());
        }
        dirtyStates.clear();
        try {
            dataConfig.save(dataFile);
        } catch (IOException e) {
            plugin.getLogger().log(Level.WARNING, "Could not save quest data.", e);
        }
    }

    public void stopAutosave() {
        if (autosaveTask != null) {
            autosaveTask.cancel();
            autosaveTask = null;
        }
    }

    /**
     * Quests are dropped by disabled flag, blocked target, or End content unless End quests are
     * enabled; a bad type makes valueOf throw and the quest is logged and skipped.
     */
    private void loadDefinitions() {
        definitions.clear();
        Set<String> blocked = new HashSet<>();
        for (String target : plugin.getConfig().getStringList("settings.blocked-quest-targets")) {
            blocked.add(target.toUpperCase(Locale.ROOT));
        }

        ConfigurationSection root = plugin.getConfig().getConfigurationSection("quests");
        if (root == null) return;

        for (String key : root.getKeys(false)) {
            ConfigurationSection qs = root.getConfigurationSection(key);
            if (qs == null || !qs.getBoolean("enabled", true)) continue;

            try {
                QuestType type = QuestType.valueOf(qs.getString("type", "").toUpperCase(Locale.ROOT));
                String target = qs.getString("target", "ANY").toUpperCase(Locale.ROOT);
                if (blocked.contains(target)) continue;

                if (!plugin.getConfig().getBoolean("settings.end-quests-enabled", false)
                        && isEndQuest(key, qs, target)) continue;

                String id = normalizeId(key);
                int amount = Math.max(1, qs.getInt("amount", 1));
                QuestDefinition def = new QuestDefinition(
                        id,
                        qs.getString("name", key),
                        type,
                        target,
                        amount,
                        qs.getString("description", ""),
                        Math.max(0, qs.getInt("reward-xp", defaultRewardXp(type, amount)))
                );
                definitions.put(id, def);
            } catch (IllegalArgumentException ex) {
                plugin.getLogger().warning("Skipping invalid quest '" + key + "': " + ex.getMessage());
            }
        }
    }

    /**
     * Shuffles a copy and takes the front; with 5 definitions and a count of 3 the first three
     * shuffled ones are returned, and with 2 definitions only 2.
     */
    private List<QuestDefinition> randomDefinitions() {
        List<QuestDefinition> pool = new ArrayList<>(definitions.values());
        Collections.shuffle(pool, random);
        int count = Math.min(plugin.getConfig().getInt("settings.daily-quest-count", 3), pool.size());
        return pool.subList(0, count);
    }

    private PlayerQuestState loadState(UUID uuid) {
        PlayerQuestState state = new PlayerQuestState();
        String base = "players." + uuid;
        state.setDailyDate(dataConfig.getString(base + ".daily-date"));
        state.setGuildMember(dataConfig.getBoolean(base + ".guild-member", false));
        // Without persistence only the date and guild flag come back, and writeState never keeps
        // the date in that mode, so players roll a fresh set after each reload.
        if (!plugin.getConfig().getBoolean("settings.persist-daily-quests", false)) {
            return state;
        }

        ConfigurationSection quests = dataConfig.getConfigurationSection(base + ".quests");
        if (quests != null) {
            for (String key : quests.getKeys(false)) {
                String questId = normalizeId(key);
                // Saved progress for quests that were deleted, disabled or filtered out is dropped
                // here.
                if (!definitions.containsKey(questId)) continue;

                PlayerQuest pq = new PlayerQuest(questId,
                        quests.getInt(key + ".progress", 0),
                        quests.getBoolean(key + ".claimed", false));
                state.getQuests().add(pq);
            }
        }
        return state;
    }

    private void saveState(UUID uuid, PlayerQuestState state) {
        writeState(uuid, state);
        // Clearing the dirty flag here stops the autosave task from writing the same UUID again.
        dirtyStates.remove(uuid);
        try {
            dataConfig.save(dataFile);
        } catch (IOException e) {
            plugin.getLogger().log(Level.WARNING, "Could not save quest data.", e);
        }
    }

    private void markDirty(UUID uuid) {
        dirtyStates.add(uuid);
    }

    private void restartAutosave() {
        stopAutosave();
        long seconds = plugin.getConfig().getLong("settings.progress-save-interval-seconds", 60L);
        if (seconds <= 0L) return;

        // Bukkit runs 20 ticks per second, so 60 seconds becomes 1200 ticks; the floor keeps the
        // interval at one second or more.
        long ticks = Math.max(20L, seconds * 20L);
        // runTaskTimer runs on the main server thread, so saveDirtyStates works alongside command
        // and event handlers without locking.
        autosaveTask = Bukkit.getScheduler().runTaskTimer(plugin, this::saveDirtyStates, ticks, ticks);
    }

    private void saveDirtyStates() {
        if (dirtyStates.isEmpty()) return;

        // Iterates over a copy because each UUID is removed from the set inside the loop.
        for (UUID uuid : List.copyOf(dirtyStates)) {
            PlayerQuestState state = states.get(uuid);
            if (state != null) {
                writeState(uuid, state);
            }
            dirtyStates.remove(uuid);
        }
        try {
            dataConfig.save(dataFile);
        } catch (IOException e) {
            plugin.getLogger().log(Level.WARNING, "Could not save quest data.", e);
        }
    }

    private void writeState(UUID uuid, PlayerQuestState state) {
        String base = "players." + uuid;
        dataConfig.set(base + ".daily-date", state.getDailyDate());
        dataConfig.set(base + ".guild-member", state.isGuildMember());
        // The quests section is wiped before rewriting, so quests the player no longer holds do
        // not linger in the file.
        dataConfig.set(base + ".quests", null);
        if (!plugin.getConfig().getBoolean("settings.persist-daily-quests", false)) {
            dataConfig.set(base + ".daily-date", null);
            return;
        }

        for (PlayerQuest pq : state.getQuests()) {
            dataConfig.set(base + ".quests." + pq.getQuestId() + ".progress", pq.getProgress());
            dataConfig.set(base + ".quests." + pq.getQuestId() + ".claimed", pq.isClaimed());
        }
    }

    private String currentDate() {
        return LocalDate.now(resetZoneId()).toString();
    }

    public String nextResetText() {
        ZonedDateTime now = ZonedDateTime.now(resetZoneId());
        // Next reset is midnight of the following day in the reset zone; at 21:15 that leaves 2h
        // 45m.
        ZonedDateTime next = now.toLocalDate().plusDays(1).atStartOfDay(now.getZone());
        Duration remaining = Duration.between(now, next);
        long hours = remaining.toHours();
        long minutes = remaining.minusHours(hours).toMinutes();
        // Under an hour only minutes show, so at 23:30 the text is "30m".
        if (hours <= 0) {
            return minutes + "m";
        }
        return hours + "h " + minutes + "m";
    }

    private ZoneId resetZoneId() {
        // "server" or an invalid zone falls back to the JVM default zone; an invalid value is also
        // logged on every call.
        String configured = plugin.getConfig().getString("settings.daily-reset-zone", "server");
        try {
            if ("server".equalsIgnoreCase(configured)) {
                return ZoneId.systemDefault();
            }
            return ZoneId.of(configured);
        } catch (RuntimeException ex) {
            plugin.getLogger().warning("Invalid settings.daily-reset-zone '" + configured + "', using server time.");
            return ZoneId.systemDefault();
        }
    }

    private String normalizeId(String id) {
        return Objects.requireNonNull(id, "value").trim()
                .toLowerCase(Locale.ROOT)
                .replace(' ', '_');
    }

    private String normalizeQuestId(String id) {
        if (id == null || id.isBlank()) return null;
        String normalized = id.trim().toLowerCase(Locale.ROOT).replace(' ', '_');
        return VALID_ID.matcher(normalized).matches() ? normalized : null;
    }

    /**
     * Returns the key exactly as written in the config, not the normalized form, so later set
     * calls hit the existing section.
     */
    private String questConfigId(String key) {
        String needle = normalizeQuestId(key);
        if (needle == null) return null;
        ConfigurationSection root = plugin.getConfig().getConfigurationSection("quests");
        if (root == null) return null;
        for (String id : root.getKeys(false)) {
            if (normalizeId(id).equals(needle)) return id;
        }
        return null;
    }

    private boolean isEndQuest(String id, ConfigurationSection qs, String target) {
        if (isEndQuestTarget(target)) return true;

        // Id, name and description are padded with spaces and lowercased so " end " matches the
        // word only when spaces surround it, as in "The End Run"; the other words match anywhere
        // in the text.
        String needle = (" " + id + " " + qs.getString("name", "") + " "
                + qs.getString("description", "") + " ").toLowerCase(Locale.ROOT);

        return needle.contains(" end ")
                || needle.contains("ender")
                || needle.contains("dragon")
                || needle.contains("shulker")
                || needle.contains("elytra")
                || needle.contains("chorus")
                || needle.contains("purpur");
    }

    public boolean isEndQuestTarget(String target) {
        if (target == null) return false;

        String needle = target.toUpperCase(Locale.ROOT);
        Set<String> endTargets = new HashSet<>();
        List<String> configured = plugin.getConfig().getStringList("settings.end-quest-targets");
        // A configured list replaces the built-in list completely, but the prefix and substring
        // checks below always apply, so "END_ROD" counts either way.
        if (configured.isEmpty()) {
            configured = List.of(
                    "ENDER_DRAGON",
                    "ENDERMAN",
                    "ENDERMITE",
                    "SHULKER",
                    "DRAGON_EGG",
                    "END_STONE",
                    "END_STONE_BRICKS",
                    "END_CRYSTAL",
                    "ENDER_PEARL",
                    "ENDER_EYE",
                    "ELYTRA",
                    "CHORUS_FRUIT",
                    "CHORUS_FLOWER",
                    "POPPED_CHORUS_FRUIT",
                    "PURPUR_BLOCK",
                    "PURPUR_PILLAR",
                    "PURPUR_STAIRS",
                    "PURPUR_SLAB",
                    "OBSIDIAN"
            );
        }
        for (String value : configured) {
            endTargets.add(value.toUpperCase(Locale.ROOT));
        }

        return endTargets.contains(needle)
                || needle.startsWith("END_")
                || needle.contains("ENDER")
                || needle.contains("SHULKER")
                || needle.contains("CHORUS")
                || needle.contains("PURPUR");
    }

    private int defaultRewardXp(QuestType type, int amount) {
        String path = "rewards.default-xp-by-type." + type.name();
        if (plugin.getConfig().contains(path)) {
            return Math.max(0, plugin.getConfig().getInt(path));
        }

        // Used only when the config has no default for the type; KILL_MOB with amount 5 gives
        // max(20, 40) = 40, and GAIN_XP with amount 30 gives max(25, 15) = 25.
        return switch (type) {
            case KILL_MOB -> Math.max(20, amount * 8);
            case KILL_PLAYER -> Math.max(75, amount * 75);
            case GAIN_XP -> Math.max(25, amount / 2);
            case ENCHANT_ITEM -> Math.max(60, amount * 60);
            case COLLECT_ITEM -> Math.max(15, amount * 3);
            case CRAFT_ITEM -> Math.max(10, amount * 2);
            case FISH -> Math.max(20, amount * 5);
            case CONSUME_ITEM -> Math.max(8, amount * 2);
            case BREAK_BLOCK, PLACE_BLOCK -> Math.max(10, amount);
        };
    }

    private String defaultDescription(QuestType type, String target, int amount) {
        return switch (type) {
            case KILL_MOB -> "Defeat " + amount + " " + readableTarget(target) + ".";
            case KILL_PLAYER -> "Defeat " + amount + " players.";
            case GAIN_XP -> "Gain " + amount + " experience.";
            case CRAFT_ITEM -> "Craft " + amount + " " + readableTarget(target) + ".";
            case COLLECT_ITEM -> "Collect " + amount + " " + readableTarget(target) + ".";
            case ENCHANT_ITEM -> "Enchant " + amount + " item.";
            case FISH -> "Catch " + amount + " fish or treasure items.";
            case CONSUME_ITEM -> "Consume " + amount + " " + readableTarget(target) + ".";
            case BREAK_BLOCK -> "Break " + amount + " " + readableTarget(target) + ".";
            case PLACE_BLOCK -> "Place " + amount + " " + readableTarget(target) + ".";
        };
    }

    private String readableTarget(String target) {
        // "ZOMBIE_VILLAGER" becomes "zombie villager", and "ANY" becomes "items".
        return "ANY".equalsIgnoreCase(target) ? "items" : target.toLowerCase(Locale.ROOT).replace('_', ' ');
    }

    private String humanName(String id) {
        // Dashes and underscores both split words, so "kill-zombies_2" becomes "Kill Zombies 2";
        // if no words remain the id is returned unchanged.
        String spaced = id.replace('-', '_');
        String[] parts = spaced.split("_");
        StringBuilder out = new StringBuilder();
        for (String part : parts) {
            if (part.isBlank()) continue;
            if (!out.isEmpty()) out.append(' ');
            out.append(Character.toUpperCase(part.charAt(0)));
            if (part.length() > 1) out.append(part.substring(1));
        }
        return out.isEmpty() ? id : out.toString();
    }

    /**
     * Reply for admin commands: a success flag and a message that still holds &-style color codes.
     */
    public record Result(boolean success, String message) {
        public static Result ok(String message) {
            return new Result(true, message);
        }

        public static Result fail(String message) {
            return new Result(false, message);
        }
    }
}
