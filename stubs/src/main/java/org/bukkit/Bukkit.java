// Stand-in for Paper's API (see README.md): static access to the running stand-in server.
package org.bukkit;

import org.bukkit.plugin.ServicesManager;
import org.bukkit.scheduler.BukkitScheduler;

public final class Bukkit {

    static Server server;

    private Bukkit() {
    }

    public static ServicesManager getServicesManager() {
        return server.services;
    }

    public static BukkitScheduler getScheduler() {
        return server.scheduler;
    }
}
