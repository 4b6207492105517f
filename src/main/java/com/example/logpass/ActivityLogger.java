/*
 * Appends one timestamped line per event to one of three text files in a log directory: chat,
 * commands and player stats. Each public method formats its body and hands it to append, which
 * adds the time, player name and account in front and opens the file in append mode for just that
 * line. Commands pass through redact first, so the arguments of the login and pass commands are
 * not written to disk.
 */
package com.example.logpass;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.logging.Level;

import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public class ActivityLogger {
    private static final DateTimeFormatter TIMESTAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    private final JavaPlugin plugin;
    private final File chatLog;
    private final File commandLog;
    private final File statsLog;

    /**
     * Creates the directory if needed; the three files themselves appear on first write.
     */
    public ActivityLogger(JavaPlugin plugin, File dir) {
        this.plugin = plugin;
        if (!dir.exists()) {
            dir.mkdirs();
        }
        this.chatLog = new File(dir, "chat.log");
        this.commandLog = new File(dir, "commands.log");
        this.statsLog = new File(dir, "stats.log");
    }

    public void logChat(String playerName, String account, String message) {
        append(chatLog, playerName, account, message);
    }

    public void logCommand(String playerName, String account, String command) {
        append(commandLog, playerName, account, redact(command));
    }

    /**
     * Records the player's state at the moment of the event, e.g. "JOIN health=20.0 food=20
     * xp-level=0 gamemode=SURVIVAL world=world x=0.5 y=64.0 z=0.5".
     */
    public void logStats(Player player, String account, String event) {
        String info = String.format("health=%.1f food=%d xp-level=%d gamemode=%s world=%s x=%.1f y=%.1f z=%.1f",
                player.getHealth(),
                player.getFoodLevel(),
                player.getLevel(),
                player.getGameMode(),
                player.getWorld() != null ? player.getWorld().getName() : "?",
                player.getLocation().getX(),
                player.getLocation().getY(),
                player.getLocation().getZ());
        append(statsLog, player.getName(), account, event + " " + info);
    }

    private String redact(String command) {
        String lower = command.toLowerCase();
        if (lower.startsWith("/login") || lower.startsWith("/pass")) {
            // Only the first word is kept, in its original case: "/Login bob secret" becomes
            // "/Login <redacted>".
            String[] parts = command.split(" ", 2);
            return parts[0] + " <redacted>";
        }
        return command;
    }

    private void append(File file, String playerName, String account, String body) {
        // A null account, as at join time before login, is written as "-".
        String acc = account != null ? account : "-";
        String line = "[" + TIMESTAMP.format(LocalDateTime.now()) + "] " + playerName + " [" + acc + "] " + body;
        // Each call opens, writes and closes the file, so each line reaches the file as soon as
        // the call ends; an I/O failure is logged as a warning and the line is dropped.
        try (PrintWriter out = new PrintWriter(
                new FileWriter(file, StandardCharsets.UTF_8, true))) {
            out.println(line);
        } catch (IOException e) {
            plugin.getLogger().log(Level.WARNING, "Could not write to " + file.getName(), e);
        }
    }
}
