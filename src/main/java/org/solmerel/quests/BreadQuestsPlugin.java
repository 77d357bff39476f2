/*
 * Starts the quest plugin: on enable it writes the default config if none exists, builds the
 * services, wires three commands and the event listeners, and then starts the NPC and scoreboard
 * services. The services are kept in fields so that onDisable and reloadPlugin reach the same
 * instances the commands and listeners were given. Shutdown stops the scoreboard, teleports and
 * NPCs before persisting quest and team data.
 */
package org.solmerel.quests;

import org.solmerel.quests.command.QTeamCommand;
import org.solmerel.quests.command.QuestCommand;
import org.solmerel.quests.command.SafeZoneCommand;
import org.solmerel.quests.gui.QuestGuiService;
import org.solmerel.quests.listener.NpcQuestListener;
import org.solmerel.quests.listener.QuestProgressListener;
import org.solmerel.quests.service.GuildService;
import org.solmerel.quests.service.QuestNpcService;
import org.solmerel.quests.service.QuestScoreboardService;
import org.solmerel.quests.service.QuestService;
import org.solmerel.quests.service.RewardService;
import org.solmerel.quests.service.SafeZoneService;
import org.solmerel.quests.service.TeamService;
import org.solmerel.quests.service.TeleportService;
import org.bukkit.Bukkit;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.TabCompleter;
import org.bukkit.plugin.java.JavaPlugin;

public class BreadQuestsPlugin extends JavaPlugin {
    private QuestService questService;
    private RewardService rewardService;
    private GuildService guildService;
    private TeleportService teleportService;
    private SafeZoneService safeZoneService;
    private QuestGuiService questGuiService;
    private QuestScoreboardService scoreboardService;
    private QuestNpcService questNpcService;
    private TeamService teamService;

    @Override
    public void onEnable() {
        // saveDefaultConfig only copies the bundled config.yml when no file exists yet, so the
        // later getConfig reads see either the server's edited values or the shipped defaults.
        saveDefaultConfig();
        // Services must exist before commands and listeners are created, because those receive the
        // service references. The start calls come last so they run with everything already
        // registered.
        setupServices();
        registerCommands();
        registerListeners();

        questNpcService.start();
        scoreboardService.start();

        getLogger().info("BreadQuests enabled.");
    }

    @Override
    public void onDisable() {
        // Each field is null-checked because onDisable can run after onEnable stopped partway; if
        // setupServices threw midway, the fields after that point are still null.
        if (scoreboardService != null) {
            scoreboardService.stop();
        }
        if (teleportService != null) {
            teleportService.cancelAll();
        }
        if (questNpcService != null) {
            questNpcService.stop();
        }
        if (questService != null) {
            // Autosave is stopped before the final saveAll writes the current quest data.
            questService.stopAutosave();
            questService.saveAll();
        }
        if (teamService != null) {
            teamService.save();
        }
    }

    public void reloadPlugin() {
        // The config is reloaded first so every service reload below reads the new file. The
        // scoreboard is restarted last, after the data it displays has been reloaded. Guild,
        // teleport and GUI services are not reloaded here.
        reloadConfig();
        questService.reload();
        rewardService.reload();
        safeZoneService.reload();
        teamService.reload();
        questNpcService.reload();
        scoreboardService.restart();
    }

    /**
     * Order matters: each constructor receives services built on earlier lines, for example
     * QuestService takes rewardService and TeleportService takes the guild and safezone services.
     * Moving a line above its dependency would pass null.
     */
    private void setupServices() {
        rewardService = new RewardService(this);
        questService = new QuestService(this, rewardService);
        guildService = new GuildService(this, questService);
        safeZoneService = new SafeZoneService(this);
        teleportService = new TeleportService(this, guildService, safeZoneService);
        questGuiService = new QuestGuiService(this, questService, guildService, teleportService);
        teamService = new TeamService(this);
        scoreboardService = new QuestScoreboardService(this, questService, guildService, teamService);
        questNpcService = new QuestNpcService(this);
    }

    private void registerCommands() {
        QuestCommand questCommand = new QuestCommand(this, questService, guildService, safeZoneService, questGuiService, questNpcService, teleportService, scoreboardService);
        registerCommand("quest", questCommand, questCommand);

        SafeZoneCommand safeZoneCommand = new SafeZoneCommand(this, safeZoneService);
        registerCommand("safezone", safeZoneCommand, safeZoneCommand);

        QTeamCommand teamCommand = new QTeamCommand(this, teamService);
        registerCommand("qteam", teamCommand, teamCommand);
    }

    /**
     * getCommand returns null when the name is not declared in plugin.yml. In that case a warning
     * is logged and enabling continues without that command. Each command class here acts as both
     * executor and tab completer.
     */
    private void registerCommand(String name, CommandExecutor executor, TabCompleter completer) {
        PluginCommand command = getCommand(name);
        if (command == null) {
            getLogger().warning("Command '/" + name + "' is missing from plugin.yml and was not registered.");
            return;
        }
        command.setExecutor(executor);
        command.setTabCompleter(completer);
    }

    private void registerListeners() {
        Bukkit.getPluginManager().registerEvents(new QuestProgressListener(questService), this);
        // Several services are listeners themselves and are registered directly, so the instance
        // that commands call is the same one that handles events.
        Bukkit.getPluginManager().registerEvents(questGuiService, this);
        Bukkit.getPluginManager().registerEvents(safeZoneService, this);
        Bukkit.getPluginManager().registerEvents(teleportService, this);
        Bukkit.getPluginManager().registerEvents(teamService, this);
        Bukkit.getPluginManager().registerEvents(questNpcService, this);
        Bukkit.getPluginManager().registerEvents(new NpcQuestListener(this, questService, questGuiService, questNpcService), this);
    }

    public String prefix() {
        // The default prefix is used when messages.prefix is absent. Every command message in this
        // plugin is sent with this value.
        return getConfig().getString("messages.prefix", "&6&lQuests &8> &r");
    }
}
