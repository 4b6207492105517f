// Stand-in for Paper's API (see README.md): a player and the state the server keeps for it.
package org.bukkit.entity;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.permissions.PermissionAttachment;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

/**
 * Keeps a player's state in plain fields that the setters store as given, and unlike Paper nothing
 * here fires an event, so kick just prints its reason as a line before the player quits.
 */
public class Player implements Entity, CommandSender {

    private final Server server;
    private final String name;
    private final PlayerInventory inventory = new PlayerInventory();
    private final Inventory enderChest = new Inventory(27);
    private final Map<PotionEffectType, PotionEffect> effects = new LinkedHashMap<>();
    private final List<PermissionAttachment> attachments = new ArrayList<>();
    private Location location;
    private double health = 20;
    private int foodLevel = 20;
    private float saturation = 5;
    private float exhaustion;
    private int level;
    private float exp;
    private int totalExperience;
    private GameMode gameMode = GameMode.SURVIVAL;
    private boolean op;

    public Player(Server server, String name, Location location) {
        this.server = server;
        this.name = name;
        this.location = location;
    }

    /** The same UUID for the same name, across restarts. */
    public UUID getUniqueId() {
        // Always the offline-mode UUID of the name, whereas Paper on an online-mode server gives
        // the account's own UUID.
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    public String getName() {
        return name;
    }

    public boolean isOnline() {
        return server.getPlayer(getUniqueId()) == this;
    }

    @Override
    public void sendMessage(String message) {
        server.out.println("[" + name + "] " + message);
    }

    /** Shows the reason, then the player quits. */
    public void kick(Component reason) {
        sendMessage(reason);
        server.quit(this);
    }

    public boolean teleport(Location location) {
        // Always succeeds, where Paper can refuse a teleport whose event is cancelled.
        this.location = location;
        return true;
    }

    public Location getLocation() {
        return location;
    }

    public World getWorld() {
        return location.getWorld();
    }

    public PlayerInventory getInventory() {
        return inventory;
    }

    public Inventory getEnderChest() {
        return enderChest;
    }

    public double getHealth() {
        return health;
    }

    /** @throws IllegalArgumentException for health outside 0 to 20 */
    public void setHealth(double health) {
        // The upper bound is a fixed 20, where Bukkit checks against the player's max health.
        if (health < 0 || health > 20) {
            throw new IllegalArgumentException("Health must be between 0 and 20, but was " + health);
        }
        this.health = health;
    }

    public int getFoodLevel() {
        return foodLevel;
    }

    public void setFoodLevel(int foodLevel) {
        this.foodLevel = foodLevel;
    }

    public float getSaturation() {
        return saturation;
    }

    public void setSaturation(float saturation) {
        this.saturation = saturation;
    }

    public float getExhaustion() {
        return exhaustion;
    }

    public void setExhaustion(float exhaustion) {
        this.exhaustion = exhaustion;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public float getExp() {
        return exp;
    }

    public void setExp(float exp) {
        this.exp = exp;
    }

    public int getTotalExperience() {
        return totalExperience;
    }

    public void setTotalExperience(int totalExperience) {
        this.totalExperience = totalExperience;
    }

    public GameMode getGameMode() {
        return gameMode;
    }

    public void setGameMode(GameMode gameMode) {
        this.gameMode = gameMode;
    }

    /** @return a copy, so the caller may remove effects while looping over it */
    public Collection<PotionEffect> getActivePotionEffects() {
        return new ArrayList<>(effects.values());
    }

    public boolean addPotionEffect(PotionEffect effect) {
        effects.put(effect.getType(), effect);
        return true;
    }

    public void removePotionEffect(PotionEffectType type) {
        effects.remove(type);
    }

    public boolean isOp() {
        return op;
    }

    public void setOp(boolean op) {
        this.op = op;
    }

    public PermissionAttachment addAttachment(JavaPlugin plugin) {
        // The plugin is ignored, where Bukkit rejects a plugin that is disabled.
        PermissionAttachment attachment = new PermissionAttachment();
        attachments.add(attachment);
        return attachment;
    }

    /** @throws IllegalArgumentException when the attachment isn't on this player */
    public void removeAttachment(PermissionAttachment attachment) {
        if (!attachments.remove(attachment)) {
            throw new IllegalArgumentException("Given attachment is not part of Permissible object " + name);
        }
    }

    /** What the latest attachment that names the permission sets, else whether the player is op. */
    @Override
    public boolean hasPermission(String permission) {
        for (int i = attachments.size() - 1; i >= 0; i--) {
            Boolean value = attachments.get(i).getPermissions().get(permission);
            if (value != null) {
                return value;
            }
        }
        // Any permission that no attachment names falls back to op, where Bukkit uses the default
        // the permission declares.
        return op;
    }

    @Override
    public String toString() {
        Map<String, Boolean> permissions = new LinkedHashMap<>();
        attachments.forEach(a -> permissions.putAll(a.getPermissions()));
        return name + " " + location + " health=" + health + " food=" + foodLevel + " level=" + level
                + " gamemode=" + gameMode + " op=" + op
                + " inventory=" + items(inventory.getContents()) + " armor=" + items(inventory.getArmorContents())
                + " offhand=" + inventory.getItemInOffHand() + " enderchest=" + items(enderChest.getContents())
                + " effects=" + effects.values() + " permissions=" + permissions;
    }

    private static List<ItemStack> items(ItemStack[] items) {
        return Arrays.stream(items).filter(Objects::nonNull).toList();
    }
}
