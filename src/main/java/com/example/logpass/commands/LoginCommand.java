/*
 * Handles /login by checking a player's credentials against a stored account and swapping their
 * live state to that account's saved snapshot. An optional trailing --force lets an already
 * logged-in player switch accounts. In that case the current session is saved, cleared and logged
 * out only after the new credentials pass. On success the order is: record the session, load saved
 * data, apply permissions, then log the login stats.
 */
package com.example.logpass.commands;

import com.example.logpass.LogPass;

import java.util.Arrays;

import net.kyori.adventure.text.Component;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class LoginCommand implements CommandExecutor {
    private final LogPass plugin;

    public LoginCommand(LogPass plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player player)) {
            sender.sendMessage("Only players can log in.");
            return true;
        }

        // --force is recognised only as the last argument, case-insensitively, and is removed
        // before counting; e.g. [bob, pw, --FORCE] becomes [bob, pw].
        boolean forced = args.length > 0 && args[args.length - 1].equalsIgnoreCase("--force");
        String[] logicalArgs = forced ? Arrays.copyOf(args, args.length - 1) : args;

        // This check runs before argument validation, so a logged-in player without --force gets
        // this message even for malformed input.
        if (plugin.isLoggedIn(player.getUniqueId()) && !forced) {
            player.sendMessage(Component.text("This user is already logged in. Use /login <username> <password> --force"));
            return true;
        }

        if (logicalArgs.length != 2) {
            player.sendMessage(Component.text("Usage: /login <username> <password> [--force]"));
            return true;
        }
        String account = logicalArgs[0];
        String password = logicalArgs[1];

        // Existence is checked separately from the password so that a missing account gets its own
        // message.
        if (!plugin.getDataManager().accountExists(account)) {
            player.sendMessage(Component.text("No such account. Ask an admin to create one with /pass create."));
            return true;
        }
        if (!plugin.getDataManager().checkPassword(account, password)) {
            player.sendMessage(Component.text("Incorrect password."));
            return true;
        }

        if (plugin.isLoggedIn(player.getUniqueId())) {
            // --force: dump the currently-held (unsaved) session only once the new login has
            // passed its checks, so it isn't lost, then go on to log in as the account we want.
            String currentAccount = plugin.getAccount(player.getUniqueId());
            plugin.getPlayerDataManager().save(currentAccount, player);
            plugin.getPlayerDataManager().clearLiveData(player);
            plugin.getPermissionLink().clear(player);
            plugin.logout(player.getUniqueId());
        }

        // The session is recorded before the saved data is loaded onto the player.
        plugin.login(player.getUniqueId(), account);
        plugin.getPlayerDataManager().load(account, player);
        plugin.getPermissionLink().apply(player, account);
        plugin.getActivityLogger().logStats(player, account, "LOGIN");
        player.sendMessage(Component.text("Logged in as " + account + "."));
        return true;
    }
}
