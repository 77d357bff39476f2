// Stand-in for the game server's plug-in API: runs a command; false makes the server show usage.
package org.bukkit.command;

public interface CommandExecutor {
    boolean onCommand(CommandSender sender, Command command, String label, String[] args);
}
