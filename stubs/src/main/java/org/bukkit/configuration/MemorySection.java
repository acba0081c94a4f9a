// Stand-in for the Bukkit server API: a configuration section held in memory.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.inventory.ItemStack;

public class MemorySection implements ConfigurationSection {
    protected final Map<String, Object> map = new LinkedHashMap<>();
    protected MemorySection defaults;
    private final MemorySection root;
    private final String fullPath;

    protected MemorySection() {
        this.root = this;
        this.fullPath = "";
    }

    protected MemorySection(MemorySection parent, String key) {
        this.root = parent.root;
        this.fullPath = parent.fullPath.isEmpty() ? key : parent.fullPath + "." + key;
    }

    protected boolean copiesDefaults() {
        return false;
    }

    private Object getDefault(String path) {
        return root.defaults == null ? null : root.defaults.get(fullPath.isEmpty() ? path : fullPath + "." + path);
    }

    private MemorySection defaultSection() {
        if (root.defaults == null || !root.copiesDefaults()) {
            return null;
        }
        return fullPath.isEmpty() ? root.defaults
                : root.defaults.get(fullPath, null) instanceof MemorySection section ? section : null;
    }

    @Override
    public Set<String> getKeys(boolean deep) {
        Set<String> keys = new LinkedHashSet<>();
        MemorySection defaultSection = defaultSection();
        if (defaultSection != null) {
            keys.addAll(defaultSection.getKeys(deep));
        }
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            keys.add(entry.getKey());
            if (deep && entry.getValue() instanceof MemorySection section) {
                for (String key : section.getKeys(true)) {
                    keys.add(entry.getKey() + "." + key);
                }
            }
        }
        return keys;
    }

    public Map<String, Object> getValues(boolean deep) {
        Map<String, Object> values = new LinkedHashMap<>();
        MemorySection defaultSection = defaultSection();
        if (defaultSection != null) {
            values.putAll(defaultSection.getValues(deep));
        }
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            values.put(entry.getKey(), entry.getValue());
            if (deep && entry.getValue() instanceof MemorySection section) {
                section.getValues(true).forEach((key, value) -> values.put(entry.getKey() + "." + key, value));
            }
        }
        return values;
    }

    public Object get(String path) {
        return get(path, getDefault(path));
    }

    /**
     * An empty path is looked up here as an ordinary key and gives def when it is missing, whereas
     * Bukkit returns this section itself for an empty path.
     */
    public Object get(String path, Object def) {
        MemorySection section = this;
        String key = path;
        // The separator is always '.' here, unlike Bukkit, which reads it from the root's
        // options().pathSeparator().
        for (int dot = key.indexOf('.'); dot >= 0; dot = key.indexOf('.')) {
            if (!(section.map.get(key.substring(0, dot)) instanceof MemorySection next)) {
                return def;
            }
            section = next;
            key = key.substring(dot + 1);
        }
        Object value = section.map.get(key);
        return value == null ? def : value;
    }

    /**
     * The sections along the path are created here even when value is null, so removing a missing
     * "a.b" leaves an empty section a behind; Bukkit returns without creating them.
     */
    public void set(String path, Object value) {
        MemorySection section = this;
        String key = path;
        for (int dot = key.indexOf('.'); dot >= 0; dot = key.indexOf('.')) {
            section = section.child(key.substring(0, dot));
            key = key.substring(dot + 1);
        }
        if (value == null) {
            section.map.remove(key);
        } else {
            section.map.put(key, value);
        }
    }

    private MemorySection child(String key) {
        if (map.get(key) instanceof MemorySection section) {
            return section;
        }
        MemorySection section = new MemorySection(this, key);
        map.put(key, section);
        return section;
    }

    public MemorySection createSection(String path) {
        MemorySection section = this;
        for (String key : path.split("\\.")) {
            section = section.child(key);
        }
        return section;
    }

    public boolean isConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection;
    }

    public ConfigurationSection getConfigurationSection(String path) {
        Object value = get(path, null);
        if (value != null) {
            return value instanceof ConfigurationSection section ? section : null;
        }
        return getDefault(path) instanceof ConfigurationSection ? createSection(path) : null;
    }

    public String getString(String path) {
        Object def = getDefault(path);
        return getString(path, def == null ? null : def.toString());
    }

    @Override
    public String getString(String path, String def) {
        Object value = get(path, def);
        return value == null ? def : value.toString();
    }

    public boolean isInt(String path) {
        return get(path) instanceof Integer;
    }

    public int getInt(String path) {
        return getInt(path, getDefault(path) instanceof Number number ? number.intValue() : 0);
    }

    public int getInt(String path, int def) {
        return get(path, def) instanceof Number number ? number.intValue() : def;
    }

    public long getLong(String path) {
        return getLong(path, getDefault(path) instanceof Number number ? number.longValue() : 0L);
    }

    public long getLong(String path, long def) {
        return get(path, def) instanceof Number number ? number.longValue() : def;
    }

    public double getDouble(String path, double def) {
        return get(path, def) instanceof Number number ? number.doubleValue() : def;
    }

    public boolean getBoolean(String path) {
        return getBoolean(path, getDefault(path) instanceof Boolean value && value);
    }

    public boolean getBoolean(String path, boolean def) {
        return get(path, def) instanceof Boolean value ? value : def;
    }

    public List<?> getList(String path) {
        return getList(path, getDefault(path) instanceof List<?> list ? list : null);
    }

    public List<?> getList(String path, List<?> def) {
        return get(path, def) instanceof List<?> list ? list : def;
    }

    public List<String> getStringList(String path) {
        List<String> result = new ArrayList<>();
        List<?> list = getList(path);
        if (list != null) {
            for (Object value : list) {
                // Character elements are dropped here, unlike Bukkit, which keeps every primitive
                // wrapper as a string.
                if (value instanceof String || value instanceof Number || value instanceof Boolean) {
                    result.add(String.valueOf(value));
                }
            }
        }
        return result;
    }

    public List<Map<?, ?>> getMapList(String path) {
        List<Map<?, ?>> result = new ArrayList<>();
        List<?> list = getList(path);
        if (list != null) {
            for (Object value : list) {
                if (value instanceof Map<?, ?> row) {
                    result.add(row);
                }
            }
        }
        return result;
    }

    public ItemStack getItemStack(String path) {
        return get(path) instanceof ItemStack item ? item : null;
    }
}
