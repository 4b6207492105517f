/*
 * Main plugin class: builds the account store, player data store, spawn store, activity logger and
 * permission link under the data folder, wires the three commands and the listener, and holds the
 * session map from player UUID to account name. The listener and commands reach every component
 * through the getters, and they query or change sessions through login, logout, isLoggedIn and
 * getAccount. On shutdown it saves data for each logged-in online player and then the account
 * file.
 */
package com.example.logpass;

import com.example.logpass.commands.LoginCommand;
import com.example.logpass.commands.LogoutCommand;
import com.example.logpass.commands.PassCommand;

import java.io.File;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public class LogPass extends JavaPlugin {

    private DataManager dataManager;
    private PlayerDataManager playerDataManager;
    private SpawnManager spawnManager;
    private ActivityLogger activityLogger;
    private PermissionLink permissionLink;
    // Concurrent, because the async chat thread reads it while the main thread logs players in
    // and out.
    private final Map<UUID, String> loggedInAccounts = new ConcurrentHashMap<>();

    @Override
    public void onEnable() {
        // Create the config file from the jar's default if it doesn't exist yet.
        saveDefaultConfig();
        // Components are created before the commands and listener are registered, since their
        // handlers use the getters.
        dataManager = new DataManager(this, new File(getDataFolder(), "accounts.yml"));
        playerDataManager = new PlayerDataManager(this, new File(getDataFolder(), "playerdata"));
        spawnManager = new SpawnManager(this, new File(getDataFolder(), "spawn.yml"));
        activityLogger = new ActivityLogger(this, new File(getDataFolder(), "logs"));
        permissionLink = new PermissionLink(this);

        getCommand("login").setExecutor(new LoginCommand(this));
        getCommand("logout").setExecutor(new LogoutCommand(this));
        getCommand("pass").setExecutor(new PassCommand(this));

        getServer().getPluginManager().registerEvents(new AuthListener(this), this);
        getLogger().info("LogPass enabled.");
    }

    @Override
    public void onDisable() {
        // The null checks cover an onEnable that stopped before these fields were assigned.
        if (playerDataManager != null) {
            // Players who have left are skipped, since no Player object is available to read their
            // data from.
            for (Map.Entry<UUID, String> entry : loggedInAccounts.entrySet()) {
                Player player = getServer().getPlayer(entry.getKey());
                if (player != null) {
                    playerDataManager.save(entry.getValue(), player);
                }
            }
        }
        if (dataManager != null) {
            dataManager.save();
        }
        loggedInAccounts.clear();
    }

    public DataManager getDataManager() {
        return dataManager;
    }

    public PlayerDataManager getPlayerDataManager() {
        return playerDataManager;
    }

    public SpawnManager getSpawnManager() {
        return spawnManager;
    }

    public ActivityLogger getActivityLogger() {
        return activityLogger;
    }

    public PermissionLink getPermissionLink() {
        return permissionLink;
    }

    public boolean isLoggedIn(UUID uuid) {
        return loggedInAccounts.containsKey(uuid);
    }

    public String getAccount(UUID uuid) {
        return loggedInAccounts.get(uuid);
    }

    /**
     * Overwrites any earlier account for the same UUID, so one player holds at most one session.
     */
    public void login(UUID uuid, String accountName) {
        loggedInAccounts.put(uuid, accountName);
    }

    public void logout(UUID uuid) {
        loggedInAccounts.remove(uuid);
    }

    /**
     * Ends every session on the given account, matching the name case-insensitively, e.g. "Bob"
     * ends sessions logged in as "bob". Online players also have their live data cleared and
     * granted permissions removed. Removing through the iterator while iterating is supported by
     * the concurrent map.
     */
    public void logoutAccount(String accountName) {
        Iterator<Map.Entry<UUID, String>> it = loggedInAccounts.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, String> entry = it.next();
            if (entry.getValue().equalsIgnoreCase(accountName)) {
                Player player = getServer().getPlayer(entry.getKey());
                if (player != null && playerDataManager != null) {
                    playerDataManager.clearLiveData(player);
                    permissionLink.clear(player);
                }
                it.remove();
            }
        }
    }
}
