// Stand-in for the game server's plug-in API: a scoreboard team with a colour and its entries (player names
// or entity ids).
package org.bukkit.scoreboard;

import java.util.LinkedHashSet;
import java.util.Set;

import org.bukkit.ChatColor;

public class Team {
    private final String name;
    private final Set<String> entries = new LinkedHashSet<>();
    private ChatColor color = ChatColor.RESET;

    Team(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setColor(ChatColor color) {
        this.color = color;
    }

    public void addEntry(String entry) {
        entries.add(entry);
    }

    public boolean removeEntry(String entry) {
        return entries.remove(entry);
    }

    public boolean hasEntry(String entry) {
        return entries.contains(entry);
    }
}
