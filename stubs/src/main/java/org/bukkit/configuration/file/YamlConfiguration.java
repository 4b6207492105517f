// Stand-in for Paper's API (see README.md): nested maps read and written with SnakeYAML, addressed by dotted paths.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.inventory.ItemStack;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.error.YAMLException;

/**
 * Keeps the configuration as plain nested LinkedHashMaps loaded and dumped with SnakeYAML, so get
 * gives a Map for a section where Bukkit gives a ConfigurationSection, and an ItemStack is saved
 * with only its type and amount, without the item meta that Bukkit's serialization keeps.
 */
public class YamlConfiguration {

    /** An ItemStack is saved as a map whose "==" key names its class. */
    private static final String ITEM_STACK = ItemStack.class.getName();

    private Map<String, Object> root = new LinkedHashMap<>();

    /** @return the file's contents, or an empty configuration when it is missing or not valid YAML */
    @SuppressWarnings("unchecked")
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        if (file.exists()) {
            try (Reader reader = new FileReader(file, StandardCharsets.UTF_8)) {
                // A file whose top level is a list or a scalar gives an empty configuration with
                // nothing logged, while Bukkit logs such a file as not valid.
                if (convert(new Yaml().load(reader), false) instanceof Map<?, ?> map) {
                    config.root = (Map<String, Object>) map;
                }
            } catch (IOException | YAMLException e) {
                Logger.getLogger("YamlConfiguration").log(Level.SEVERE, "Cannot load " + file, e);
            }
        }
        return config;
    }

    public void save(File file) throws IOException {
        file.getAbsoluteFile().getParentFile().mkdirs();
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        try (Writer writer = new FileWriter(file, StandardCharsets.UTF_8)) {
            new Yaml(options).dump(convert(root, true), writer);
        }
    }

    /** Sets the value at the path, creating sections on the way; null removes the key or section. */
    @SuppressWarnings("unchecked")
    public void set(String path, Object value) {
        String[] keys = path.split("\\.");
        Map<String, Object> section = root;
        for (int i = 0; i < keys.length - 1; i++) {
            if (!(section.get(keys[i]) instanceof Map)) {
                if (value == null) {
                    return;
                }
                section.put(keys[i], new LinkedHashMap<String, Object>());
            }
            section = (Map<String, Object>) section.get(keys[i]);
        }
        if (value == null) {
            section.remove(keys[keys.length - 1]);
        } else {
            section.put(keys[keys.length - 1], value);
        }
    }

    /** @return the value or section (a map) at the path, or null */
    public Object get(String path) {
        Object value = root;
        for (String key : path.split("\\.")) {
            if (!(value instanceof Map<?, ?> section)) {
                return null;
            }
            value = section.get(key);
        }
        return value;
    }

    public boolean contains(String path) {
        return get(path) != null;
    }

    public String getString(String path) {
        Object value = get(path);
        return value != null ? value.toString() : null;
    }

    public int getInt(String path) {
        return getInt(path, 0);
    }

    public int getInt(String path, int def) {
        return get(path) instanceof Number number ? number.intValue() : def;
    }

    public double getDouble(String path) {
        return getDouble(path, 0);
    }

    public double getDouble(String path, double def) {
        return get(path) instanceof Number number ? number.doubleValue() : def;
    }

    public List<?> getList(String path) {
        return get(path) instanceof List<?> list ? list : null;
    }

    /** Copies maps and lists, turning each ItemStack into its saved map, or back when loading. */
    private static Object convert(Object value, boolean saving) {
        if (saving && value instanceof ItemStack item) {
            Map<String, Object> map = new LinkedHashMap<>();
            map.put("==", ITEM_STACK);
            map.put("type", item.getType());
            map.put("amount", item.getAmount());
            return map;
        }
        if (value instanceof Map<?, ?> map && !saving && ITEM_STACK.equals(map.get("=="))) {
            return new ItemStack(String.valueOf(map.get("type")), ((Number) map.get("amount")).intValue());
        }
        if (value instanceof Map<?, ?> map) {
            Map<String, Object> copy = new LinkedHashMap<>();
            map.forEach((k, v) -> copy.put(String.valueOf(k), convert(v, saving)));
            return copy;
        }
        if (value instanceof List<?> list) {
            List<Object> copy = new ArrayList<>();
            list.forEach(v -> copy.add(convert(v, saving)));
            return copy;
        }
        return value;
    }
}
