/*
 * Enforces the logged-in gate for every connected player: until the plugin maps a player's UUID to
 * an account, movement, damage, block changes, interaction, chat and all commands except /login
 * are blocked. Join resets the player to a logged-out state, sends them to the configured spawn
 * and schedules a kick if they don't log in in time. Quit logs stats, saves the player's data
 * under their account and removes granted permissions. Chat and commands are also written to the
 * activity log.
 */
package com.example.logpass;

import io.papermc.paper.event.player.AsyncChatEvent;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.scheduler.BukkitRunnable;

public class AuthListener implements Listener {

    private final LogPass plugin;

    public AuthListener(LogPass plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        // Drops any account mapping left for this UUID so the session starts logged out.
        plugin.logout(player.getUniqueId());
        plugin.getPlayerDataManager().clearLiveData(player);
        Location spawn = plugin.getSpawnManager().getSpawn();
        if (spawn != null) {
            player.teleport(spawn);
        }
        plugin.getActivityLogger().logStats(player, null, "JOIN");
        player.sendMessage(Component.text("Please log in with /login <username> <password>"));
        // The timeout is converted to ticks at 20 per second, so the default 60 s schedules the
        // check 1200 ticks later. The task kicks only if the player is still online and still not
        // logged in.
        int timeoutSeconds = plugin.getConfig().getInt("login-timeout-seconds", 60);
        new BukkitRunnable() {
            @Override
            public void run() {
                if (player.isOnline() && !plugin.isLoggedIn(player.getUniqueId())) {
                    player.kick(Component.text("You took too long to log in."));
                }
            }
        }.runTaskLater(plugin, timeoutSeconds * 20L);
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        Player player = event.getPlayer();
        // Read before logout below, since logout removes the mapping and saving needs the account
        // name.
        String account = plugin.getAccount(player.getUniqueId());
        if (account != null) {
            plugin.getActivityLogger().logStats(player, account, "QUIT");
            plugin.getPlayerDataManager().save(account, player);
            plugin.getPermissionLink().clear(player);
        }
        plugin.logout(player.getUniqueId());
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onMove(PlayerMoveEvent event) {
        // Only position changes are reverted; a move that only turns the head keeps equal X, Y and
        // Z and passes, so logged-out players can still look around.
        if (!plugin.isLoggedIn(event.getPlayer().getUniqueId())) {
            if (event.getFrom().getX() != event.getTo().getX()
                    || event.getFrom().getY() != event.getTo().getY()
                    || event.getFrom().getZ() != event.getTo().getZ()) {
                event.setTo(event.getFrom());
            }
        }
    }

    @EventHandler
    public void onDamage(EntityDamageEvent event) {
        if (event.getEntity() instanceof Player player) {
            if (!plugin.isLoggedIn(player.getUniqueId())) {
                event.setCancelled(true);
            }
        }
    }

    @EventHandler
    public void onBreak(BlockBreakEvent event) {
        if (!plugin.isLoggedIn(event.getPlayer().getUniqueId())) {
            event.setCancelled(true);
        }
    }

    @EventHandler
    public void onPlace(BlockPlaceEvent event) {
        if (!plugin.isLoggedIn(event.getPlayer().getUniqueId())) {
            event.setCancelled(true);
        }
    }

    @EventHandler
    public void onInteract(PlayerInteractEvent event) {
        if (!plugin.isLoggedIn(event.getPlayer().getUniqueId())) {
            event.setCancelled(true);
        }
    }

    @EventHandler
    public void onChat(AsyncChatEvent event) {
        Player player = event.getPlayer();
        if (!plugin.isLoggedIn(player.getUniqueId())) {
            event.setCancelled(true);
            player.sendMessage(Component.text("Please log in first with /login <username> <password>"));
            return;
        }
        // Captured by the renderer so each viewer sees "name [account] message".
        String account = plugin.getAccount(player.getUniqueId());
        // Show the account name next to the player name.
        event.renderer((source, sourceDisplayName, message, viewer) ->
                Component.text(source.getName() + " [" + account + "] ").append(message));
        // Only chat from logged-in players reaches the log, as plain text without formatting.
        String plainMessage = PlainTextComponentSerializer.plainText().serialize(event.message());
        plugin.getActivityLogger().logChat(player.getName(), account, plainMessage);
    }

    @EventHandler
    public void onCommand(PlayerCommandPreprocessEvent event) {
        Player player = event.getPlayer();
        // Null when not logged in, which the logger writes as "-".
        String account = plugin.getAccount(player.getUniqueId());
        // Log every command (passwords are redacted for login/pass).
        plugin.getActivityLogger().logCommand(player.getName(), account, event.getMessage());
        // Logged-in players' commands run normally once they are logged.
        if (plugin.isLoggedIn(player.getUniqueId())) {
            return;
        }
        // The command name check ignores case, so "/LOGIN" also gets through, but "/loginx" does
        // not.
        if (event.getMessage().toLowerCase().split(" ", 2)[0].equals("/login")) {
            return;
        }
        // Cancelling stops the command from running, e.g. "/pass x" or "/logout" sent before
        // login.
        event.setCancelled(true);
        player.sendMessage(Component.text("You must log in first."));
    }
}
