// Stand-in for Paper's API (see README.md): a player's command line, before it runs.
package org.bukkit.event.player;

import org.bukkit.entity.Player;

public class PlayerCommandPreprocessEvent extends PlayerEvent {

    private final String message;

    public PlayerCommandPreprocessEvent(Player player, String message) {
        super(player);
        this.message = message;
    }

    /** @return the whole line, starting with / */
    public String getMessage() {
        return message;
    }
}
