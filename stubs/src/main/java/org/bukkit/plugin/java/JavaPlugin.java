// Stand-in for Paper's API (see README.md): the base class of a plugin's main class.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Gets its server, data folder and plugin.yml commands through init rather than a plugin loader,
 * and logs to the server's output as name, level and message; getConfig reads only the data
 * folder's config.yml, without the defaults that Bukkit adds from the jar's copy.
 */
public abstract class JavaPlugin {

    private Server server;
    private File dataFolder;
    private Map<String, Command> commands;
    private Logger logger;
    private YamlConfiguration config;

    /** Called by the server before onEnable, with what plugin.yml declares. */
    public final void init(Server server, String name, File dataFolder, Map<String, Command> commands) {
        this.server = server;
        this.dataFolder = dataFolder;
        this.commands = commands;
        logger = Logger.getAnonymousLogger();
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                server.out.println("[" + name + "] " + record.getLevel() + " " + record.getMessage());
                if (record.getThrown() != null) {
                    record.getThrown().printStackTrace(server.out);
                }
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    public Server getServer() {
        return server;
    }

    public Logger getLogger() {
        return logger;
    }

    public File getDataFolder() {
        return dataFolder;
    }

    /** @return the command declared in plugin.yml, or null */
    public Command getCommand(String name) {
        return commands.get(name);
    }

    /**
     * Copies config.yml out of the plugin jar unless the data folder has one.
     *
     * @throws IllegalArgumentException when the jar has no config.yml
     */
    public void saveDefaultConfig() {
        File file = new File(dataFolder, "config.yml");
        if (file.exists()) {
            return;
        }
        try (InputStream in = getClass().getResourceAsStream("/config.yml")) {
            if (in == null) {
                throw new IllegalArgumentException("The embedded resource 'config.yml' cannot be found");
            }
            dataFolder.mkdirs();
            Files.copy(in, file.toPath());
        } catch (IOException e) {
            throw new IllegalStateException("Could not save config.yml", e);
        }
    }

    public YamlConfiguration getConfig() {
        if (config == null) {
            config = YamlConfiguration.loadConfiguration(new File(dataFolder, "config.yml"));
        }
        return config;
    }
}
