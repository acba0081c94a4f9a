/*
 * Counts successful cash-register robberies per player UUID and stores them in robbery.yml under
 * players.<uuid>. load() rebuilds the map from the file. recordCashRegisterSuccess() updates the
 * map and rewrites the file on each call.
 */
package ru.torrimex.bankSystem.repository;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

public final class RobberyRepository {
    private final JavaPlugin plugin;
    private final Path path;
    private final Map<UUID, Integer> cashRegisterSuccesses = new HashMap<>();

    public RobberyRepository(JavaPlugin plugin) {
        this.plugin = plugin;
        this.path = plugin.getDataFolder().toPath().resolve("robbery.yml");
    }

    public void load() {
        cashRegisterSuccesses.clear();
        if (!Files.exists(path)) return;
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(path.toFile());
        ConfigurationSection root = yaml.getConfigurationSection("players");
        if (root == null) return;
        for (String key : root.getKeys(false)) {
            try {
                // Keys that are not valid UUIDs are skipped silently, and a missing count reads as
                // 0.
                cashRegisterSuccesses.put(UUID.fromString(key), yaml.getInt("players." + key + ".cash-register-successes", 0));
            } catch (IllegalArgumentException ignored) {
            }
        }
    }

    /**
     * Adds one success and wraps to 0 once the count reaches threshold. With threshold 3,
     * successive calls return 1, 2, 0, 1. A threshold of 1 or less makes every call return 0.
     */
    public int recordCashRegisterSuccess(UUID player, int threshold) {
        int value = cashRegisterSuccesses.getOrDefault(player, 0) + 1;
        if (value >= threshold) value = 0;
        cashRegisterSuccesses.put(player, value);
        // Saves on every call, so each success costs a full rewrite of the file.
        save();
        return value;
    }

    public int cashRegisterSuccesses(UUID player) { return cashRegisterSuccesses.getOrDefault(player, 0); }

    public void save() {
        YamlConfiguration yaml = new YamlConfiguration();
        // The version number is written, but load() does not read it.
        yaml.set("data-version", 2);
        cashRegisterSuccesses.forEach((uuid, count) -> yaml.set("players." + uuid + ".cash-register-successes", count));
        try {
            Files.createDirectories(path.getParent());
            // The data is written to a .tmp sibling and moved over robbery.yml, atomically when
            // the file system allows. I/O failures are only logged.
            Path temp = path.resolveSibling(path.getFileName() + ".tmp");
            Files.writeString(temp, yaml.saveToString(), StandardCharsets.UTF_8);
            try {
                Files.move(temp, path, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (IOException exception) {
                Files.move(temp, path, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException exception) {
            plugin.getLogger().severe("Unable to save robbery.yml: " + exception.getMessage());
        }
    }
}
