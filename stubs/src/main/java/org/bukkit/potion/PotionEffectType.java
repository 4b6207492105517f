// Stand-in for Paper's API (see README.md): a handful of vanilla effect types.
package org.bukkit.potion;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.NamespacedKey;

public class PotionEffectType {

    private static final Map<String, PotionEffectType> BY_KEY = new HashMap<>();

    static {
        for (String key : new String[] {"speed", "slowness", "haste", "strength", "jump_boost",
                "regeneration", "resistance", "fire_resistance", "water_breathing", "invisibility",
                "night_vision", "poison", "wither", "absorption", "saturation", "glowing"}) {
            BY_KEY.put(NamespacedKey.minecraft(key).toString(), new PotionEffectType(NamespacedKey.minecraft(key)));
        }
    }

    private final NamespacedKey key;

    private PotionEffectType(NamespacedKey key) {
        this.key = key;
    }

    /** @return the type, or null for a key that isn't one of the known types */
    public static PotionEffectType getByKey(NamespacedKey key) {
        return BY_KEY.get(key.toString());
    }

    public NamespacedKey getKey() {
        return key;
    }
}
