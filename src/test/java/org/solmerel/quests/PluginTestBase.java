package org.solmerel.quests;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.scoreboard.DisplaySlot;
import org.bukkit.scoreboard.Objective;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

/**
 * Starts the plugin on the stand-in server as a server does (plugin.yml, data folder), with one
 * world, and offers the player's side: commands, events, ticks and what players receive.
 */
abstract class PluginTestBase {
    @TempDir
    Path pluginsDir;
    Server server;
    World world;
    BreadQuestsPlugin plugin;
    boolean disabled;

    @BeforeEach
    void startServer() throws Exception {
        server = new Server();
        world = server.createWorld("world");
        plugin = (BreadQuestsPlugin) server.enable(pluginsDir.toFile());
    }

    @AfterEach
    void stopServer() {
        if (!disabled) {
            server.disable();
        }
    }

    Path dataFolder() {
        return pluginsDir.resolve("BreadQuests");
    }

    Player op(String name) {
        Player player = server.join(name);
        player.setOp(true);
        return player;
    }

    /** Runs a command line and returns the last message the sender received. */
    String run(Player player, String line) {
        server.dispatch(player, line);
        return last(player.getMessages());
    }

    String console(String line) {
        server.dispatch(server.getConsole(), line);
        return last(server.getConsole().getMessages());
    }

    static String last(List<String> messages) {
        return messages.isEmpty() ? null : messages.get(messages.size() - 1);
    }

    <T extends Event> T fire(T event) {
        return server.getPluginManager().callEvent(event);
    }

    /** Writes config values as an owner would edit config.yml, then runs /quest admin reload. */
    void configure(Map<String, Object> values) {
        values.forEach(plugin.getConfig()::set);
        plugin.saveConfig();
        console("/quest admin reload");
    }

    /** Every quest of config.yml becomes a daily quest, so each quest type can be played. */
    void allQuestsDaily() {
        configure(Map.of("settings.daily-quest-count", 10));
    }

    /** A quest's progress as saved in data.yml (with settings.persist-daily-quests on), or -1. */
    int progress(Player player, String questId) {
        return YamlConfiguration.loadConfiguration(dataFolder().resolve("data.yml").toFile())
                .getInt("players." + player.getUniqueId() + ".quests." + questId + ".progress", -1);
    }

    Location at(double x, double y, double z) {
        return new Location(world, x, y, z);
    }

    /** The sidebar's lines from top to bottom, colour codes stripped. */
    static List<String> sidebar(Player player) {
        Objective objective = player.getScoreboard().getObjective(DisplaySlot.SIDEBAR);
        if (objective == null) {
            return List.of();
        }
        return player.getScoreboard().getEntries().stream()
                .sorted((a, b) -> objective.getScore(b).getScore() - objective.getScore(a).getScore())
                .map(ChatColor::stripColor).toList();
    }
}
