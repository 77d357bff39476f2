/*
 * Turns &-style color codes into Minecraft chat formatting for single strings and lists, strips
 * formatting to get plain text, and sends prefixed colored messages.
 */
package org.solmerel.quests.util;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.ChatColor;
import org.bukkit.command.CommandSender;

/** Minecraft color code helper. */
public final class Text {

    private Text() {
    }

    public static String color(String input) {
        // Null becomes an empty string, so plain and send never pass null on.
        if (input == null) {
            return "";
        }
        return ChatColor.translateAlternateColorCodes('&', input);
    }

    public static List<String> color(List<String> input) {
        List<String> output = new ArrayList<>();
        for (String line : input) {
            output.add(color(line));
        }
        return output;
    }

    public static String plain(String input) {
        return ChatColor.stripColor(color(input));
    }

    public static void send(CommandSender sender, String prefix, String message) {
        // The prefix and message are joined before coloring, so a color code at the end of the
        // prefix carries into the message.
        sender.sendMessage(color(prefix + message));
    }
}
