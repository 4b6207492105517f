/*
 * Stores accounts in one YAML file, keyed by lowercased username, each with a salt and hash or an
 * older plaintext password entry. The file is loaded once at construction and kept in memory;
 * every write method changes the in-memory config and saves the whole file right away.
 * checkPassword converts a plaintext entry to salt and hash on its first successful match.
 */
package com.example.logpass;

import java.io.File;
import java.io.IOException;
import java.util.logging.Level;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

public class DataManager {

    private final JavaPlugin plugin;
    private final File file;
    private YamlConfiguration data;

    public DataManager(JavaPlugin plugin, File file) {
        this.plugin = plugin;
        this.file = file;
        load();
    }

    private void load() {
        // Creates an empty file on first run so loading starts from an empty config.
        if (!file.exists()) {
            try {
                file.getParentFile().mkdirs();
                file.createNewFile();
            } catch (IOException e) {
                plugin.getLogger().log(Level.SEVERE, "Could not create accounts.yml", e);
            }
        }
        data = YamlConfiguration.loadConfiguration(file);
    }

    public void save() {
        try {
            data.save(file);
        } catch (IOException e) {
            plugin.getLogger().log(Level.SEVERE, "Could not save accounts.yml", e);
        }
    }

    private String key(String username) {
        // Lowercasing makes names case-insensitive: "Bob" and "bob" address the same entry.
        return username.toLowerCase();
    }

    public boolean accountExists(String username) {
        String k = key(username);
        return data.contains(k + ".hash") || data.contains(k + ".password");
    }

    public void setPassword(String username, String password) {
        String salt = PasswordUtil.generateSalt();
        String hash = PasswordUtil.hash(password, salt);
        String k = key(username);
        data.set(k + ".salt", salt);
        data.set(k + ".hash", hash);
        // Removing any plaintext entry means later checks use only the hash.
        data.set(k + ".password", null);
        save();
    }

    public boolean checkPassword(String username, String password) {
        String k = key(username);
        String salt = data.getString(k + ".salt");
        String hash = data.getString(k + ".hash");
        // A stored hash takes precedence; the plaintext entry is consulted only when salt or hash
        // is missing.
        if (salt != null && hash != null) {
            return PasswordUtil.verify(password, salt, hash);
        }
        // Legacy fallback: plaintext password.
        String legacy = data.getString(k + ".password");
        if (legacy != null && legacy.equals(password)) {
            // Migrate to hashed storage.
            setPassword(username, password);
            return true;
        }
        return false;
    }

    public boolean deleteAccount(String username) {
        String k = key(username);
        // Checks the whole section, so an account with any stored key counts.
        if (!data.contains(k)) {
            return false;
        }
        data.set(k, null);
        save();
        return true;
    }
}
