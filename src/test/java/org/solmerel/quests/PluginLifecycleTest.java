/*
 * Tests plugin start, stop and reload. Enabling writes the default config.yml, binds the quest,
 * safezone and qteam commands and starts the sidebar task. A later start leaves an edited config
 * untouched and logs a line. Disabling writes out quest progress and teams that were not saved
 * yet. Reload pushes edited config.yml and teams.yml into the services.
 */
package org.solmerel.quests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.entity.Player;
import org.bukkit.Material;
import org.bukkit.event.block.BlockBreakEvent;
import org.solmerel.quests.command.QTeamCommand;
import org.solmerel.quests.command.QuestCommand;
import org.solmerel.quests.command.SafeZoneCommand;
import org.junit.jupiter.api.Test;

class PluginLifecycleTest extends PluginTestBase {

    @Test
    void enableWritesConfigRegistersCommandsStartsTasksAndLogs() throws Exception {
        // The default config carries the stone_breaker quest.
        assertTrue(Files.readString(dataFolder().resolve("config.yml")).contains("stone_breaker"));
        assertInstanceOf(QuestCommand.class, server.getPluginCommand("quest").getTabCompleter());
        assertInstanceOf(SafeZoneCommand.class, server.getPluginCommand("safezone").getExecutor());
        assertInstanceOf(QTeamCommand.class, server.getPluginCommand("qteam").getExecutor());

        Player alex = server.join("Alex");
        // One second of ticks lets the scoreboard task draw the sidebar.
        server.tick(20);
        assertFalse(sidebar(alex).isEmpty(), "the scoreboard task draws the sidebar");

        // A second start keeps the owner's config.yml and logs that it is enabled.
        server.disable();
        // The file is replaced while the plugin is stopped, so the next start must find and keep
        // this content.
        Path config = dataFolder().resolve("config.yml");
        Files.writeString(config, "settings:\n  daily-quest-count: 1\n");
        List<String> logged = new ArrayList<>();
        // The handler sits on the logger named BreadQuests only during enabling, and the finally
        // block removes it even if the start throws.
        Logger logger = Logger.getLogger("BreadQuests");
        Handler handler = new Handler() {
            @Override
            public void publish(LogRecord record) {
                logged.add(record.getMessage());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        };
        logger.addHandler(handler);
        try {
            // A new server and world replace the disabled ones, and the fields are reassigned so
            // that @AfterEach stops the new server.
            server = new Server();
            server.createWorld("world");
            plugin = (BreadQuestsPlugin) server.enable(pluginsDir.toFile());
        } finally {
            logger.removeHandler(handler);
        }
        // The identical content shows the start wrote nothing into config.yml.
        assertEquals("settings:\n  daily-quest-count: 1\n", Files.readString(config));
        assertTrue(logged.contains("BreadQuests enabled."));
    }

    @Test
    void disableSavesQuestStateAndTeams() throws Exception {
        // Per-change saving is off and the interval is 0, and the next assertion confirms that
        // data.yml does not yet hold the progress.
        configure(Map.of("settings.persist-daily-quests", true, "settings.daily-quest-count", 10,
                "settings.progress-save-every-change", false, "settings.progress-save-interval-seconds", 0));
        Player alex = server.join("Alex");
        run(alex, "/qteam create Bakers");
        // Deleting teams.yml lets the test show that disable writes the team again from memory.
        Files.delete(dataFolder().resolve("teams.yml"));
        world.getBlockAt(5, 64, 5).setType(Material.STONE, false);
        fire(new BlockBreakEvent(world.getBlockAt(5, 64, 5), alex));
        assertFalse(Files.readString(dataFolder().resolve("data.yml")).contains("progress: 1"));

        server.disable();
        // Marks the server as stopped so that @AfterEach does not disable it a second time.
        disabled = true;
        assertTrue(Files.readString(dataFolder().resolve("data.yml")).contains("progress: 1"));
        assertTrue(Files.readString(dataFolder().resolve("teams.yml")).contains("bakers"));
    }

    @Test
    void reloadReadsEditedConfigIntoEveryService() throws Exception {
        Path config = dataFolder().resolve("config.yml");
        // Edits the file on disk as an owner would; the appended messages block sets the prefix to
        // "[Q] ".
        Files.writeString(config, Files.readString(config).replace("reward-xp: 40", "reward-xp: 99")
                + "messages:\n  prefix: '[Q] '\n");
        Files.writeString(dataFolder().resolve("teams.yml"), "teams:\n  millers:\n    display-name: Millers\n");

        // The reply already carries the new prefix, so messages are reloaded before the reply is
        // sent.
        assertEquals("[Q] Reloaded BreadQuests.", console("/quest admin reload"));
        assertTrue(console("/quest admin quest info stone_breaker").endsWith("xp=99"));
        // The millers team from the edited teams.yml is read back with its display name and no
        // members.
        assertEquals("[Q] Teams: Millers (millers, 0 members)", console("/qteam list"));
    }
}
