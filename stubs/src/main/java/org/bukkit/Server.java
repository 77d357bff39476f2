// Stand-in for the game server that hosts the plug-in (no real server is rebuilt here). It keeps
// the worlds, players, entities, commands, permission defaults, scoreboards and tick clock, and is
// the one harness that the tests and the start share to do the server's part: load and enable the
// plug-in from plugin.yml, join and quit players, dispatch and tab-complete commands, fire events
// (through the plugin manager), advance ticks, and disable.
package org.bukkit;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.BiConsumer;

import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scoreboard.ScoreboardManager;
import org.yaml.snakeyaml.Yaml;

public class Server {
    private final PluginManager pluginManager = new PluginManager();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final ScoreboardManager scoreboardManager = new ScoreboardManager();
    private final ConsoleCommandSender console = new ConsoleCommandSender();
    private final Map<String, World> worlds = new LinkedHashMap<>();
    private final Map<UUID, Entity> entities = new LinkedHashMap<>();
    private final Map<String, Player> players = new LinkedHashMap<>();
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final Map<String, Object> permissionDefaults = new HashMap<>();
    private BiConsumer<String, String> output = (receiver, message) -> { };
    private JavaPlugin plugin;

    /** Becomes the server that Bukkit's static methods answer for. */
    public Server() {
        Bukkit.server = this;
    }

    /**
     * Loads the plug-in as a server does: plugin.yml names its main class, its commands and its
     * permissions; the data folder is pluginsFolder/name. Then enables it.
     */
    @SuppressWarnings("unchecked")
    public JavaPlugin enable(File pluginsFolder) throws IOException, ReflectiveOperationException {
        Map<String, Object> description;
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("plugin.yml")) {
            description = new Yaml().load(in);
        }
        String name = (String) description.get("name");
        plugin = (JavaPlugin) Class.forName((String) description.get("main")).getDeclaredConstructor().newInstance();
        plugin.init(name, new File(pluginsFolder, name));
        ((Map<String, Map<String, Object>>) description.getOrDefault("commands", Map.of())).forEach((command, values) ->
                commands.put(command, new PluginCommand(command, values == null ? null : (String) values.get("usage"))));
        ((Map<String, Map<String, Object>>) description.getOrDefault("permissions", Map.of())).forEach((permission, values) ->
                permissionDefaults.put(permission, values == null ? null : values.get("default")));
        plugin.onEnable();
        return plugin;
    }

    /** Disables the plug-in, then drops its tasks and listeners. */
    public void disable() {
        plugin.onDisable();
        scheduler.cancelTasks();
        pluginManager.clear();
    }

    /** plugin.yml's default for a permission: true for "true"; "op" and undeclared ones need op. */
    public boolean isPermissionDefault(String permission) {
        return "true".equals(String.valueOf(permissionDefaults.get(permission)));
    }

    public World createWorld(String name) {
        return worlds.computeIfAbsent(name, World::new);
    }

    public World getWorld(String name) {
        return worlds.get(name);
    }

    /** A player comes online at the first world's spawn, or where they left; fires PlayerJoinEvent. */
    public Player join(String name) {
        Player player = players.computeIfAbsent(name.toLowerCase(Locale.ROOT),
                key -> new Player(name, worlds.values().iterator().next().getSpawnLocation()));
        player.setOnline(true);
        addEntity(player);
        pluginManager.callEvent(new PlayerJoinEvent(player));
        return player;
    }

    /** Fires PlayerQuitEvent while the player is still online, then takes them offline. */
    public void quit(Player player) {
        pluginManager.callEvent(new PlayerQuitEvent(player));
        player.setOnline(false);
        removeEntity(player);
    }

    public List<Player> getOnlinePlayers() {
        return players.values().stream().filter(Player::isOnline).toList();
    }

    public Player getPlayer(UUID id) {
        return getOnlinePlayers().stream().filter(player -> player.getUniqueId().equals(id)).findFirst().orElse(null);
    }

    public Player getPlayer(String name) {
        Player player = players.get(name.toLowerCase(Locale.ROOT));
        return player != null && player.isOnline() ? player : null;
    }

    /** A known player, online or not; for an unknown id, one whose name is unknown. */
    public OfflinePlayer getOfflinePlayer(UUID id) {
        return players.values().stream().filter(player -> player.getUniqueId().equals(id))
                .map(OfflinePlayer.class::cast).findFirst().orElse(() -> null);
    }

    public <T extends Entity> T addEntity(T entity) {
        entities.put(entity.getUniqueId(), entity);
        return entity;
    }

    public void removeEntity(Entity entity) {
        entities.remove(entity.getUniqueId());
    }

    /** Null for an entity whose chunk is not loaded, as on a server. */
    public Entity getEntity(UUID id) {
        Entity entity = entities.get(id);
        return entity == null || entity.getWorld().isChunkLoaded(entity.getLocation().getBlockX() >> 4,
                entity.getLocation().getBlockZ() >> 4) ? entity : null;
    }

    public PluginCommand getPluginCommand(String name) {
        return commands.get(name.toLowerCase(Locale.ROOT));
    }

    /** Runs a typed command line such as "/quest admin reload" for the sender. */
    public boolean dispatch(CommandSender sender, String line) {
        String[] words = line.trim().replaceFirst("^/", "").split(" +");
        PluginCommand command = getPluginCommand(words[0]);
        if (command == null || command.getExecutor() == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return false;
        }
        if (!command.getExecutor().onCommand(sender, command, words[0], Arrays.copyOfRange(words, 1, words.length))) {
            sender.sendMessage(command.getUsage());
        }
        return true;
    }

    /** Completions for a partly typed line; a trailing space starts a new, empty argument. */
    public List<String> tabComplete(CommandSender sender, String line) {
        String[] words = line.replaceFirst("^/", "").split(" ", -1);
        PluginCommand command = getPluginCommand(words[0]);
        if (command == null || command.getTabCompleter() == null) {
            return List.of();
        }
        return command.getTabCompleter().onTabComplete(sender, command, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    public void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            scheduler.tick();
        }
    }

    public ConsoleCommandSender getConsole() {
        return console;
    }

    /** Where each received message goes besides the receiver's own list, e.g. standard output. */
    public void setOutput(BiConsumer<String, String> output) {
        this.output = output;
    }

    public void deliver(String receiver, String message) {
        output.accept(receiver, message);
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    public ScoreboardManager getScoreboardManager() {
        return scoreboardManager;
    }
}
