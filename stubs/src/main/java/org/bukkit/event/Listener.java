// Stand-in for Paper's API (see README.md): a class whose @EventHandler methods receive events.
package org.bukkit.event;

public interface Listener {
}
