// Stand-in for Paper's API (see README.md): a player or the console.
package org.bukkit.command;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

public interface CommandSender {

    /** Prints the message as {@code [<name>] <text>}. */
    void sendMessage(String message);

    default void sendMessage(Component message) {
        sendMessage(PlainTextComponentSerializer.plainText().serialize(message));
    }

    boolean hasPermission(String name);
}
