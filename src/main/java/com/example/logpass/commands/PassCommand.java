/*
 * Dispatches /pass subcommands, matched case-insensitively on the first argument: create, reset,
 * delete, change, setspawn and uuid. create, reset, setspawn and uuid require logpass.admin.
 * delete has an admin path by name and a self-service path by password, and change is self-service
 * only. Every path returns true, so each handler sends its own usage text. Password writes go
 * through the data manager, with a configurable minimum length checked on create, reset and
 * change.
 */
package com.example.logpass.commands;

import com.example.logpass.LogPass;
import com.example.logpass.PermissionLink;

import net.kyori.adventure.text.Component;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class PassCommand implements CommandExecutor {
    private final LogPass plugin;

    public PassCommand(LogPass plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // An empty argument list and an unknown subcommand both print the same usage line.
        if (args.length == 0) {
            sender.sendMessage(Component.text("Usage: /pass <create|reset|delete|change|setspawn|uuid> ..."));
            return true;
        }
        return switch (args[0].toLowerCase()) {
            case "create" -> handleCreate(sender, args);
            case "reset" -> handleReset(sender, args);
            case "delete" -> handleDelete(sender, args);
            case "change" -> handleChange(sender, args);
            case "setspawn" -> handleSetSpawn(sender, args);
            case "uuid" -> handleUuid(sender, args);
            default -> {
                sender.sendMessage(Component.text("Usage: /pass <create|reset|delete|change|setspawn|uuid> ..."));
                yield true;
            }
        };
    }

    private boolean handleUuid(CommandSender sender, String[] args) {
        if (!sender.hasPermission("logpass.admin")) {
            sender.sendMessage(Component.text("You do not have permission to look up account UUIDs."));
            return true;
        }
        // The permission check runs before the argument count, so a sender without permission
        // never sees the usage text.
        if (args.length != 2) {
            sender.sendMessage(Component.text("Usage: /pass uuid <username>"));
            return true;
        }
        String username = args[1];
        // Only existing accounts are answered, so an admin cannot get an identifier for a name
        // that was never created.
        if (!plugin.getDataManager().accountExists(username)) {
            sender.sendMessage(Component.text("No account named \"" + username + "\"."));
            return true;
        }
        sender.sendMessage(Component.text("LuckPerms UUID for \"" + username + "\": "
                + PermissionLink.accountUuid(username)
                + " - use /lp user <uuid> permission set <node> true|false to manage its permissions."));
        return true;
    }

    private boolean handleSetSpawn(CommandSender sender, String[] args) {
        if (!sender.hasPermission("logpass.admin")) {
            sender.sendMessage(Component.text("You do not have permission to set the spawn."));
            return true;
        }
        if (!(sender instanceof Player player)) {
            sender.sendMessage("Only players can set the spawn - stand where you want it and run this command.");
            return true;
        }
        // Passes the player's exact position, including yaw and pitch, and SpawnManager persists
        // it straight away.
        plugin.getSpawnManager().setSpawn(player.getLocation());
        player.sendMessage(Component.text("Join spawn set to your current location."));
        return true;
    }

    private boolean handleCreate(CommandSender sender, String[] args) {
        if (!sender.hasPermission("logpass.admin")) {
            sender.sendMessage(Component.text("You do not have permission to create accounts."));
            return true;
        }
        if (args.length != 3) {
            sender.sendMessage(Component.text("Usage: /pass create <username> <password>"));
            return true;
        }
        String username = args[1];
        String password = args[2];

        // The duplicate-name check runs before the length check, so an existing name is reported
        // even when the password is also too short.
        if (plugin.getDataManager().accountExists(username)) {
            sender.sendMessage(Component.text("An account named \"" + username + "\" already exists."));
            return true;
        }
        if (!passesMinLength(sender, password)) return true;

        // create and reset both end in setPassword. They differ only in which existence outcome
        // they require: create refuses to overwrite, and reset refuses to create.
        plugin.getDataManager().setPassword(username, password);
        sender.sendMessage(Component.text("Account \"" + username + "\" created. LuckPerms UUID: "
                + PermissionLink.accountUuid(username)));
        return true;
    }

    private boolean handleReset(CommandSender sender, String[] args) {
        if (!sender.hasPermission("logpass.admin")) {
            sender.sendMessage(Component.text("You do not have permission to reset passwords."));
            return true;
        }
        if (args.length != 3) {
            sender.sendMessage(Component.text("Usage: /pass reset <username> <newPassword>"));
            return true;
        }
        String username = args[1];
        String newPassword = args[2];

        if (!plugin.getDataManager().accountExists(username)) {
            sender.sendMessage(Component.text("No account named \"" + username + "\". Use /pass create instead."));
            return true;
        }
        if (!passesMinLength(sender, newPassword)) return true;

        plugin.getDataManager().setPassword(username, newPassword);
        sender.sendMessage(Component.text("Password for \"" + username + "\" has been reset."));
        return true;
    }

    /**
     * Two modes. An admin ({@code logpass.admin}) passes any account's name as arg 1 —
     * works for logged-in or logged-out accounts, like /pass reset, but requires the
     * sender to hold admin permission. A non-admin passes their own current password
     * instead; this only ever deletes the sender's own currently-logged-in session's
     * account, it can't delete anyone else by name.
     */
    private boolean handleDelete(CommandSender sender, String[] args) {
        // The argument count is checked first, so both modes need exactly one value after
        // "delete".
        if (args.length != 2) {
            sender.sendMessage(Component.text("Usage: /pass delete <username>  (admin)  or  /pass delete <password>  (delete your own account)"));
            return true;
        }
        // Any sender holding the admin permission takes this branch, and args[1] is read as a
        // username, never as a password.
        if (sender.hasPermission("logpass.admin")) {
            String username = args[1];
            // deleteAccount's boolean result doubles as the existence check, so the session and
            // data file are touched only after a stored account was removed.
            if (!plugin.getDataManager().deleteAccount(username)) {
                sender.sendMessage(Component.text("No account named \"" + username + "\"."));
                return true;
            }
            plugin.logoutAccount(username);
            plugin.getPlayerDataManager().delete(username);
            sender.sendMessage(Component.text("Account \"" + username + "\" deleted."));
            return true;
        }

        // The self-service path needs a player, because the account is found from the player's
        // session and not from the arguments.
        if (!(sender instanceof Player player)) {
            sender.sendMessage("Only players can delete their own account.");
            return true;
        }
        String account = plugin.getAccount(player.getUniqueId());
        if (account == null) {
            player.sendMessage(Component.text("You must be logged in to delete your account."));
            return true;
        }
        String password = args[1];
        if (!plugin.getDataManager().checkPassword(account, password)) {
            player.sendMessage(Component.text("Incorrect password."));
            return true;
        }
        // The return value is not checked here because the password check above has just matched
        // this account.
        plugin.getDataManager().deleteAccount(account);
        plugin.logoutAccount(account);
        plugin.getPlayerDataManager().delete(account);
        player.sendMessage(Component.text("Your account \"" + account + "\" has been deleted."));
        return true;
    }

    /** Player-only: changes the password of whichever account that player is currently logged in as. */
    private boolean handleChange(CommandSender sender, String[] args) {
        if (!(sender instanceof Player player)) {
            sender.sendMessage("Only players can change their own password.");
            return true;
        }
        // Argument count is validated before the login check, so a logged-out player with the
        // wrong number of arguments sees the usage line first.
        if (args.length != 3) {
            player.sendMessage(Component.text("Usage: /pass change <oldPassword> <newPassword>"));
            return true;
        }
        String account = plugin.getAccount(player.getUniqueId());
        if (account == null) {
            player.sendMessage(Component.text("You must be logged in to change your password."));
            return true;
        }
        String old = args[1];
        String newPassword = args[2];

        // The old password must match the account currently logged in, not one named in the
        // arguments.
        if (!plugin.getDataManager().checkPassword(account, old)) {
            player.sendMessage(Component.text("Your current password is incorrect."));
            return true;
        }
        // The minimum length applies only to the new password; the old one is compared as typed.
        if (!passesMinLength(player, newPassword)) return true;

        plugin.getDataManager().setPassword(account, newPassword);
        player.sendMessage(Component.text("Password changed."));
        return true;
    }

    private boolean passesMinLength(CommandSender sender, String password) {
        // Reads min-password-length from the config on every call, defaulting to 4. With the
        // default, "abc" (length 3) is rejected and "abcd" passes.
        int min = plugin.getConfig().getInt("min-password-length", 4);
        if (password.length() < min) {
            sender.sendMessage(Component.text("Password must be at least " + min + " characters."));
            return false;
        }
        return true;
    }
}
