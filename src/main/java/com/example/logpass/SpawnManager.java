/*
 * Keeps one shared spawn Location in memory and mirrors it to a single YAML file. The constructor
 * reads the file once. setSpawn updates memory first and then rewrites the file, and getSpawn
 * returns the in-memory value. That value is null whenever no usable spawn is stored.
 */
package com.example.logpass;

import java.io.File;
import java.io.IOException;
import java.util.logging.Level;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

/** Owns the one shared spawn location, persisted to its own YAML file. */
public class SpawnManager {
    private final JavaPlugin plugin;
    private final File file;
    /**
     * Null means no spawn is set, so callers must check before teleporting, as LogoutCommand does.
     */
    private Location spawn;

    public SpawnManager(JavaPlugin plugin, File file) {
        this.plugin = plugin;
        this.file = file;
        load();
    }

    private void load() {
        if (!file.exists()) {
            spawn = null;
            return;
        }
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(file);
        String worldName = yaml.getString("world");
        if (worldName == null) {
            spawn = null;
            return;
        }
        // The world is resolved only at construction. If that world is not loaded yet, the spawn
        // is dropped with a warning and stays unset until setSpawn is called.
        World world = plugin.getServer().getWorld(worldName);
        if (world == null) {
            plugin.getLogger().warning("Saved spawn world \"" + worldName
                    + "\" not found; ignoring spawn until it's set again.");
            spawn = null;
            return;
        }
        spawn = new Location(world,
                yaml.getDouble("x"),
                yaml.getDouble("y"),
                yaml.getDouble("z"),
                (float) yaml.getDouble("yaw"),
                (float) yaml.getDouble("pitch"));
    }

    public Location getSpawn() {
        return spawn;
    }

    public void setSpawn(Location loc) {
        // Memory is updated before the write, so if the save fails the new spawn still applies
        // until the next restart.
        this.spawn = loc;
        YamlConfiguration yaml = new YamlConfiguration();
        // loc must have a world. Its name is stored rather than the World object so load can look
        // it up again.
        yaml.set("world", loc.getWorld().getName());
        yaml.set("x", loc.getX());
        yaml.set("y", loc.getY());
        yaml.set("z", loc.getZ());
        yaml.set("yaw", loc.getYaw());
        yaml.set("pitch", loc.getPitch());
        try {
            yaml.save(file);
        } catch (IOException e) {
            plugin.getLogger().log(Level.SEVERE, "Could not save spawn.yml", e);
        }
    }
}
