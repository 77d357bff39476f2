/*
 * Manages quest NPC entities whose settings live in the plugin config under npc.instances.<id>,
 * and reports each command's outcome as a Result carrying a colored message. Every command method
 * normalizes the id, reads its config section, updates config, then adjusts the live entity found
 * through its stored UUID, and finally saves the config. Live entities are tagged with their id in
 * persistent data, named, made persistent, and given glow colors through scoreboard teams on the
 * main scoreboard and on each online player's scoreboard. A repeating timer turns each loaded NPC
 * toward the nearest player in range; start, stop and reload control that timer, and reload also
 * rebuilds the UUID cache and restyles every NPC. Player joins trigger a delayed restyle.
 */
package org.solmerel.quests.service;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;

import org.solmerel.quests.BreadQuestsPlugin;
import org.solmerel.quests.util.Text;
import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.scoreboard.Team;
import org.bukkit.util.Vector;

public class QuestNpcService implements Listener {

    /**
     * After normalizeId, an id must be 1 to 32 lowercase letters, digits, underscores or dashes,
     * so "Bread Baker" passes as "bread_baker" while "baker!" or a 33-character id fails.
     */
    private static final Pattern VALID_ID = Pattern.compile("[a-z0-9_-]{1,32}");
    /**
     * The key table is shared by name colors and glow colors; its insertion order decides which
     * key findColorKey returns for an ampersand code.
     */
    private static final Map<String, NpcColor> COLORS = createColors();

    private final BreadQuestsPlugin plugin;
    /**
     * Each spawned entity stores its NPC id in persistent data under this key, which lets
     * isQuestNpc identify it without scanning the config.
     */
    private final NamespacedKey npcIdKey;
    /**
     * Caches NPC id to entity UUID. rebuildEntityCache clears and refills it, findEntity fills it
     * lazily, create and setType overwrite entries when they spawn a new entity, and remove drops
     * entries.
     */
    private final Map<String, UUID> entityIds = new LinkedHashMap<>();
    /**
     * Holds the repeating look-at-players timer, or null when it is stopped or disabled in config.
     */
    private BukkitTask lookTask;

    public QuestNpcService(BreadQuestsPlugin plugin) {
        this.plugin = plugin;
        this.npcIdKey = new NamespacedKey(plugin, "quest_npc_id");
    }

    /**
     * Only starts the look timer; the cache and entity styles fill lazily through findEntity until
     * reload runs.
     */
    public void start() {
        restartLookTask();
    }

    /**
     * Clearing the field after cancelling lets restartLookTask call this even when no task is
     * running.
     */
    public void stop() {
        if (lookTask != null) {
            lookTask.cancel();
            lookTask = null;
        }
    }

    /**
     * The cache is rebuilt before restyling, so findEntity resolves UUIDs from the freshly loaded
     * config rather than from old entries.
     */
    public void reload() {
        rebuildEntityCache();
        applyAllNpcStyles();
        restartLookTask();
    }

    /**
     * Writes a new config section at the player's position, spawns the entity there, records its
     * UUID and saves; a duplicate or invalid id fails before anything is written.
     */
    public Result create(Player player, String rawId, String rawName) {
        String id = normalizeId(rawId);
        if (id == null) {
            return Result.fail("&cNPC id can only use letters, numbers, underscores, and dashes.");
        }
        if (section(id) != null) {
            return Result.fail("&cA quest NPC named &f" + id + " &calready exists.");
        }

        String path = path(id);
        plugin.getConfig().set(path + ".display-name", cleanDisplayName(rawName));
        // Defaults go through the same color parsing as commands: an unknown configured name color
        // becomes gold, and for glow a blank default becomes "off" while an unknown one becomes
        // gold.
        plugin.getConfig().set(path + ".name-color", colorOrDefault(plugin.getConfig().getString("npc.default-name-color", "gold")));
        plugin.getConfig().set(path + ".glow-color", glowOrDefault(plugin.getConfig().getString("npc.default-glow-color", "gold")));
        plugin.getConfig().set(path + ".type", plugin.getConfig().getString("npc.default-type", "VILLAGER").toUpperCase(Locale.ROOT));
        saveLocation(path, player.getLocation());

        // npcType rejects unknown, unspawnable and PLAYER types, so a bad npc.default-type falls
        // back to VILLAGER and the corrected name is written back.
        EntityType type = npcType(plugin.getConfig().getString(path + ".type"));
        if (type == null) {
            type = EntityType.VILLAGER;
        }
        plugin.getConfig().set(path + ".type", type.name());

        Entity entity = player.getWorld().spawnEntity(player.getLocation(), type);
        plugin.getConfig().set(path + ".entity-uuid", entity.getUniqueId().toString());
        entityIds.put(id, entity.getUniqueId());
        // The section is read again so configureEntity sees the values just set above.
        configureEntity(entity, id, section(id));
        plugin.saveConfig();

        return Result.ok("&aCreated quest NPC &f" + id + "&a. Right-click it to open quests.");
    }

    /**
     * Deletes the entity and the whole config section; when the entity is missing and its saved
     * location is unknown or its chunk is loaded, the config is removed anyway.
     */
    public Result remove(String rawId) {
        String id = normalizeId(rawId);
        ConfigurationSection section = section(id);
        if (section == null) {
            return Result.fail("&cQuest NPC not found.");
        }

        Entity entity = findEntity(section);
        // As in setType, an entity in an unloaded chunk is not found and would be left behind.
        if (entity == null && inUnloadedChunk(savedLocation(section))) {
            return Result.fail("&cThat NPC's chunk is not loaded. Go near it and try again.");
        }
        // Team entries are keyed by UUID string and would outlive the entity, so they are removed
        // before the entity goes.
        if (entity != null) {
            removeFromGlowTeams(entity.getUniqueId().toString());
            entity.remove();
        }

        plugin.getConfig().set(path(id), null);
        entityIds.remove(id);
        plugin.saveConfig();
        return Result.ok("&aRemoved quest NPC &f" + id + "&a.");
    }

    /**
     * Unlike the other setters, this fails when the entity is not loaded, since there is nothing
     * to teleport; config changes only after that check.
     */
    public Result moveHere(Player player, String rawId) {
        String id = normalizeId(rawId);
        ConfigurationSection section = section(id);
        if (section == null) {
            return Result.fail("&cQuest NPC not found.");
        }

        Entity entity = findEntity(section);
        if (entity == null) {
            return Result.fail("&cCould not find the saved NPC entity.");
        }

        saveLocation(path(id), player.getLocation());
        entity.teleport(player.getLocation());
        // Reapplies the name, flags and glow after the teleport.
        configureEntity(entity, id, section);
        plugin.saveConfig();
        return Result.ok("&aMoved quest NPC &f" + id + " &ato your location.");
    }

    public Result setName(String rawId, String rawName) {
        String id = normalizeId(rawId);
        ConfigurationSection section = section(id);
        if (section == null) {
            return Result.fail("&cQuest NPC not found.");
        }

        // If the entity is not loaded, only the config changes; the entity picks up the new name
        // the next time configureEntity runs for it.
        plugin.getConfig().set(path(id) + ".display-name", cleanDisplayName(rawName));
        Entity entity = findEntity(section);
        if (entity != null) {
            // section(id) is fetched again so displayName reads the updated display-name.
            entity.setCustomName(displayName(section(id)));
            entity.setCustomNameVisible(true);
        }
        plugin.saveConfig();
        return Result.ok("&aRenamed quest NPC &f" + id + "&a.");
    }

    public Result setNameColor(String rawId, String rawColor) {
        String id = normalizeId(rawId);
        ConfigurationSection section = section(id);
        if (section == null) {
            return Result.fail("&cQuest NPC not found.");
        }

        // Accepts plain names, dashes or spaces, "grey", "purple" and ampersand codes; for example
        // "&4" resolves to "dark_red".
        String color = findColorKey(rawColor);
        if (color == null) {
            return Result.fail("&cUnknown color. Try: &f" + String.join(", ", colorOptions()));
        }

        plugin.getConfig().set(path(id) + ".name-color", color);
        Entity entity = findEntity(section);
        if (entity != null) {
            entity.setCustomName(displayName(section(id)));
        }
        plugin.saveConfig();
        return Result.ok("&aUpdated name color for quest NPC &f" + id + "&a.");
    }

    public Result setGlowColor(String rawId, String rawColor) {
        String id = normalizeId(rawId);
        ConfigurationSection section = section(id);
        if (section == null) {
            return Result.fail("&cQuest NPC not found.");
        }

        // glowColor returns "off" for off, disabled, none or blank input, and null only for
        // unrecognised names.
        String color = glowColor(rawColor);
        if (color == null) {
            return Result.fail("&cUnknown glow color. Use a color name or &foff&c.");
        }

        plugin.getConfig().set(path(id) + ".glow-color", color);
        Entity entity = findEntity(section);
        if (entity != null) {
            applyGlow(entity, color);
        }
        plugin.saveConfig();
        return Result.ok("&aUpdated glow for quest NPC &f" + id + "&a.");
    }

    /**
     * Replaces the entity with a newly spawned one of the new type, at the live entity's position
     * when it is loaded and at the saved one otherwise, then records the new UUID.
     */
    public Result setType(String rawId, String rawType) {
        String id = normalizeId(rawId);
        ConfigurationSection section = section(id);
        if (section == null) {
            return Result.fail("&cQuest NPC not found.");
        }

        EntityType type = npcType(rawType);
        if (type == null) {
            return Result.fail("&cThat NPC type cannot be spawned. Try &fVILLAGER&c, &fWANDERING_TRADER&c, &fZOMBIE&c, or &fSKELETON&c.");
        }

        Entity oldEntity = findEntity(section);
        // Using the live position when available puts the replacement where the old entity stood,
        // including its current facing.
        Location location = oldEntity == null ? savedLocation(section) : oldEntity.getLocation();
        if (oldEntity != null) {
            removeFromGlowTeams(oldEntity.getUniqueId().toString());
            oldEntity.remove();
        }
        if (location == null || location.getWorld() == null) {
            return Result.fail("&cCould not find a saved location for that NPC.");
        }
        // An entity in an unloaded chunk is not found and cannot be removed, so a new one would
        // stand beside it once the chunk loads.
        if (oldEntity == null && inUnloadedChunk(location)) {
            return Result.fail("&cThat NPC's chunk is not loaded. Go near it and try again.");
        }

        // The type is saved only after every check has passed.
        plugin.getConfig().set(path(id) + ".type", type.name());
        Entity newEntity = location.getWorld().spawnEntity(location, type);
        plugin.getConfig().set(path(id) + ".entity-uuid", newEntity.getUniqueId().toString());
        entityIds.put(id, newEntity.getUniqueId());
        configureEntity(newEntity, id, section(id));
        plugin.saveConfig();
        return Result.ok("&aUpdated type for quest NPC &f" + id + "&a.");
    }

    /**
     * Reports the stored values, with defaults for missing keys, and never touches the entity.
     */
    public Result info(String rawId) {
        String id = normalizeId(rawId);
        ConfigurationSection section = section(id);
        if (section == null) {
            return Result.fail("&cQuest NPC not found.");
        }
        return Result.ok("&e" + id
                + " &7name=&f" + section.getString("display-name", defaultDisplayName())
                + " &7color=&f" + section.getString("name-color", "gold")
                + " &7glow=&f" + section.getString("glow-color", "gold")
                + " &7type=&f" + section.getString("type", "VILLAGER"));
    }

    /**
     * A tag is checked against config, so a tag left on the entity of a removed NPC does not
     * count. Untagged entities are matched by stored UUID and tagged on success, so later checks
     * take the fast path.
     */
    public boolean isQuestNpc(Entity entity) {
        String tagged = entity.getPersistentDataContainer().get(npcIdKey, PersistentDataType.STRING);
        if (tagged != null && section(tagged) != null) {
            return true;
        }

        ConfigurationSection instances = plugin.getConfig().getConfigurationSection("npc.instances");
        if (instances == null) {
            return false;
        }

        for (String id : instances.getKeys(false)) {
            ConfigurationSection section = instances.getConfigurationSection(id);
            if (section == null) {
                continue;
            }
            String uuid = section.getString("entity-uuid");
            if (uuid != null && uuid.equals(entity.getUniqueId().toString())) {
                entity.getPersistentDataContainer().set(npcIdKey, PersistentDataType.STRING, id);
                return true;
            }
        }
        return false;
    }

    public List<String> npcIds() {
        ConfigurationSection instances = plugin.getConfig().getConfigurationSection("npc.instances");
        // Returns a new mutable list in config key order, or an immutable empty list when no NPCs
        // exist.
        return instances == null ? List.of() : new ArrayList<>(instances.getKeys(false));
    }

    /**
     * Suggestion list only; findColorKey also accepts keys that are not listed here, such as
     * dark_blue.
     */
    public List<String> colorOptions() {
        return List.of(
                "gold", "yellow", "green", "aqua", "blue", "red", "light_purple", "white",
                "gray", "dark_gray", "dark_green", "dark_aqua", "dark_red", "dark_purple", "black"
        );
    }

    /**
     * Suggestion list only; setType accepts any spawnable type other than PLAYER.
     */
    public List<String> typeOptions() {
        return List.of("VILLAGER", "WANDERING_TRADER", "ZOMBIE", "SKELETON", "COW", "PIG", "SHEEP", "CHICKEN");
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        // Waits 20 ticks, one second at the normal tick rate, then restyles every loaded NPC.
        // Through applyGlow this adds the glow teams to the joining player's scoreboard.
        Bukkit.getScheduler().runTaskLater(plugin, this::applyAllNpcStyles, 20L);
    }

    /**
     * Always cancels the previous timer first, so reloads never leave two running; the interval is
     * clamped to at least one tick, so a configured 0 runs every tick.
     */
    private void restartLookTask() {
        stop();
        if (!plugin.getConfig().getBoolean("npc.look-at-players.enabled", true)) {
            return;
        }
        long interval = Math.max(1L, plugin.getConfig().getLong("npc.look-at-players.update-ticks", 10L));
        lookTask = Bukkit.getScheduler().runTaskTimer(plugin, this::updateLooking, interval, interval);
    }

    /**
     * Only NPCs whose entities are loaded turn; missing ones are skipped on each run.
     */
    private void updateLooking() {
        ConfigurationSection instances = plugin.getConfig().getConfigurationSection("npc.instances");
        if (instances == null) {
            return;
        }
        for (String id : instances.getKeys(false)) {
            ConfigurationSection section = instances.getConfigurationSection(id);
            if (section == null) {
                continue;
            }
            Entity entity = findEntity(section);
            if (entity == null) {
                continue;
            }
            Player nearest = nearestPlayer(entity);
            if (nearest != null) {
                lookAt(entity, nearest);
            }
        }
    }

    /**
     * The range is clamped to at least one block and compared squared to avoid square roots. With
     * the default of 12, only players in the same world within 144 squared blocks count. Because
     * the test is less-or-equal, a player exactly at the edge qualifies and ties go to the later
     * player.
     */
    private Player nearestPlayer(Entity entity) {
        double range = Math.max(1.0D, plugin.getConfig().getDouble("npc.look-at-players.range", 12.0D));
        double rangeSq = range * range;
        Player nearest = null;
        double nearestDistance = rangeSq;

        for (Player player : Bukkit.getOnlinePlayers()) {
            if (!player.getWorld().equals(entity.getWorld())) {
                continue;
            }
            double distance = player.getLocation().distanceSquared(entity.getLocation());
            if (distance <= nearestDistance) {
                nearest = player;
                nearestDistance = distance;
            }
        }
        return nearest;
    }

    private void lookAt(Entity entity, Player player) {
        Location entityLocation = entity.getLocation();
        // Aims from 1.35 blocks above the entity's feet toward the player's eyes, so both yaw and
        // pitch follow the player's head.
        Vector from = entityLocation.toVector().add(new Vector(0.0D, 1.35D, 0.0D));
        Vector to = player.getEyeLocation().toVector();
        Vector direction = to.subtract(from);
        // A near-zero vector has no direction, for example when the player's eyes sit at that
        // exact point, so the rotation is left unchanged.
        if (direction.lengthSquared() <= 0.0001D) {
            return;
        }
        entityLocation.setDirection(direction);
        // Teleporting to the same position with the new direction is how the rotation gets
        // applied.
        entity.teleport(entityLocation);
    }

    /**
     * A null section means the NPC no longer exists in config. Otherwise the tag, name, flags and
     * glow are reapplied from config on every call, so repeated calls give the same result.
     */
    private void configureEntity(Entity entity, String id, ConfigurationSection section) {
        if (section == null) {
            return;
        }
        entity.getPersistentDataContainer().set(npcIdKey, PersistentDataType.STRING, id);
        entity.setCustomName(displayName(section));
        entity.setCustomNameVisible(true);
        // The entity is persistent and never despawns for distance, so it is saved with its chunk
        // and keeps the UUID stored in config.
        entity.setPersistent(true);
        entity.setInvulnerable(plugin.getConfig().getBoolean("npc.invulnerable", true));
        entity.setSilent(plugin.getConfig().getBoolean("npc.silent", true));
        if (entity instanceof LivingEntity living) {
            // npc.no-ai defaults to true, which disables AI and keeps the NPC in place.
            living.setAI(!plugin.getConfig().getBoolean("npc.no-ai", true));
            living.setRemoveWhenFarAway(false);
        }
        applyGlow(entity, section.getString("glow-color", "gold"));
    }

    private void applyAllNpcStyles() {
        ConfigurationSection instances = plugin.getConfig().getConfigurationSection("npc.instances");
        if (instances == null) {
            return;
        }
        for (String id : instances.getKeys(false)) {
            ConfigurationSection section = instances.getConfigurationSection(id);
            if (section == null) {
                continue;
            }
            Entity entity = findEntity(section);
            if (entity != null) {
                configureEntity(entity, id, section);
            }
        }
    }

    /**
     * The glow color comes from scoreboard team color, with the entity's UUID as the team entry.
     * The entry is first removed from every plugin team, so only one color applies.
     */
    private void applyGlow(Entity entity, String rawColor) {
        String color = glowColor(rawColor);
        String entry = entity.getUniqueId().toString();
        removeFromGlowTeams(entry);
        if (color == null || isGlowOff(color)) {
            entity.setGlowing(false);
            return;
        }

        entity.setGlowing(true);
        NpcColor npcColor = COLORS.get(color);
        if (npcColor == null) {
            return;
        }
        // Players with their own scoreboard see team colors only from that scoreboard, so the
        // entry is added to the main scoreboard and to each online player's.
        addToGlowTeam(Bukkit.getScoreboardManager().getMainScoreboard(), entry, npcColor.chatColor());
        for (Player online : Bukkit.getOnlinePlayers()) {
            addToGlowTeam(online.getScoreboard(), entry, npcColor.chatColor());
        }
    }

    private void addToGlowTeam(Scoreboard scoreboard, String entry, ChatColor color) {
        if (scoreboard == null) {
            return;
        }
        // One team exists per ChatColor, named "bqn_" plus the enum ordinal and shared by all NPCs
        // of that color; the color is set every time, so an existing team always carries it.
        String teamName = "bqn_" + color.ordinal();
        Team team = scoreboard.getTeam(teamName);
        if (team == null) {
            team = scoreboard.registerNewTeam(teamName);
        }
        team.setColor(color);
        team.addEntry(entry);
    }

    /**
     * Scans every "bqn_" team on the main scoreboard and on each online player's scoreboard,
     * because an earlier color may have left the entry in any of them.
     */
    private void removeFromGlowTeams(String entry) {
        List<Scoreboard> boards = new ArrayList<>();
        boards.add(Bukkit.getScoreboardManager().getMainScoreboard());
        for (Player online : Bukkit.getOnlinePlayers()) {
            boards.add(online.getScoreboard());
        }
        for (Scoreboard scoreboard : boards) {
            if (scoreboard == null) {
                continue;
            }
            for (Team team : scoreboard.getTeams()) {
                if (team.getName().startsWith("bqn_")) {
                    team.removeEntry(entry);
                }
            }
        }
    }

    /**
     * Resolves the stored UUID, through the cache when the section name is a valid id, and asks
     * Bukkit for the entity; returns null when no UUID is saved, it cannot be parsed, or the
     * entity is not loaded.
     */
    private Entity findEntity(ConfigurationSection section) {
        String rawUuid = section.getString("entity-uuid");
        if (rawUuid == null) {
            return null;
        }
        String id = normalizeId(section.getName());
        UUID uuid;
        try {
            if (id == null) {
                uuid = UUID.fromString(rawUuid);
            } else {
                // computeIfAbsent keeps an existing cache entry, so the cache takes priority over
                // config until reload, create or setType update it; a parse failure throws before
                // anything is stored.
                uuid = entityIds.computeIfAbsent(id, ignored -> UUID.fromString(rawUuid));
            }
        } catch (IllegalArgumentException ignored) {
            return null;
        }
        return Bukkit.getEntity(uuid);
    }

    /**
     * Bad UUID strings are skipped silently, so those NPCs stay out of the cache and findEntity
     * later returns null for them.
     */
    private void rebuildEntityCache() {
        entityIds.clear();
        ConfigurationSection instances = plugin.getConfig().getConfigurationSection("npc.instances");
        if (instances == null) {
            return;
        }
        for (String id : instances.getKeys(false)) {
            ConfigurationSection section = instances.getConfigurationSection(id);
            if (section == null) {
                continue;
            }
            String raw = section.getString("entity-uuid");
            if (raw == null) {
                continue;
            }
            try {
                entityIds.put(id, UUID.fromString(raw));
            } catch (IllegalArgumentException ignored) {
            }
        }
    }

    /**
     * Blank input falls back to npc.default-type. Input is upper-cased, so "zombie" becomes
     * ZOMBIE, and PLAYER or unspawnable types give null.
     */
    private EntityType npcType(String raw) {
        String value = raw == null || raw.isBlank()
                ? plugin.getConfig().getString("npc.default-type", "VILLAGER")
                : raw;
        try {
            EntityType type = EntityType.valueOf(value.toUpperCase(Locale.ROOT));
            return type.isSpawnable() && type != EntityType.PLAYER ? type : null;
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    /**
     * A null id, which normalizeId returns for rejected input, yields null so callers report "not
     * found".
     */
    private ConfigurationSection section(String id) {
        return id == null ? null : plugin.getConfig().getConfigurationSection(path(id));
    }

    private String path(String id) {
        return "npc.instances." + id;
    }

    /**
     * Trims, lower-cases and turns spaces into underscores before validation, so " Bread Baker "
     * becomes "bread_baker".
     */
    private String normalizeId(String raw) {
        if (raw == null || raw.isBlank()) {
            return null;
        }
        String value = raw.trim().toLowerCase(Locale.ROOT).replace(' ', '_');
        return VALID_ID.matcher(value).matches() ? value : null;
    }

    /**
     * Underscores become spaces only when the name has no spaces, so "Quest_Master" shows as
     * "Quest Master" while "Old Sir_Bob" stays as typed.
     */
    private String cleanDisplayName(String raw) {
        if (raw == null || raw.isBlank()) {
            return defaultDisplayName();
        }
        String value = raw.trim();
        return value.contains(" ") ? value : value.replace('_', ' ');
    }

    private String defaultDisplayName() {
        return plugin.getConfig().getString("npc.default-display-name", "Quest Master");
    }

    /**
     * A name that already contains an ampersand or section sign is colored as written and
     * name-color is ignored; otherwise the name-color's code is prefixed, so gold gives "&6" plus
     * the name.
     */
    private String displayName(ConfigurationSection section) {
        String raw = section.getString("display-name", defaultDisplayName());
        if (raw.contains("&") || raw.contains("§")) {
            return Text.color(raw);
        }
        NpcColor color = COLORS.get(colorOrDefault(section.getString("name-color", "gold")));
        return Text.color((color == null ? "&6" : color.legacy()) + raw);
    }

    private String colorOrDefault(String raw) {
        String color = findColorKey(raw);
        return color == null ? "gold" : color;
    }

    /**
     * Unlike glowColor, this never returns null: unknown names become gold, while blank or "off"
     * still give "off".
     */
    private String glowOrDefault(String raw) {
        String color = glowColor(raw);
        return color == null ? "gold" : color;
    }

    private String glowColor(String raw) {
        if (raw == null || raw.isBlank()) {
            return "off";
        }
        // Normalized the same way as in findColorKey, so "Light-Purple" resolves to light_purple.
        String value = raw.trim().toLowerCase(Locale.ROOT).replace('-', '_').replace(' ', '_');
        if (isGlowOff(value)) {
            return "off";
        }
        return findColorKey(value);
    }

    private boolean isGlowOff(String value) {
        return "off".equalsIgnoreCase(value) || "disabled".equalsIgnoreCase(value) || "none".equalsIgnoreCase(value);
    }

    /**
     * Returns a COLORS key, or null when nothing matches.
     */
    private String findColorKey(String raw) {
        if (raw == null || raw.isBlank()) {
            return null;
        }
        String value = raw.trim().toLowerCase(Locale.ROOT).replace('-', '_').replace(' ', '_');
        if ("grey".equals(value)) {
            value = "gray";
        } else if ("purple".equals(value)) {
            value = "light_purple";
        }
        // Only the first two characters count for an ampersand code, so "&6gold" gives gold. The
        // search follows table order, and a code with no match falls through to the plain lookup,
        // which then fails.
        if (value.startsWith("&") && value.length() >= 2) {
            String code = value.substring(0, 2);
            for (Map.Entry<String, NpcColor> entry : COLORS.entrySet()) {
                if (entry.getValue().legacy().equals(code)) {
                    return entry.getKey();
                }
            }
        }
        return COLORS.containsKey(value) ? value : null;
    }

    /**
     * Returns null when no world is saved or that world is not loaded; missing coordinates read as
     * 0.
     */
    private Location savedLocation(ConfigurationSection section) {
        String worldName = section.getString("location.world");
        World world = worldName == null ? null : Bukkit.getWorld(worldName);
        if (world == null) {
            return null;
        }
        return new Location(
                world,
                section.getDouble("location.x"),
                section.getDouble("location.y"),
                section.getDouble("location.z"),
                (float) section.getDouble("location.yaw"),
                (float) section.getDouble("location.pitch")
        );
    }

    private boolean inUnloadedChunk(Location location) {
        // Shifting block coordinates right by 4 gives chunk coordinates, so x = 17 maps to chunk 1
        // and x = -1 to chunk -1; a null location counts as not unloaded.
        return location != null && !location.getWorld().isChunkLoaded(location.getBlockX() >> 4, location.getBlockZ() >> 4);
    }

    /**
     * Writes nothing when the location has no world, which leaves any earlier values in place.
     */
    private void saveLocation(String path, Location location) {
        if (location.getWorld() == null) {
            return;
        }
        plugin.getConfig().set(path + ".location.world", location.getWorld().getName());
        plugin.getConfig().set(path + ".location.x", location.getX());
        plugin.getConfig().set(path + ".location.y", location.getY());
        plugin.getConfig().set(path + ".location.z", location.getZ());
        plugin.getConfig().set(path + ".location.yaw", location.getYaw());
        plugin.getConfig().set(path + ".location.pitch", location.getPitch());
    }

    private static Map<String, NpcColor> createColors() {
        Map<String, NpcColor> colors = new LinkedHashMap<>();
        colors.put("black", new NpcColor(ChatColor.BLACK, "&0"));
        colors.put("dark_blue", new NpcColor(ChatColor.DARK_BLUE, "&1"));
        colors.put("dark_green", new NpcColor(ChatColor.DARK_GREEN, "&2"));
        colors.put("dark_aqua", new NpcColor(ChatColor.DARK_AQUA, "&3"));
        colors.put("dark_red", new NpcColor(ChatColor.DARK_RED, "&4"));
        colors.put("dark_purple", new NpcColor(ChatColor.DARK_PURPLE, "&5"));
        colors.put("gold", new NpcColor(ChatColor.GOLD, "&6"));
        colors.put("gray", new NpcColor(ChatColor.GRAY, "&7"));
        colors.put("dark_gray", new NpcColor(ChatColor.DARK_GRAY, "&8"));
        colors.put("blue", new NpcColor(ChatColor.BLUE, "&9"));
        colors.put("green", new NpcColor(ChatColor.GREEN, "&a"));
        colors.put("aqua", new NpcColor(ChatColor.AQUA, "&b"));
        colors.put("red", new NpcColor(ChatColor.RED, "&c"));
        colors.put("light_purple", new NpcColor(ChatColor.LIGHT_PURPLE, "&d"));
        colors.put("yellow", new NpcColor(ChatColor.YELLOW, "&e"));
        colors.put("white", new NpcColor(ChatColor.WHITE, "&f"));
        return colors;
    }

    /**
     * Carries a success flag plus a message written with ampersand color codes; the factories are
     * private, so only this class builds results through them.
     */
    public record Result(boolean success, String message) {
        private static Result ok(String message) {
            return new Result(true, message);
        }

        private static Result fail(String message) {
            return new Result(false, message);
        }
    }

    /**
     * Pairs the Bukkit color used for glow teams with the ampersand code used in names and when
     * parsing color codes.
     */
    private record NpcColor(ChatColor chatColor, String legacy) {
    }
}
