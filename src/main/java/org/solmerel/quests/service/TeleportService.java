/*
 * Schedules a delayed guild teleport for each player and cancels it if the player leaves the
 * starting block, deals or takes damage from an entity, or quits. The pending map, keyed by player
 * UUID, is the shared state. startGuildTeleport adds an entry with its scheduled task, and finish
 * or cancel removes it, so whichever runs first wins and the other finds nothing. The destination
 * is looked up again when the delay ends, so a guild location removed in the meantime stops the
 * teleport with a message.
 */
package org.solmerel.quests.service;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.solmerel.quests.BreadQuestsPlugin;
import org.solmerel.quests.util.Text;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.scheduler.BukkitTask;

/** Delayed guild teleports that are cancelled by moving, fighting or quitting. */
public class TeleportService implements Listener {

    private final BreadQuestsPlugin plugin;
    private final GuildService guildService;
    private final SafeZoneService safeZoneService;
    /**
     * Holds at most one pending teleport per player, and an entry exists only from scheduling
     * until finish, cancel or cancelAll removes it.
     */
    private final Map<UUID, PendingTeleport> pending = new HashMap<>();

    public TeleportService(BreadQuestsPlugin plugin, GuildService guildService, SafeZoneService safeZoneService) {
        this.plugin = plugin;
        this.guildService = guildService;
        this.safeZoneService = safeZoneService;
    }

    /** Begins a teleport to the default guild. */
    public void startGuildTeleport(Player player) {
        startGuildTeleport(player, guildService.defaultGuildId());
    }

    /** Begins a delayed teleport to the given guild, joining it first when membership is required. */
    public void startGuildTeleport(Player player, String guildId) {
        // A null id and an unknown id both get the same no-guild message before any other check
        // runs.
        if (guildId == null || !guildService.guildExists(guildId)) {
            Text.send(player, plugin.prefix(), plugin.getConfig().getString("messages.no-guild", "&cThe adventure guild is not set yet."));
            return;
        }
        Location destination = guildService.guildLocation(guildId);
        if (destination == null) {
            Text.send(player, plugin.prefix(), plugin.getConfig().getString("messages.no-guild", "&cThe adventure guild is not set yet."));
            return;
        }
        if (guildService.requiresMembership() && !guildService.isMember(player)) {
            guildService.join(player);
            Text.send(player, plugin.prefix(), plugin.getConfig().getString("messages.joined-guild", "&aYou joined the Adventure Guild."));
        }
        if (plugin.getConfig().getBoolean("guild.require-safezone-for-teleport", false) && !safeZoneService.isInside(player)) {
            Text.send(player, plugin.prefix(), "&cYou must be inside a safe zone to teleport to the guild.");
            return;
        }
        // A second request while one is pending is refused, and the running timer is not
        // restarted.
        if (pending.containsKey(player.getUniqueId())) {
            Text.send(player, plugin.prefix(), plugin.getConfig().getString("messages.already-teleporting", "&cYou are already teleporting."));
            return;
        }
        // Negative configured delays are clamped to zero. The value is in seconds and becomes
        // ticks below, so 5 gives 100 ticks.
        int delay = Math.max(0, plugin.getConfig().getInt("guild.teleport-delay-seconds", 5));
        Text.send(player, plugin.prefix(), plugin.getConfig()
                .getString("messages.teleport-start", "&eTeleporting to the guild in &f{seconds}&e seconds. Do not move or fight.")
                .replace("{seconds}", Integer.toString(delay))
                .replace("{guild}", guildService.displayName(guildId)));

        Location origin = player.getLocation();
        // The server runs at 20 ticks per second. The lambda captures only the UUID, so finish
        // looks the player up again when it runs.
        BukkitTask bukkitTask = Bukkit.getScheduler().runTaskLater(plugin, () -> finish(player.getUniqueId()), delay * 20L);
        pending.put(player.getUniqueId(), new PendingTeleport(origin, bukkitTask, guildId));
    }

    @EventHandler(ignoreCancelled = true)
    public void onMove(PlayerMoveEvent event) {
        PendingTeleport task = pending.get(event.getPlayer().getUniqueId());
        if (task == null) {
            return;
        }

        Location origin = task.origin();

        Location now = event.getTo();

        if (now == null) {
            return;
        }

        // Comparing block coordinates rather than exact positions lets a player look around or
        // shift within the starting block. Moving from x 10.2 to 10.9 stays in block 10 and keeps
        // the teleport, but moving to 11.0 cancels it. A world change or a missing world also
        // cancels.
        if (origin.getWorld() == null
                || now.getWorld() == null
                || !origin.getWorld().equals(now.getWorld())
                || origin.getBlockX() != now.getBlockX()
                || origin.getBlockY() != now.getBlockY()
                || origin.getBlockZ() != now.getBlockZ()) {
            cancel(event.getPlayer(), true);
        }
    }

    @EventHandler(ignoreCancelled = true)
    public void onDamage(EntityDamageByEntityEvent event) {
        // Both the attacker and the victim lose their pending teleport, and the attacker includes
        // a player who fired a projectile.
        Player damaged = event.getEntity() instanceof Player player ? player : null;
        Player source = playerFrom(event.getDamager());
        if (source != null) {
            cancel(source, true);
        }
        if (damaged != null) {
            cancel(damaged, true);
        }
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        // No message is sent here because the player is leaving.
        cancel(event.getPlayer(), false);
    }

    /** Cancels all pending teleports. */
    public void cancelAll() {
        // Every scheduled task is stopped before the map is cleared, so no finish callback fires
        // afterwards.
        for (PendingTeleport task : pending.values()) {
            task.task().cancel();
        }
        pending.clear();
    }

    private void finish(UUID id) {
        // Removing the entry first means a cancel that arrives after this point finds nothing to
        // do.
        PendingTeleport task = pending.remove(id);
        Player player = Bukkit.getPlayer(id);
        if (task == null || player == null || !player.isOnline()) {
            return;
        }
        // The destination is looked up again because the guild may have been moved or removed
        // during the delay.
        Location destination = guildService.guildLocation(task.guildId());
        if (destination == null) {
            Text.send(player, plugin.prefix(), plugin.getConfig().getString("messages.no-guild", "&cThe adventure guild is not set yet."));
            return;
        }
        player.teleport(destination);
        Text.send(player, plugin.prefix(), plugin.getConfig()
                .getString("messages.teleport-complete", "&aTeleported to the Adventure Guild.")
                .replace("{guild}", guildService.displayName(task.guildId())));
    }

    private void cancel(Player player, boolean notify) {
        PendingTeleport task = pending.remove(player.getUniqueId());
        if (task == null) {
            return;
        }
        task.task().cancel();
        if (notify) {
            Text.send(player, plugin.prefix(), plugin.getConfig().getString("messages.teleport-cancelled", "&cTeleport cancelled."));
        }
    }

    private Player playerFrom(Entity entity) {
        if (entity instanceof Player player) {
            return player;
        }
        // Only a projectile whose shooter is a player counts, and any other damager gives null.
        if (entity instanceof Projectile projectile && projectile.getShooter() instanceof Player player) {
            return player;
        }
        return null;
    }

    /**
     * origin is where the player stood when the teleport was scheduled, and it is the reference
     * point for the movement check.
     */
    private record PendingTeleport(Location origin, BukkitTask task, String guildId) {}
}
