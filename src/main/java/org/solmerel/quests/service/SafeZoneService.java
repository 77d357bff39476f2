/*
 * Keeps box-shaped safe zones, built from per-guild areas and two configuration roots, and
 * enforces them through Bukkit events. reload rebuilds the name map and a per-world index that
 * every location test goes through, and saveZone and deleteZone write the configuration and then
 * call reload. Movement, teleport and join events schedule updatePlayer for the next tick, which
 * compares the player's current zone with the name stored for them and drives enter and exit.
 * Enter and exit switch game modes and show subtitles, keeping the mode a player had before entry
 * so it can be given back. Block, explosion and PvP handlers only read zone membership and cancel
 * or filter the event.
 */
package org.solmerel.quests.service;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.solmerel.quests.BreadQuestsPlugin;
import org.solmerel.quests.model.SafeZone;
import org.solmerel.quests.util.Text;
import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockExplodeEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerTeleportEvent;

public class SafeZoneService implements Listener {
    private final BreadQuestsPlugin plugin;
    /**
     * Keyed by zone name in insertion order: guild areas come first, then configured zones, so a
     * later put under the same name replaces the zone but keeps its first slot.
     */
    private final Map<String, SafeZone> zones = new LinkedHashMap<>();
    /**
     * Built by rebuildWorldIndex from zones, and must be cleared before each rebuild or zones
     * would be listed twice.
     */
    private final Map<String, List<SafeZone>> zonesByWorld = new HashMap<>();
    /**
     * Name of the zone each tracked player was last seen in; a missing entry means the player is
     * treated as outside.
     */
    private final Map<UUID, String> insideZones = new HashMap<>();
    /**
     * Mode a player had before enter changed it; filled only for players without the bypass
     * permission.
     */
    private final Map<UUID, GameMode> previousModes = new HashMap<>();
    private boolean enabled;
    private boolean disablePvp;
    private boolean rememberPreviousGameMode;
    private GameMode enterGameMode;
    private GameMode exitGameMode;
    /**
     * Title timings as passed to sendTitle, in ticks.
     */
    private int titleFadeIn;
    private int titleStay;
    private int titleFadeOut;

    public SafeZoneService(BreadQuestsPlugin plugin) {
        this.plugin = plugin;
        reload();
    }

    /**
     * Settings load first because reloadSettings may clear tracking when the service is disabled;
     * the index is rebuilt last, after every source has filled zones.
     */
    public void reload() {
        zones.clear();
        zonesByWorld.clear();
        reloadSettings();
        loadGuildAreas();

        loadConfiguredZones("safezone.zones");
        // The second root loads after the first, so a name present in both ends up with the
        // "safe-zones.zones" bounds.
        loadConfiguredZones("safe-zones.zones");
        rebuildWorldIndex();
    }

    private void loadConfiguredZones(String path) {
        ConfigurationSection section = plugin.getConfig().getConfigurationSection(path);
        if (section == null) return;
        for (String key : section.getKeys(false)) {
            ConfigurationSection z = section.getConfigurationSection(key);
            if (z == null) continue;
            // Missing coordinates read as 0 and a missing world as an empty name, which no loaded
            // world matches in findZone.
            zones.put(key, new SafeZone(key, z.getString("world",""), z.getInt("min.x"), z.getInt("min.y"), z.getInt("min.z"), z.getInt("max.x"), z.getInt("max.y"), z.getInt("max.z")));
        }
    }

    public void refreshAll() {
        for (Player player : Bukkit.getOnlinePlayers()) updatePlayer(player);
    }

    public Map<String, SafeZone> zones() { return zones; }

    /**
     * Lists only names that exist in either configuration root and also loaded into zones,
     * skipping any that start with "guild:"; the map drops duplicates across the two roots.
     */
    public List<String> safeZoneNames() {
        Map<String, SafeZone> names = new LinkedHashMap<>();
        addSafeZoneNames(names, "safezone.zones");
        addSafeZoneNames(names, "safe-zones.zones");
        return new ArrayList<>(names.keySet());
    }

    /**
     * Writes only under "safezone.zones"; reload then reads this over any same-named entry already
     * in memory.
     */
    public void saveZone(SafeZone zone) {
        String path = "safezone.zones." + zone.name();
        plugin.getConfig().set(path + ".world", zone.worldName());
        plugin.getConfig().set(path + ".min.x", zone.minX());
        plugin.getConfig().set(path + ".min.y", zone.minY());
        plugin.getConfig().set(path + ".min.z", zone.minZ());
        plugin.getConfig().set(path + ".max.x", zone.maxX());
        plugin.getConfig().set(path + ".max.y", zone.maxY());
        plugin.getConfig().set(path + ".max.z", zone.maxZ());
        plugin.saveConfig();
        reload();
    }

    /**
     * Clears the name under both roots, so a zone defined in both is removed fully in one call.
     */
    public boolean deleteZone(String name) {
        if (!hasConfiguredSafeZone(name)) return false;
        plugin.getConfig().set("safezone.zones." + name, null);
        plugin.getConfig().set("safe-zones.zones." + name, null);
        plugin.saveConfig();
        reload();
        return true;
    }

    private void addSafeZoneNames(Map<String, SafeZone> target, String root) {
        ConfigurationSection section = plugin.getConfig().getConfigurationSection(root);
        if (section == null) return;
        for (String key : section.getKeys(false)) {
            SafeZone zone = zones.get(key);
            if (zone == null || zone.name().startsWith("guild:")) continue;
            target.put(key, zone);
        }
    }

    private boolean hasConfiguredSafeZone(String name) {
        return plugin.getConfig().getConfigurationSection("safezone.zones." + name) != null
                || plugin.getConfig().getConfigurationSection("safe-zones.zones." + name) != null;
    }

    /**
     * The single "guild.area" block is read only when no entry under "guild.guilds" gave an area,
     * including when that section is missing.
     */
    private void loadGuildAreas() {
        boolean loadedMulti = false;
        ConfigurationSection guilds = plugin.getConfig().getConfigurationSection("guild.guilds");
        if (guilds != null) {
            for (String guildId : guilds.getKeys(false)) {
                String path = "guild.guilds." + guildId + ".area";
                SafeZone zone = guildArea("guild:" + guildId, path);
                if (zone != null) {
                    zones.put(zone.name(), zone);
                    loadedMulti = true;
                }
            }
        }
        if (!loadedMulti) {
            SafeZone legacy = guildArea("guild:main", "guild.area");
            if (legacy != null) zones.put(legacy.name(), legacy);
        }
    }

    /**
     * Returns null when the area is switched off ("enabled" defaults to true) or has no world, so
     * such guilds add no zone.
     */
    private SafeZone guildArea(String name, String path) {
        if (!plugin.getConfig().getBoolean(path + ".enabled", true)) return null;
        String world = plugin.getConfig().getString(path + ".world");
        if (world == null) return null;
        return new SafeZone(name, world,
                plugin.getConfig().getInt(path + ".min.x"),
                plugin.getConfig().getInt(path + ".min.y"),
                plugin.getConfig().getInt(path + ".min.z"),
                plugin.getConfig().getInt(path + ".max.x"),
                plugin.getConfig().getInt(path + ".max.y"),
                plugin.getConfig().getInt(path + ".max.z")
        );
    }

    /**
     * Checks the stored name first, then the live location, so a player counts as inside right
     * after stepping in, before the deferred update has run.
     */
    public boolean isInside(Player player) { return insideZones.containsKey(player.getUniqueId()) || findZone(player.getLocation()) != null; }

    /**
     * Waits a tick so the player is fully placed in the world before their location is checked.
     */
    @EventHandler public void onJoin(PlayerJoinEvent event) { Bukkit.getScheduler().runTask(plugin, () -> updatePlayer(event.getPlayer())); }
    /**
     * A remembered mode is given back before it is forgotten, so a player who rejoins inside a zone
     * has their own mode stored again on entry, not the zone's.
     */
    @EventHandler public void onQuit(PlayerQuitEvent event) {
        insideZones.remove(event.getPlayer().getUniqueId());
        GameMode previous = previousModes.remove(event.getPlayer().getUniqueId());
        if (rememberPreviousGameMode && previous != null) event.getPlayer().setGameMode(previous);
    }

    /**
     * Only block-to-block moves trigger a check, so turning the head or moving inside one block
     * costs nothing. Deferred like a teleport, because the player still stands at the old block
     * while the move event runs.
     */
    @EventHandler(ignoreCancelled = true)
    public void onMove(PlayerMoveEvent event) {
        if (event.getTo() == null || sameBlock(event.getFrom(), event.getTo())) return;
        Bukkit.getScheduler().runTask(plugin, () -> updatePlayer(event.getPlayer()));
    }

    @EventHandler(ignoreCancelled = true)
    public void onTeleport(PlayerTeleportEvent event) { Bukkit.getScheduler().runTask(plugin, () -> updatePlayer(event.getPlayer())); }

    @EventHandler(ignoreCancelled = true)
    public void onPvp(EntityDamageByEntityEvent event) {
        // Both settings must be on. Damage is cancelled only when the attacker and the victim are
        // both players, and either one is inside a zone.
        if (!enabled || !disablePvp) return;
        // Arrows and other projectiles are traced back to the player who shot them.
        Player damager = playerFrom(event.getDamager());
        Player target = event.getEntity() instanceof Player p ? p : null;
        if (damager != null && target != null && (isInside(damager) || isInside(target))) event.setCancelled(true);
    }

    @EventHandler(ignoreCancelled = true)
    public void onBreak(BlockBreakEvent event) {
        if (!enabled) return;
        // Blocked when either the player or the block is in a zone, so a player standing outside
        // cannot break a block inside one, and the reverse; the bypass permission overrides both.
        if ((isInside(event.getPlayer()) || findZone(event.getBlock().getLocation()) != null) && !event.getPlayer().hasPermission("breadquests.bypasssafezone")) event.setCancelled(true);
    }

    @EventHandler(ignoreCancelled = true)
    public void onPlace(BlockPlaceEvent event) {
        if (!enabled) return;
        if ((isInside(event.getPlayer()) || findZone(event.getBlockPlaced().getLocation()) != null) && !event.getPlayer().hasPermission("breadquests.bypasssafezone")) event.setCancelled(true);
    }

    @EventHandler(ignoreCancelled = true)
    public void onExplode(EntityExplodeEvent event) {
        if (!enabled) return;
        // The explosion still happens; only blocks inside a zone are taken out of its damage list.
        event.blockList().removeIf(block -> findZone(block.getLocation()) != null);
    }

    @EventHandler(ignoreCancelled = true)
    public void onBlockExplode(BlockExplodeEvent event) {
        if (!enabled) return;
        event.blockList().removeIf(block -> findZone(block.getLocation()) != null);
    }

    /**
     * Three cases. Stepping into a zone with no stored name calls enter. Crossing straight from
     * one zone into another only updates the stored name, with no mode change or subtitle. Leaving
     * all zones calls exit. Staying in the same zone, or outside, does nothing.
     */
    private void updatePlayer(Player player) {
        if (!enabled) return;
        SafeZone inside = findZone(player.getLocation());
        String currentName = insideZones.get(player.getUniqueId());

        if (inside != null && currentName == null) {
            enter(player, inside);
        } else if (inside != null && !inside.name().equals(currentName)) {
            insideZones.put(player.getUniqueId(), inside.name());
        } else if (inside == null && currentName != null) {
            exit(player);
        }
    }

    private void enter(Player player, SafeZone zone) {
        insideZones.put(player.getUniqueId(), zone.name());
        // Bypass players are still tracked, so they get the subtitle, but their game mode is left
        // alone.
        if (!player.hasPermission("breadquests.bypasssafezone")) {
            previousModes.put(player.getUniqueId(), player.getGameMode());
            player.setGameMode(enterGameMode);
        }
        sendSubtitle(player, plugin.getConfig().getString("messages.safezone-enter", "&aIn safe zone"));
    }

    private void exit(Player player) {
        insideZones.remove(player.getUniqueId());
        if (!player.hasPermission("breadquests.bypasssafezone")) {
            if (rememberPreviousGameMode) {
                // With no stored mode, for example a bypass player or one whose entry was lost,
                // the player falls back to SURVIVAL.
                player.setGameMode(previousModes.getOrDefault(player.getUniqueId(), GameMode.SURVIVAL));
            } else {
                player.setGameMode(exitGameMode);
            }
            // Cleared even when the exit mode came from the setting, so a stale mode is not reused
            // on a later exit.
            previousModes.remove(player.getUniqueId());
        }
        sendSubtitle(player, plugin.getConfig().getString("messages.safezone-exit", "&cOut of safe zone"));
    }

    private void sendSubtitle(Player player, String message) {
        // An empty main title leaves only the coloured subtitle on screen.
        player.sendTitle("", Text.color(message), titleFadeIn, titleStay, titleFadeOut);
    }

    private SafeZone findZone(Location location) {
        if (location == null || location.getWorld() == null) return null;
        // Returns the first matching zone in index order, so where zones overlap, the
        // earlier-loaded one (guild areas first) gives the name.
        for (SafeZone zone : zonesByWorld.getOrDefault(location.getWorld().getName(), Collections.emptyList())) {
            if (zone.contains(location)) return zone;
        }
        return null;
    }


    private boolean sameBlock(Location a, Location b) {
        // A null world on either side counts as a different block, so the move is still checked.
        return a.getWorld() != null && b.getWorld() != null
                && a.getWorld().equals(b.getWorld())
                && a.getBlockX() == b.getBlockX()
                && a.getBlockY() == b.getBlockY()
                && a.getBlockZ() == b.getBlockZ();
    }

    private void reloadSettings() {
        enabled = safezoneBoolean("enabled", true);
        disablePvp = safezoneBoolean("disable-pvp", true);
        rememberPreviousGameMode = safezoneBoolean("remember-previous-game-mode", false);
        enterGameMode = configuredMode("enter-game-mode", GameMode.ADVENTURE);
        exitGameMode = configuredMode("exit-game-mode", GameMode.SURVIVAL);
        titleFadeIn = safezoneInt("title-fade-in", 0);
        titleStay = safezoneInt("title-stay", 35);
        titleFadeOut = safezoneInt("title-fade-out", 10);
        // When disabled, tracking is dropped without restoring any modes, and updatePlayer stops
        // before doing anything.
        if (!enabled) {
            insideZones.clear();
            previousModes.clear();
        }
    }

    private void rebuildWorldIndex() {
        for (SafeZone zone : zones.values()) {
            zonesByWorld.computeIfAbsent(zone.worldName(), ignored -> new ArrayList<>()).add(zone);
        }
    }

    private GameMode configuredMode(String path, GameMode fallback) {
        // Accepts any case, so "creative" becomes CREATIVE; an unknown name such as "flying" makes
        // valueOf throw, and the fallback is used.
        try { return GameMode.valueOf(safezoneString(path, fallback.name()).toUpperCase()); }
        catch (IllegalArgumentException ignored) { return fallback; }
    }

    private boolean safezoneBoolean(String key, boolean fallback) {
        String newPath = "safezone." + key;
        // The "safezone." key wins whenever it is present, even if the "safe-zones." key is also
        // set.
        if (plugin.getConfig().contains(newPath)) return plugin.getConfig().getBoolean(newPath, fallback);
        return plugin.getConfig().getBoolean("safe-zones." + key, fallback);
    }

    private int safezoneInt(String key, int fallback) {
        String newPath = "safezone." + key;
        if (plugin.getConfig().contains(newPath)) return plugin.getConfig().getInt(newPath, fallback);
        return plugin.getConfig().getInt("safe-zones." + key, fallback);
    }

    private String safezoneString(String key, String fallback) {
        String newPath = "safezone." + key;
        if (plugin.getConfig().contains(newPath)) return plugin.getConfig().getString(newPath, fallback);
        return plugin.getConfig().getString("safe-zones." + key, fallback);
    }

    private Player playerFrom(Entity entity) {
        if (entity instanceof Player p) return p;
        // A projectile counts only when its shooter is a player; shots from dispensers or mobs
        // give null.
        if (entity instanceof Projectile projectile && projectile.getShooter() instanceof Player p) return p;
        return null;
    }
}
