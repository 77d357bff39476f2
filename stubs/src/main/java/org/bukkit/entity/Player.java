// Stand-in for the game server's plug-in API: a player, with permissions, game mode, experience,
// scoreboard, open inventory, and the messages and titles received (colour codes stripped).
package org.bukkit.entity;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.scoreboard.Scoreboard;

public class Player extends LivingEntity implements CommandSender, OfflinePlayer {
    private final String name;
    private final Map<String, Boolean> permissions = new HashMap<>();
    private final List<String> messages = new ArrayList<>();
    private final List<Component> components = new ArrayList<>();
    private final List<String> titles = new ArrayList<>();
    private boolean online;
    private boolean op;
    private GameMode gameMode = GameMode.SURVIVAL;
    private int totalExperience;
    private Scoreboard scoreboard;
    private Inventory openInventory;

    /** The id is derived from the name, as an offline-mode server does. */
    public Player(String name, Location location) {
        super(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), EntityType.PLAYER, location);
        this.name = name;
        this.scoreboard = Bukkit.getScoreboardManager().getMainScoreboard();
    }

    @Override
    public String getName() {
        return name;
    }

    public boolean isOnline() {
        return online;
    }

    public void setOnline(boolean online) {
        this.online = online;
    }

    public void setOp(boolean op) {
        this.op = op;
    }

    /** Grants or revokes one permission, overriding the op status and plugin.yml defaults. */
    public void setPermission(String permission, boolean value) {
        permissions.put(permission, value);
    }

    @Override
    public boolean hasPermission(String permission) {
        return permissions.getOrDefault(permission, op || Bukkit.getServer().isPermissionDefault(permission));
    }

    @Override
    public void sendMessage(String message) {
        String plain = ChatColor.stripColor(message);
        messages.add(plain);
        Bukkit.getServer().deliver(name, plain);
    }

    @Override
    public void sendMessage(Component message) {
        components.add(message);
        CommandSender.super.sendMessage(message);
    }

    public List<String> getMessages() {
        return messages;
    }

    public List<Component> getComponents() {
        return components;
    }

    public void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut) {
        // Fade times are ignored here; title and subtitle are stored joined into one string rather
        // than shown.
        titles.add(ChatColor.stripColor(title + subtitle));
    }

    public List<String> getTitles() {
        return titles;
    }

    public GameMode getGameMode() {
        return gameMode;
    }

    public void setGameMode(GameMode gameMode) {
        this.gameMode = gameMode;
    }

    public void giveExp(int amount) {
        // Only the total grows here; a server also raises the level and the progress bar.
        totalExperience += amount;
    }

    public int getTotalExperience() {
        return totalExperience;
    }

    public Scoreboard getScoreboard() {
        return scoreboard;
    }

    public void setScoreboard(Scoreboard scoreboard) {
        this.scoreboard = scoreboard;
    }

    public void openInventory(Inventory inventory) {
        openInventory = inventory;
    }

    public void closeInventory() {
        openInventory = null;
    }

    public Inventory getOpenInventory() {
        return openInventory;
    }

    public Location getEyeLocation() {
        // A fixed standing eye height here; a server lowers it while the player sneaks or swims.
        return getLocation().add(0, 1.62, 0);
    }

    /** Fires PlayerTeleportEvent and moves the player unless a listener cancelled it. */
    @Override
    public boolean teleport(Location target) {
        // The event carries no destination here, so listeners cannot redirect the teleport as they
        // can on a server.
        if (Bukkit.getPluginManager().callEvent(new PlayerTeleportEvent(this)).isCancelled()) {
            return false;
        }
        return super.teleport(target);
    }

    /** A walk: fires PlayerMoveEvent while the player still stands at the old place, as a server does. */
    public boolean move(Location target) {
        if (Bukkit.getPluginManager().callEvent(new PlayerMoveEvent(this, getLocation(), target)).isCancelled()) {
            return false;
        }
        return super.teleport(target);
    }
}
