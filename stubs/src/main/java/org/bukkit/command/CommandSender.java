// Stand-in for the game server's plug-in API: whoever runs a command, a player or the console.
package org.bukkit.command;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

public interface CommandSender {
    String getName();

    boolean hasPermission(String permission);

    void sendMessage(String message);

    /** A text component arrives as its plain text. */
    default void sendMessage(Component message) {
        sendMessage(PlainTextComponentSerializer.plainText().serialize(message));
    }
}
