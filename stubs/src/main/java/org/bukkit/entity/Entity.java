// Stand-in for Paper's API (see README.md): what can take damage; only players do here.
package org.bukkit.entity;

public interface Entity {
}
