// Stand-in for the Bukkit server API: a YAML configuration (through snakeyaml).
package org.bukkit.configuration.file;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.file.NoSuchFileException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.configuration.MemorySection;
import org.bukkit.inventory.ItemStack;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;

public class YamlConfiguration extends FileConfiguration {
    @Override
    public String saveToString() {
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        options.setIndent(2);
        options.setWidth(4096);
        String dump = new Yaml(options).dump(plain(this));
        return dump.equals("{}\n") ? "" : dump;
    }

    @Override
    public void loadFromString(String contents) {
        map.clear();
        Object data = new Yaml(new LoaderOptions()).load(contents);
        if (data instanceof Map<?, ?> values) {
            fill(this, values);
        } else if (data != null) {
            // Bukkit throws InvalidConfigurationException for this case, while this stub throws
            // IllegalArgumentException.
            throw new IllegalArgumentException("Top level is not a Map.");
        }
    }

    private static void fill(MemorySection section, Map<?, ?> values) {
        for (Map.Entry<?, ?> entry : values.entrySet()) {
            String key = String.valueOf(entry.getKey());
            if (entry.getValue() instanceof Map<?, ?> child && !child.containsKey("==")) {
                fill(section.createSection(key), child);
            } else {
                section.set(key, read(entry.getValue()));
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static Object read(Object value) {
        // Every map that carries the "==" key is read as an ItemStack here, whereas Bukkit
        // deserializes it as whichever registered serializable class that key names.
        if (value instanceof Map<?, ?> map && map.containsKey("==")) {
            return ItemStack.deserialize((Map<String, Object>) map);
        }
        if (value instanceof List<?> list) {
            List<Object> result = new ArrayList<>();
            list.forEach(element -> result.add(read(element)));
            return result;
        }
        return value;
    }

    private static Object plain(Object value) {
        if (value instanceof MemorySection section) {
            return plainMap(section.getValues(false));
        }
        if (value instanceof ItemStack item) {
            return plainMap(item.serialize());
        }
        if (value instanceof Map<?, ?> map) {
            return plainMap(map);
        }
        if (value instanceof List<?> list) {
            return list.stream().map(YamlConfiguration::plain).collect(Collectors.toList());
        }
        return value;
    }

    private static Map<String, Object> plainMap(Map<?, ?> map) {
        Map<String, Object> result = new LinkedHashMap<>();
        map.forEach((key, value) -> result.put(String.valueOf(key), plain(value)));
        return result;
    }

    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration configuration = new YamlConfiguration();
        try {
            configuration.load(file);
        } catch (NoSuchFileException ignored) {
            return configuration;
        } catch (IOException | RuntimeException exception) {
            Bukkit.getLogger().log(Level.SEVERE, "Cannot load " + file, exception);
        }
        return configuration;
    }

    public static YamlConfiguration loadConfiguration(Reader reader) {
        YamlConfiguration configuration = new YamlConfiguration();
        try {
            configuration.loadFromString(new BufferedReader(reader).lines().collect(Collectors.joining("\n")));
        } catch (RuntimeException exception) {
            Bukkit.getLogger().log(Level.SEVERE, "Cannot load configuration from stream", exception);
        }
        return configuration;
    }
}
