/*
 * Keeps guilds in plugin config under guild.guilds.<id>, each with a display name, a location and
 * an area, and reads them back as Location and SafeZone values. Ids are passed through normalizeId
 * before lookups and writes, so callers may pass mixed-case or space-separated names. An older
 * layout with one guild.location and guild.area still resolves as the guild "main" while no named
 * guilds exist. Saving a guild erases that older layout. Membership checks and joins go to
 * QuestService, and the methods that change config call saveConfig after a successful write.
 */
package org.solmerel.quests.service;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import org.solmerel.quests.BreadQuestsPlugin;
import org.solmerel.quests.model.SafeZone;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;

public class GuildService {
    /**
     * Allowed ids after normalising: 1 to 32 lowercase letters, digits, underscores or hyphens.
     */
    private static final Pattern VALID_ID = Pattern.compile("[a-z0-9_-]{1,32}");
    private static final String LEGACY_GUILD_ID = "main";

    private final BreadQuestsPlugin plugin;
    private final QuestService questService;

    public GuildService(BreadQuestsPlugin plugin, QuestService questService) {
        this.plugin = plugin;
        this.questService = questService;
    }

    /**
     * Trims, lowercases and turns spaces into underscores, then returns null unless the result
     * fits VALID_ID; e.g. " Iron Forge " gives "iron_forge", while "iron.forge" gives null.
     */
    public String normalizeId(String id) {
        if (id == null || id.isBlank()) {
            return null;
        }
        String normalized = id.trim().toLowerCase(Locale.ROOT).replace(' ', '_');
        return VALID_ID.matcher(normalized).matches() ? normalized : null;
    }

    /**
     * Returns the child keys of guild.guilds in a new list; "main" is added only when that section
     * has no keys and the legacy location loads, which needs its world to be loaded.
     */
    public List<String> guildIds() {
        List<String> ids = new ArrayList<>();
        ConfigurationSection section = plugin.getConfig().getConfigurationSection("guild.guilds");
        if (section != null) {
            ids.addAll(section.getKeys(false));
        }
        if (ids.isEmpty() && legacyLocation() != null) {
            ids.add(LEGACY_GUILD_ID);
        }
        return ids;
    }

    public boolean hasGuilds() {
        return !guildIds().isEmpty();
    }

    public boolean guildExists(String id) {
        String normalized = normalizeId(id);
        return normalized != null && guildIds().contains(normalized);
    }

    /**
     * Uses guild.default when it names an existing guild, otherwise the first id; null when there
     * are no guilds.
     */
    public String defaultGuildId() {
        List<String> ids = guildIds();
        if (ids.isEmpty()) {
            return null;
        }
        String configuredDefault = normalizeId(plugin.getConfig().getString("guild.default"));
        if (configuredDefault != null && ids.contains(configuredDefault)) {
            return configuredDefault;
        }
        return ids.get(0);
    }

    /**
     * Tries the configured display-name first, then "Main Guild" for the legacy id, then
     * humanName; an invalid id gives "Guild".
     */
    public String displayName(String id) {
        String normalized = normalizeId(id);
        if (normalized == null) {
            return "Guild";
        }
        String configured = plugin.getConfig().getString(guildPath(normalized) + ".display-name");
        if (configured != null && !configured.isBlank()) {
            return configured;
        }
        if (LEGACY_GUILD_ID.equals(normalized)) {
            return "Main Guild";
        }
        return humanName(normalized);
    }

    public Location guildLocation() {
        String id = defaultGuildId();
        return id == null ? null : guildLocation(id);
    }

    /**
     * Null when the stored world is not loaded; only the legacy id falls back to guild.location.
     */
    public Location guildLocation(String id) {
        String normalized = normalizeId(id);
        if (normalized == null) {
            return null;
        }
        Location location = locationAt(guildPath(normalized) + ".location");
        if (location != null) {
            return location;
        }
        return LEGACY_GUILD_ID.equals(normalized) ? legacyLocation() : null;
    }

    public SafeZone guildArea() {
        String id = defaultGuildId();
        return id == null ? null : guildArea(id);
    }

    /**
     * The zone is named guild:<id>; an area marked enabled false reads as absent, which for the
     * legacy id falls through to guild.area.
     */
    public SafeZone guildArea(String id) {
        String normalized = normalizeId(id);
        if (normalized == null) {
            return null;
        }
        SafeZone area = areaAt("guild:" + normalized, guildPath(normalized) + ".area");
        if (area != null) {
            return area;
        }
        return LEGACY_GUILD_ID.equals(normalized) ? legacyArea() : null;
    }

    /**
     * Invalid ids and locations without a world are ignored without saving; location and area must
     * not be null. A blank display name becomes humanName(id), and the saved guild becomes the
     * default only if none is set.
     */
    public void saveGuild(String id, String displayName, SafeZone area, Location location) {
        String normalized = normalizeId(id);
        if (normalized == null || location.getWorld() == null) {
            return;
        }
        String path = guildPath(normalized);
        plugin.getConfig().set(path + ".display-name", displayName == null || displayName.isBlank()
                ? humanName(normalized)
                : displayName.trim());
        saveLocation(path + ".location", location);
        saveArea(path + ".area", area);
        if (plugin.getConfig().getString("guild.default") == null) {
            plugin.getConfig().set("guild.default", normalized);
        }
        // After this, lookups of "main" no longer fall back to the legacy keys.
        clearLegacyGuild();
        plugin.saveConfig();
    }

    /**
     * Only updates a guild that already exists; otherwise returns false and saves nothing.
     */
    public boolean setGuildLocation(String id, Location location) {
        String normalized = normalizeId(id);
        if (normalized == null || location.getWorld() == null || !guildExists(normalized)) {
            return false;
        }
        saveLocation(guildPath(normalized) + ".location", location);
        plugin.saveConfig();
        return true;
    }

    /**
     * With no guilds, first creates one under guild.default-new-id (or "main") and makes it the
     * default; writing its display-name puts the id into guildIds, so the existence check in the
     * delegate passes.
     */
    public void setGuildLocation(Location location) {
        String id = defaultGuildId();
        if (id == null) {
            id = plugin.getConfig().getString("guild.default-new-id", LEGACY_GUILD_ID);
            plugin.getConfig().set(guildPath(id) + ".display-name", humanName(id));
            plugin.getConfig().set("guild.default", id);
        }
        setGuildLocation(id, location);
    }

    public boolean renameGuild(String id, String displayName) {
        String normalized = normalizeId(id);
        if (normalized == null || displayName == null || displayName.isBlank() || !guildExists(normalized)) {
            return false;
        }
        plugin.getConfig().set(guildPath(normalized) + ".display-name", displayName.trim());
        plugin.saveConfig();
        return true;
    }

    public boolean removeGuild(String id) {
        String normalized = normalizeId(id);
        if (normalized == null || !guildExists(normalized)) {
            return false;
        }
        // Setting the path to null removes the whole guild subtree.
        plugin.getConfig().set(guildPath(normalized), null);
        if (LEGACY_GUILD_ID.equals(normalized)) {
            clearLegacyGuild();
        }
        // Ids are reread after removal, so a removed default moves to the first remaining guild,
        // or is cleared when none remain.
        List<String> remaining = guildIds();
        if (normalized.equals(normalizeId(plugin.getConfig().getString("guild.default")))) {
            plugin.getConfig().set("guild.default", remaining.isEmpty() ? null : remaining.get(0));
        }
        plugin.saveConfig();
        return true;
    }

    public boolean isMember(Player player) {
        return questService.isGuildMember(player);
    }

    public void join(Player player) {
        questService.setGuildMember(player, true);
    }

    /**
     * Missing key counts as required.
     */
    public boolean requiresMembership() {
        return plugin.getConfig().getBoolean("guild.require-membership", true);
    }

    private String guildPath(String id) {
        return "guild.guilds." + id;
    }

    /**
     * Stores exact coordinates plus yaw and pitch, so locationAt restores facing as well as
     * position.
     */
    private void saveLocation(String path, Location location) {
        plugin.getConfig().set(path + ".world", location.getWorld().getName());
        plugin.getConfig().set(path + ".x", location.getX());
        plugin.getConfig().set(path + ".y", location.getY());
        plugin.getConfig().set(path + ".z", location.getZ());
        plugin.getConfig().set(path + ".yaw", location.getYaw());
        plugin.getConfig().set(path + ".pitch", location.getPitch());
    }

    /**
     * Only the world key is required; missing coordinates read as 0. Returns null if that world is
     * not currently loaded.
     */
    private Location locationAt(String path) {
        String worldName = plugin.getConfig().getString(path + ".world");
        if (worldName == null) {
            return null;
        }
        World world = Bukkit.getWorld(worldName);
        if (world == null) {
            return null;
        }
        return new Location(
                world,
                plugin.getConfig().getDouble(path + ".x"),
                plugin.getConfig().getDouble(path + ".y"),
                plugin.getConfig().getDouble(path + ".z"),
                (float) plugin.getConfig().getDouble(path + ".yaw"),
                (float) plugin.getConfig().getDouble(path + ".pitch")
        );
    }

    /**
     * Always writes enabled as true, so saving an area turns it back on.
     */
    private void saveArea(String path, SafeZone area) {
        plugin.getConfig().set(path + ".enabled", true);
        plugin.getConfig().set(path + ".world", area.worldName());
        plugin.getConfig().set(path + ".min.x", area.minX());
        plugin.getConfig().set(path + ".min.y", area.minY());
        plugin.getConfig().set(path + ".min.z", area.minZ());
        plugin.getConfig().set(path + ".max.x", area.maxX());
        plugin.getConfig().set(path + ".max.y", area.maxY());
        plugin.getConfig().set(path + ".max.z", area.maxZ());
    }

    /**
     * A missing enabled key counts as enabled. Unlike locationAt, the world is kept by name and
     * need not be loaded, and the bounds are used as stored without reordering min and max.
     */
    private SafeZone areaAt(String name, String path) {
        if (!plugin.getConfig().getBoolean(path + ".enabled", true)) {
            return null;
        }
        String worldName = plugin.getConfig().getString(path + ".world");
        if (worldName == null) {
            return null;
        }
        return new SafeZone(
                name,
                worldName,
                plugin.getConfig().getInt(path + ".min.x"),
                plugin.getConfig().getInt(path + ".min.y"),
                plugin.getConfig().getInt(path + ".min.z"),
                plugin.getConfig().getInt(path + ".max.x"),
                plugin.getConfig().getInt(path + ".max.y"),
                plugin.getConfig().getInt(path + ".max.z")
        );
    }

    private Location legacyLocation() {
        return locationAt("guild.location");
    }

    private SafeZone legacyArea() {
        return areaAt("guild:main", "guild.area");
    }

    private void clearLegacyGuild() {
        plugin.getConfig().set("guild.location", null);
        plugin.getConfig().set("guild.area", null);
    }

    /**
     * Splits on hyphens and underscores and capitalises each non-blank piece: "iron-forge_hall"
     * gives "Iron Forge Hall"; an id made only of separators gives "Guild".
     */
    private String humanName(String id) {
        String[] parts = id.replace('-', '_').split("_");
        StringBuilder builder = new StringBuilder();
        for (String part : parts) {
            if (part.isBlank()) {
                continue;
            }
            if (!builder.isEmpty()) {
                builder.append(' ');
            }
            builder.append(Character.toUpperCase(part.charAt(0)));
            if (part.length() > 1) {
                builder.append(part.substring(1));
            }
        }
        return builder.isEmpty() ? "Guild" : builder.toString();
    }
}
