// Stand-in for Paper's API (see README.md): builds the line that one viewer sees for a chat message.
package io.papermc.paper.chat;

import net.kyori.adventure.text.Component;

import org.bukkit.entity.Player;

@FunctionalInterface
public interface ChatRenderer {

    Component render(Player source, Component sourceDisplayName, Component message, Player viewer);
}
