/*
 * Handles /logout: records stats, saves the account's current state, strips it from the player and
 * their permissions, ends the session, and sends the player to the shared spawn if one is set.
 */
package com.example.logpass.commands;

import com.example.logpass.LogPass;

import net.kyori.adventure.text.Component;

import org.bukkit.Location;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class LogoutCommand implements CommandExecutor {
    private final LogPass plugin;

    public LogoutCommand(LogPass plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player player)) {
            sender.sendMessage("Only players can log out.");
            return true;
        }
        String account = plugin.getAccount(player.getUniqueId());
        if (account == null) {
            player.sendMessage(Component.text("You are not logged in."));
            return true;
        }

        // Stats are logged before the save and clear, so they reflect the state the player leaves
        // with.
        plugin.getActivityLogger().logStats(player, account, "LOGOUT");
        plugin.getPlayerDataManager().save(account, player);
        plugin.getPlayerDataManager().clearLiveData(player);
        plugin.getPermissionLink().clear(player);
        plugin.logout(player.getUniqueId());

        Location spawn = plugin.getSpawnManager().getSpawn();
        // With no spawn configured the player stays where they are.
        if (spawn != null) player.teleport(spawn);

        player.sendMessage(Component.text("Logged out. Use /login <username> <password> to log back in."));
        return true;
    }
}
