/*
 * Persists each account's player state to its own YAML file in a data directory and restores it
 * onto whichever online Player is using that account. save snapshots inventory, armor, offhand,
 * enderchest, XP, game mode, health, hunger, potion effects and location, and load reads the same
 * keys back and applies them. delete removes the file, and clearLiveData empties the live
 * inventory, enderchest and XP. The command classes call these in order: save, then clear, and
 * later load. File names are the lowercased account name, so accounts that differ only in case
 * share one file.
 */
package com.example.logpass;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

/**
 * Stores each account's inventory, enderchest, XP, health/hunger/effects and
 * saved location in its own file inside the data directory.
 */
public class PlayerDataManager {
    private final JavaPlugin plugin;
    private final File dataDir;

    public PlayerDataManager(JavaPlugin plugin, File dataDir) {
        this.plugin = plugin;
        this.dataDir = dataDir;
        // Creates the directory and any missing parents up front, so the first save has a place to
        // write.
        if (!dataDir.exists()) dataDir.mkdirs();
    }

    private File fileFor(String account) {
        // Lowercasing makes the on-disk name case-insensitive: "Alice" and "alice" both map to
        // alice.yml.
        return new File(dataDir, account.toLowerCase() + ".yml");
    }

    /** Empties a player's inventory, armor, offhand, enderchest and XP. */
    public void clearLiveData(Player player) {
        player.getInventory().clear();
        // Armor is reset by passing a fresh all-null array sized to the current armor array, so
        // the lengths match.
        player.getInventory().setArmorContents(new ItemStack[player.getInventory().getArmorContents().length]);
        player.getInventory().setItemInOffHand(null);
        player.getEnderChest().clear();
        // Progress, level and total experience are separate values in the API, so all three are
        // zeroed.
        player.setExp(0f);
        player.setLevel(0);
        player.setTotalExperience(0);
    }

    public void save(String account, Player player) {
        // Builds a fresh configuration, so each save rewrites the whole file. Any key not set
        // here, such as the location section when the world is null, is absent from the new file
        // rather than kept from an older save.
        YamlConfiguration yaml = new YamlConfiguration();
        // Arrays.asList keeps slot order and null entries for empty slots, so indexes line up
        // again in toItemStackArray on load.
        yaml.set("inventory", Arrays.asList(player.getInventory().getContents()));
        yaml.set("armor", Arrays.asList(player.getInventory().getArmorContents()));
        yaml.set("offhand", player.getInventory().getItemInOffHand());
        yaml.set("enderchest", Arrays.asList(player.getEnderChest().getContents()));
        yaml.set("exp-level", player.getLevel());
        yaml.set("exp-progress", player.getExp());
        yaml.set("total-experience", player.getTotalExperience());
        // Stored as the enum constant name so load can parse it back with GameMode.valueOf.
        yaml.set("gamemode", player.getGameMode().name());
        yaml.set("health", player.getHealth());
        yaml.set("food-level", player.getFoodLevel());
        yaml.set("saturation", player.getSaturation());
        yaml.set("exhaustion", player.getExhaustion());

        List<Map<String, Object>> effects = new ArrayList<>();
        for (PotionEffect e : player.getActivePotionEffects()) {
            Map<String, Object> m = new HashMap<>();
            // Only the key part of the effect's namespaced key is stored and the namespace is
            // dropped, which is why load rebuilds it with NamespacedKey.minecraft.
            m.put("type", e.getType().getKey().getKey());
            m.put("amplifier", e.getAmplifier());
            // Duration is the remaining ticks at the moment of saving, so a restored effect
            // resumes where it left off instead of restarting.
            m.put("duration", e.getDuration());
            m.put("ambient", e.isAmbient());
            m.put("particles", e.hasParticles());
            m.put("icon", e.hasIcon());
            effects.add(m);
        }
        yaml.set("potion-effects", effects);

        Location loc = player.getLocation();
        // Location is written only when it has a world. Without one the whole location section is
        // left out and load will not teleport.
        if (loc.getWorld() != null) {
            yaml.set("location.world", loc.getWorld().getName());
            yaml.set("location.x", loc.getX());
            yaml.set("location.y", loc.getY());
            yaml.set("location.z", loc.getZ());
            yaml.set("location.yaw", loc.getYaw());
            yaml.set("location.pitch", loc.getPitch());
        }

        try {
            yaml.save(fileFor(account));
        } catch (IOException e) {
            // I/O failures are logged with the stack trace and not rethrown.
            plugin.getLogger().log(Level.SEVERE, "Could not save player data for " + account, e);
        }
    }

    /** No-op if the account has no saved file yet (first login). */
    public void load(String account, Player player) {
        File file = fileFor(account);
        if (!file.exists()) return; // first ever login for this account
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(file);

        // Each saved list is fitted to the player's current container length, so missing entries
        // leave slots empty and surplus entries are dropped.
        player.getInventory().setContents(toItemStackArray(yaml.getList("inventory"),
                player.getInventory().getContents().length));
        player.getInventory().setArmorContents(toItemStackArray(yaml.getList("armor"),
                player.getInventory().getArmorContents().length));
        // A missing key or a value that did not load as an ItemStack leaves the offhand empty.
        Object offhand = yaml.get("offhand");
        player.getInventory().setItemInOffHand(offhand instanceof ItemStack ? (ItemStack) offhand : null);
        player.getEnderChest().setContents(toItemStackArray(yaml.getList("enderchest"),
                player.getEnderChest().getContents().length));
        // Level, progress and total experience are restored independently, exactly as saved,
        // rather than recomputed from one another.
        player.setLevel(yaml.getInt("exp-level", 0));
        player.setExp((float) yaml.getDouble("exp-progress", 0.0));
        player.setTotalExperience(yaml.getInt("total-experience", 0));

        // A missing key skips the game mode step entirely.
        String savedGameMode = yaml.getString("gamemode");
        if (savedGameMode != null) {
            try { player.setGameMode(GameMode.valueOf(savedGameMode)); }
            catch (IllegalArgumentException ignored) { /* unknown mode, keep current */ }
        }

        // Health is applied only when saved. Negative values are raised to 0. If setHealth rejects
        // the value, for example a saved 30 on a player whose max health is 20, it falls back to
        // 20.0.
        if (yaml.contains("health")) {
            double health = yaml.getDouble("health", 20.0);
            try { player.setHealth(Math.max(0.0, health)); }
            catch (IllegalArgumentException e) { player.setHealth(20.0); }
        }
        // These defaults apply only when the key is missing from the file.
        player.setFoodLevel(yaml.getInt("food-level", 20));
        player.setSaturation((float) yaml.getDouble("saturation", 5.0));
        player.setExhaustion((float) yaml.getDouble("exhaustion", 0.0));

        // Wipe any current effects (e.g. ones inherited from their previous account's session) before applying this account's snapshot
        for (PotionEffect e : player.getActivePotionEffects()) player.removePotionEffect(e.getType());
        // Entries come back as plain maps. Entries that are not maps, or whose type cannot be
        // resolved, are skipped, and missing numbers fall back to 0.
        List<?> effects = yaml.getList("potion-effects");
        if (effects != null) {
            for (Object o : effects) {
                if (!(o instanceof Map<?, ?> m)) continue;
                Object typeName = m.get("type");
                PotionEffectType type = typeName != null
                        ? PotionEffectType.getByKey(NamespacedKey.minecraft(String.valueOf(typeName))) : null;
                if (type == null) continue; // unknown/removed type — skip, not fatal
                // Matches on Number rather than Integer so any numeric type the YAML loader
                // produced is accepted.
                int amplifier = m.get("amplifier") instanceof Number n ? n.intValue() : 0;
                int duration = m.get("duration") instanceof Number n ? n.intValue() : 0;
                // Each flag is true only if the stored value is Boolean true; missing or
                // non-Boolean values give false.
                boolean ambient = Boolean.TRUE.equals(m.get("ambient"));
                boolean particles = Boolean.TRUE.equals(m.get("particles"));
                boolean icon = Boolean.TRUE.equals(m.get("icon"));
                player.addPotionEffect(new PotionEffect(type, duration, amplifier, ambient, particles, icon));
            }
        }

        // Teleport comes last, after items and stats are applied. If the world is not loaded, the
        // player is left where they are and a warning is logged.
        String worldName = yaml.getString("location.world");
        if (worldName != null) {
            World world = plugin.getServer().getWorld(worldName);
            if (world != null) {
                player.teleport(new Location(world,
                        yaml.getDouble("location.x"),
                        yaml.getDouble("location.y"),
                        yaml.getDouble("location.z"),
                        (float) yaml.getDouble("location.yaw"),
                        (float) yaml.getDouble("location.pitch")));
            } else {
                plugin.getLogger().warning("Saved location world \"" + worldName
                        + "\" not found for account \"" + account + "\"; leaving them at spawn.");
            }
        }
    }

    public void delete(String account) {
        File file = fileFor(account);
        // Does nothing when the account has no file.
        if (file.exists()) file.delete();
    }

    /**
     * Copies up to size entries by index into a new array of exactly size slots, turning
     * non-ItemStack entries into null. Example: a 3-item list with size 5 gives [a, b, c, null,
     * null], and a null list gives five nulls.
     */
    private ItemStack[] toItemStackArray(List<?> list, int size) {
        ItemStack[] result = new ItemStack[size];
        if (list == null) return result;
        for (int i = 0; i < Math.min(size, list.size()); i++) {
            Object o = list.get(i);
            result[i] = o instanceof ItemStack ? (ItemStack) o : null;
        }
        return result;
    }
}
