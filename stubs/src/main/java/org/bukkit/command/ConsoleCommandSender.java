// Stand-in for the game server's plug-in API: the server console, which holds every permission
// and keeps the messages it receives (colour codes stripped).
package org.bukkit.command;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;

public class ConsoleCommandSender implements CommandSender {
    private final List<String> messages = new ArrayList<>();

    @Override
    public String getName() {
        return "console";
    }

    @Override
    public boolean hasPermission(String permission) {
        return true;
    }

    @Override
    public void sendMessage(String message) {
        String plain = ChatColor.stripColor(message);
        messages.add(plain);
        Bukkit.getServer().deliver(getName(), plain);
    }

    public List<String> getMessages() {
        return messages;
    }
}
