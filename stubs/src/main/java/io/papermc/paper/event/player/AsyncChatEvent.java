// Stand-in for Paper's API (see README.md): a chat message, before each online player receives the renderer's line.
package io.papermc.paper.event.player;

import io.papermc.paper.chat.ChatRenderer;

import net.kyori.adventure.text.Component;

import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerEvent;

public class AsyncChatEvent extends PlayerEvent {

    /**
     * The message is fixed here, whereas Paper's event also has message(Component) to replace it.
     */
    private final Component message;
    private ChatRenderer renderer = (source, sourceDisplayName, message, viewer) ->
            Component.text("<").append(sourceDisplayName).append(Component.text("> ")).append(message);

    public AsyncChatEvent(Player player, Component message) {
        super(player);
        this.message = message;
    }

    public Component message() {
        return message;
    }

    public ChatRenderer renderer() {
        return renderer;
    }

    public void renderer(ChatRenderer renderer) {
        this.renderer = renderer;
    }
}
