// Stand-in for Paper's server (see README.md): loads plugins, keeps one world and its players, and
// carries out console lines in place of a person.
package org.bukkit;

import io.papermc.paper.event.player.AsyncChatEvent;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.logging.Level;

import net.kyori.adventure.text.Component;
import net.luckperms.api.LuckPerms;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

public class Server {

    /** Where messages to players and the console, and the plugins' logs, are printed. */
    public final PrintStream out;
    final BukkitScheduler scheduler = new BukkitScheduler();
    final ServicesManager services = new ServicesManager();
    private final File dir;
    private final World world = new World("world");
    private final PluginManager pluginManager = new PluginManager();
    private final List<JavaPlugin> plugins = new ArrayList<>();
    private final Map<String, Command> commands = new HashMap<>();
    /** Every player who has joined since the start, so a player who rejoins keeps their state. */
    private final Map<String, Player> players = new HashMap<>();
    private final Map<String, Player> online = new LinkedHashMap<>();
    private final LuckPerms luckPerms;
    private final CommandSender console = new CommandSender() {
        @Override
        public void sendMessage(String message) {
            out.println("[console] " + message);
        }

        @Override
        public boolean hasPermission(String name) {
            return true;
        }
    };

    /**
     * @param dir the working directory, whose plugins/ folder holds each plugin's data
     * @param luckPerms whether the LuckPerms stand-in is registered as a service
     */
    public Server(File dir, PrintStream out, boolean luckPerms) {
        this.dir = dir;
        this.out = out;
        this.luckPerms = luckPerms ? new LuckPerms() : null;
        if (luckPerms) {
            services.register(LuckPerms.class, this.luckPerms);
        }
        // Each new server replaces the static one here, whereas Bukkit.setServer refuses to be set
        // a second time.
        Bukkit.server = this;
    }

    /** Starts a server in the working directory with the given plugin jars, and reads the console. */
    public static void main(String[] args) throws IOException {
        Server server = new Server(new File("."), System.out, true);
        for (String jar : args) {
            server.load(new File(jar));
        }
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = in.readLine(); line != null && !line.trim().equals("stop"); line = in.readLine()) {
            if (line.isBlank()) {
                continue;
            }
            server.out.println("> " + line);
            try {
                server.run(line);
            } catch (RuntimeException e) {
                server.out.println("Error: " + e);
            }
        }
        server.stop();
    }

    /**
     * Loads a plugin jar, or a folder of its classes, as plugin.yml describes it, and enables it. A
     * plugin whose onEnable throws is logged and disabled.
     */
    public void load(File file) throws IOException {
        URLClassLoader loader = new URLClassLoader(new URL[] {file.toURI().toURL()}, getClass().getClassLoader());
        Map<?, ?> description;
        try (InputStream in = loader.findResource("plugin.yml").openStream()) {
            description = new Yaml().load(in);
        }
        String name = String.valueOf(description.get("name"));
        Map<String, Command> declared = new HashMap<>();
        if (description.get("commands") instanceof Map<?, ?> map) {
            map.forEach((command, options) -> declared.put(String.valueOf(command),
                    new Command(options instanceof Map<?, ?> o ? (String) o.get("usage") : null)));
        }
        JavaPlugin plugin;
        try {
            plugin = (JavaPlugin) loader.loadClass(String.valueOf(description.get("main")))
                    .getConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IOException("Could not load " + file, e);
        }
        plugin.init(this, name, new File(dir, "plugins/" + name), declared);
        try {
            plugin.onEnable();
        } catch (Throwable e) {
            plugin.getLogger().log(Level.SEVERE, "Error occurred while enabling " + name, e);
            plugin.onDisable();
            return;
        }
        plugins.add(plugin);
        // Commands go in under their bare names only, whereas Bukkit also registers each under a
        // plugin-name prefix, as in name:command.
        commands.putAll(declared);
    }

    /** Carries out one console line (the verbs are in README.md), then runs the tasks that are due. */
    public void run(String line) {
        String[] a = line.trim().split("\\s+");
        if (a[0].equals("/lp") && luckPerms != null) {
            setPermission(a);
        } else if (a[0].startsWith("/")) {
            dispatch(console, line.trim());
        } else if (a[0].equals("join")) {
            Player player = players.computeIfAbsent(a[1], n -> new Player(this, n, new Location(world, 0, 64, 0, 0, 0)));
            online.put(a[1], player);
            pluginManager.callEvent(new PlayerJoinEvent(player));
        } else if (a[0].equals("tick")) {
            // Time moves only through this verb, whereas a real server runs 20 ticks a second by
            // itself.
            scheduler.tick(Integer.parseInt(a[1]));
        } else {
            Player player = online.get(a[1]);
            if (player == null) {
                throw new IllegalArgumentException("No player online named " + a[1]);
            }
            switch (a[0]) {
                case "quit" -> quit(player);
                case "chat" -> chat(player, line.trim().split("\\s+", 3)[2]);
                case "move" -> {
                    Location from = player.getLocation();
                    Location to = new Location(world, Double.parseDouble(a[2]), Double.parseDouble(a[3]),
                            Double.parseDouble(a[4]), a.length > 6 ? Float.parseFloat(a[5]) : from.getYaw(),
                            a.length > 6 ? Float.parseFloat(a[6]) : from.getPitch());
                    PlayerMoveEvent event = pluginManager.callEvent(new PlayerMoveEvent(player, from, to));
                    if (!event.isCancelled()) {
                        player.teleport(event.getTo());
                    }
                }
                case "damage" -> {
                    if (!pluginManager.callEvent(new EntityDamageEvent(player)).isCancelled()) {
                        player.setHealth(Math.max(0, player.getHealth() - Double.parseDouble(a[2])));
                    }
                }
                case "break" -> report(line, new BlockBreakEvent(player));
                case "place" -> report(line, new BlockPlaceEvent(player));
                case "interact" -> report(line, new PlayerInteractEvent(player));
                case "give" -> player.getInventory().addItem(
                        new ItemStack(a[2], a.length > 3 ? Integer.parseInt(a[3]) : 1));
                case "xp" -> player.setLevel(Integer.parseInt(a[2]));
                case "gamemode" -> player.setGameMode(GameMode.valueOf(a[2].toUpperCase()));
                case "effect" -> player.addPotionEffect(new PotionEffect(Objects.requireNonNull(
                        PotionEffectType.getByKey(NamespacedKey.minecraft(a[2])), "Unknown effect " + a[2]),
                        Integer.parseInt(a[3]) * 20, a.length > 4 ? Integer.parseInt(a[4]) : 0, false, true, true));
                case "op" -> player.setOp(true);
                case "deop" -> player.setOp(false);
                case "info" -> out.println(player);
                default -> throw new IllegalArgumentException("Unknown verb " + a[0]);
            }
        }
        scheduler.runDue();
    }

    /** Disables the plugins, as at the end of the console's input. */
    public void stop() {
        for (JavaPlugin plugin : plugins) {
            plugin.onDisable();
        }
        plugins.clear();
    }

    public void quit(Player player) {
        pluginManager.callEvent(new PlayerQuitEvent(player));
        online.remove(player.getName());
    }

    /** @return the online player with the UUID, or null */
    public Player getPlayer(UUID uuid) {
        return online.values().stream().filter(p -> p.getUniqueId().equals(uuid)).findFirst().orElse(null);
    }

    /** @return the world with the name, or null; there is one, "world" */
    public World getWorld(String name) {
        return world.getName().equals(name) ? world : null;
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    /** A line starting with / is a command; anything else is chat that every online player sees. */
    private void chat(Player player, String text) {
        if (text.startsWith("/")) {
            if (!pluginManager.callEvent(new PlayerCommandPreprocessEvent(player, text)).isCancelled()) {
                dispatch(player, text);
            }
            return;
        }
        // The event is called on the calling thread here, while Paper fires it asynchronously for
        // player chat.
        AsyncChatEvent event = pluginManager.callEvent(new AsyncChatEvent(player, Component.text(text)));
        if (!event.isCancelled()) {
            // Only online players get the line here; in Paper the event's viewers also include the
            // console.
            for (Player viewer : List.copyOf(online.values())) {
                viewer.sendMessage(event.renderer().render(player, Component.text(player.getName()),
                        event.message(), viewer));
            }
        }
    }

    private void dispatch(CommandSender sender, String line) {
        String[] words = line.substring(1).split("\\s+");
        Command command = commands.get(words[0].toLowerCase());
        if (command == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
        } else {
            command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
        }
    }

    private void report(String line, Event event) {
        out.println(line + ": " + (pluginManager.callEvent(event).isCancelled() ? "cancelled" : "done"));
    }

    /** The LuckPerms stand-in's console command: /lp user <uuid> permission set <node> true|false. */
    private void setPermission(String[] a) {
        if (a.length != 7 || !a[1].equals("user") || !a[3].equals("permission") || !a[4].equals("set")) {
            console.sendMessage("Usage: /lp user <uuid> permission set <node> true|false");
            return;
        }
        luckPerms.loadUser(UUID.fromString(a[2])).join().getPermissionMap().put(a[5], Boolean.parseBoolean(a[6]));
        console.sendMessage("Set " + a[5] + " to " + a[6] + " for user " + a[2] + ".");
    }
}
