/*
 * Bridges LogPass accounts to LuckPerms through reflection, so the plugin runs with or without
 * that library installed. apply asks LuckPerms for the user stored under the account's derived
 * UUID and reads its permission map in the load callback. On the main thread it then replaces the
 * player's attachment with one holding those permissions and sets op from the "logpass.op" node.
 * clear undoes this, and the attachments map keeps one attachment per player UUID so a later apply
 * or clear can remove it.
 */
package com.example.logpass;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.permissions.PermissionAttachment;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Links LogPass accounts with LuckPerms (soft dependency), accessed via reflection.
 * <p>
 * Permissions are looked up using stable pseudo-UUIDs derived from the account name.
 */
public class PermissionLink {

    private final JavaPlugin plugin;
    private final Map<UUID, PermissionAttachment> attachments = new HashMap<>();

    /**
     * Looked up by name at run time, so there is no compile-time dependency.
     */
    private static final String LUCKPERMS_API = "net.luckperms.api.LuckPerms";

    public PermissionLink(JavaPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Stable pseudo-UUID for an account name, so LuckPerms groups/permissions
     * belong to that account instead of to the connecting player.
     */
    public static UUID accountUuid(String accountName) {
        // Lowercasing matches DataManager's keys, so "Bob" and "bob" resolve to the same UUID. The
        // prefix keeps these name-based UUIDs apart from ones made by hashing the bare name.
        return UUID.nameUUIDFromBytes(("logpass-account:" + accountName.toLowerCase())
                .getBytes(StandardCharsets.UTF_8));
    }

    private Object luckPerms() {
        // Resolved afresh on each call, so a provider registered after enable is still found. A
        // missing class means the library isn't installed and quietly yields null; other
        // reflection errors are logged.
        try {
            Class<?> clazz = Class.forName(LUCKPERMS_API);
            RegisteredServiceProvider<?> rsp = Bukkit.getServicesManager().getRegistration(clazz);
            if (rsp == null) {
                return null;
            }
            return rsp.getClass().getMethod("getProvider").invoke(rsp);
        } catch (ClassNotFoundException e) {
            return null;
        } catch (Exception e) {
            plugin.getLogger().log(Level.WARNING, "Could not access LuckPerms API.", e);
            return null;
        }
    }

    /** @return true if LuckPerms is installed and its API is available. */
    public boolean isAvailable() {
        return luckPerms() != null;
    }

    /**
     * Applies the permissions of the given LogPass account to the player.
     * Clears any previous attachment first.
     */
    public void apply(Player player, String accountName) {
        Object luckPerms = luckPerms();
        if (luckPerms == null) {
            return;
        }
        try {
            UUID accountUuid = accountUuid(accountName);
            Object userManager = luckPerms.getClass().getMethod("getUserManager").invoke(luckPerms);
            // loadUser returns a future; whenComplete runs the callback once the user data is
            // loaded, possibly on another thread.
            Object userFuture = userManager.getClass()
                    .getMethod("loadUser", UUID.class)
                    .invoke(userManager, accountUuid);
            userFuture.getClass().getMethod("whenComplete", BiConsumer.class)
                    .invoke(userFuture, (BiConsumer<Object, Throwable>) (user, ex) -> {
                        if (ex != null || user == null) {
                            plugin.getLogger().log(Level.WARNING,
                                    "Could not load LuckPerms data for account " + accountName, ex);
                            return;
                        }
                        try {
                            Map<String, Boolean> permissions = getPermissionMap(user);
                            // Player and permission changes are handed to the main server thread;
                            // the permission map was already read in the callback.
                            Bukkit.getScheduler().runTask(plugin, () -> {
                                // The player may have left, or logged out of this account, while
                                // the user data was loading.
                                if (!player.isOnline() || !accountName.equals(
                                        ((LogPass) plugin).getAccount(player.getUniqueId()))) {
                                    return;
                                }
                                // Removing the old attachment first keeps at most one attachment
                                // from this plugin per player.
                                clearAttachment(player);
                                PermissionAttachment attachment = player.addAttachment(plugin);
                                for (Map.Entry<String, Boolean> entry : permissions.entrySet()) {
                                    attachment.setPermission(entry.getKey(), entry.getValue());
                                }
                                attachments.put(player.getUniqueId(), attachment);
                                // Op follows the account's "logpass.op" node: true grants op,
                                // false or absent revokes it.
                                player.setOp(Boolean.TRUE.equals(permissions.get("logpass.op")));
                            });
                        } catch (Exception e) {
                            plugin.getLogger().log(Level.WARNING,
                                    "Could not read LuckPerms permissions for account " + accountName, e);
                        }
                    });
        } catch (Exception e) {
            plugin.getLogger().log(Level.WARNING,
                    "Could not apply LuckPerms permissions for account " + accountName, e);
        }
    }

    @SuppressWarnings("unchecked")
    private Map<String, Boolean> getPermissionMap(Object user) throws Exception {
        // Reads permissions without contexts: the cached data, then its permission data for
        // non-contextual query options, then that data's map of node to value.
        Object cachedData = user.getClass().getMethod("getCachedData").invoke(user);
        Class<?> queryOptionsClass = Class.forName("net.luckperms.api.query.QueryOptions");
        Object queryOptions = queryOptionsClass.getMethod("nonContextual").invoke(null);
        Object data = cachedData.getClass().getMethod("getPermissionData", queryOptionsClass)
                .invoke(cachedData, queryOptions);
        return (Map<String, Boolean>) data.getClass().getMethod("getPermissionMap").invoke(data);
    }

    /** Removes the permissions this plugin granted to the player and revokes op. */
    public void clear(Player player) {
        clearAttachment(player);
        // Op is revoked even when it was not granted by apply.
        if (player.isOp()) {
            player.setOp(false);
        }
    }

    private void clearAttachment(Player player) {
        // Removing from the map first means a repeated clear finds nothing and does nothing.
        PermissionAttachment attachment = attachments.remove(player.getUniqueId());
        if (attachment != null) {
            try {
                player.removeAttachment(attachment);
            } catch (IllegalArgumentException ignored) {
                // Attachment was already removed.
            }
        }
    }
}
