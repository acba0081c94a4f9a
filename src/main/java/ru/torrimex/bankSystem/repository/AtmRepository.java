/*
 * Holds ATM definitions in memory keyed by id, loaded from atms.yml and rewritten in full on every
 * put or remove. A file whose data-version is below 2, or missing, is flagged as legacy and copied
 * to a timestamped backup during load; finishLegacyMigration then empties the store and writes a
 * fresh version-2 file. A bad entry is skipped with a warning instead of stopping the load.
 */
package ru.torrimex.bankSystem.repository;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import org.bukkit.block.BlockFace;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

import ru.torrimex.bankSystem.model.AtmDefinition;
import ru.torrimex.bankSystem.model.VaultLocation;

public final class AtmRepository {
    /**
     * Written into every saved file; a file without it reads as version 1 and counts as legacy.
     */
    private static final int DATA_VERSION = 2;
    private final JavaPlugin plugin;
    private final Path path;
    private final Map<UUID, AtmDefinition> atms = new LinkedHashMap<>();
    private boolean legacyData;

    public AtmRepository(JavaPlugin plugin) {
        this.plugin = plugin;
        this.path = plugin.getDataFolder().toPath().resolve("atms.yml");
    }

    public void load() {
        atms.clear();
        legacyData = false;
        if (!Files.exists(path)) return;
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(path.toFile());
        // The backup is taken before any entry is parsed, so the old file is copied even if
        // parsing later skips entries.
        legacyData = yaml.getInt("data-version", 1) < DATA_VERSION;
        if (legacyData) backupLegacyFile();
        ConfigurationSection section = yaml.getConfigurationSection("atms");
        if (section == null) return;
        for (String key : section.getKeys(false)) {
            // Each entry has its own try, so a bad UUID or similar runtime error skips only that
            // ATM.
            try {
                String base = "atms." + key + ".";
                UUID id = UUID.fromString(key);
                String entityRaw = yaml.getString(base + "entity-uuid");
                // Missing or blank entity and owner uuids become null instead of failing.
                UUID entityUuid = entityRaw == null || entityRaw.isBlank() ? null : UUID.fromString(entityRaw);
                VaultLocation location = new VaultLocation(yaml.getString(base + "location.world"),
                        yaml.getInt(base + "location.x"), yaml.getInt(base + "location.y"),
                        yaml.getInt(base + "location.z"));
                String ownerRaw = yaml.getString(base + "owner.uuid");
                UUID ownerUuid = ownerRaw == null || ownerRaw.isBlank() ? null : UUID.fromString(ownerRaw);
                BlockFace facing = parseFace(yaml.getString(base + "facing"));
                // Owner name defaults to "?" and the cooldown to 0 when absent.
                atms.put(id, new AtmDefinition(id, entityUuid, location, ownerUuid,
                        yaml.getString(base + "owner.name", "?"), facing,
                        yaml.getLong(base + "robbery-cooldown-until", 0L)));
            } catch (RuntimeException exception) {
                plugin.getLogger().warning("Skipping invalid ATM entry '" + key + "': "
                        + exception.getMessage());
            }
        }
    }

    public boolean legacyData() { return legacyData; }

    /** Drops all loaded ATM entries and rewrites the file in the current data format. */
    public void finishLegacyMigration() {
        // save() builds the file from the map, so after this clear the file holds only the version
        // marker.
        atms.clear();
        legacyData = false;
        save();
    }

    /**
     * Inserts or replaces by id and saves at once; AtmDefinition is immutable, so every change
     * needs a put.
     */
    public void put(AtmDefinition definition) {
        atms.put(definition.id(), definition);
        save();
    }

    public void remove(UUID id) {
        atms.remove(id);
        save();
    }

    public Optional<AtmDefinition> find(UUID id) { return Optional.ofNullable(atms.get(id)); }
    public Collection<AtmDefinition> all() { return atms.values(); }

    public void save() {
        YamlConfiguration yaml = new YamlConfiguration();
        yaml.set("data-version", DATA_VERSION);
        for (AtmDefinition atm : atms.values()) {
            String base = "atms." + atm.id() + ".";
            // A null value makes YamlConfiguration leave the key out, and load() reads the missing
            // key back as null.
            yaml.set(base + "entity-uuid", atm.entityUuid() == null ? null : atm.entityUuid().toString());
            yaml.set(base + "owner.uuid", atm.ownerUuid() == null ? null : atm.ownerUuid().toString());
            yaml.set(base + "owner.name", atm.ownerName());
            // facing must not be null here; entries from load() get one from parseFace in every
            // case.
            yaml.set(base + "facing", atm.facing().name());
            yaml.set(base + "robbery-cooldown-until", atm.robberyCooldownUntil());
            writeLocation(yaml, base + "location.", atm.location());
        }
        atomicSave(yaml);
    }

    private void backupLegacyFile() {
        // Second-resolution stamp; two backups within the same second share a name and the later
        // one overwrites the first.
        String stamp = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss").format(LocalDateTime.now());
        Path backup = path.resolveSibling("atms-v1-backup-" + stamp + ".yml");
        try {
            Files.copy(path, backup, StandardCopyOption.REPLACE_EXISTING);
            plugin.getLogger().warning("Legacy ATM data detected; backup created: " + backup.getFileName());
        } catch (IOException exception) {
            plugin.getLogger().severe("Unable to back up legacy atms.yml: " + exception.getMessage());
        }
    }

    private void atomicSave(YamlConfiguration yaml) {
        try {
            Files.createDirectories(path.getParent());
            // Writes atms.yml.tmp, then tries an atomic replace and falls back to a plain one;
            // failures are only logged.
            Path temp = path.resolveSibling(path.getFileName() + ".tmp");
            Files.writeString(temp, yaml.saveToString(), StandardCharsets.UTF_8);
            try {
                Files.move(temp, path, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (IOException atomicFailure) {
                Files.move(temp, path, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException exception) {
            plugin.getLogger().severe("Unable to save atms.yml: " + exception.getMessage());
        }
    }

    /**
     * Writes world and x, y, z under base, which must end with a dot.
     */
    static void writeLocation(YamlConfiguration yaml, String base, VaultLocation location) {
        yaml.set(base + "world", location.worldName());
        yaml.set(base + "x", location.x());
        yaml.set(base + "y", location.y());
        yaml.set(base + "z", location.z());
    }

    static VaultLocation readLocation(YamlConfiguration yaml, String base) {
        // Drops the trailing dot to test for the section, so "shop.storage." checks "shop.storage"
        // and gives null when it is absent.
        if (!yaml.isConfigurationSection(base.substring(0, base.length() - 1))) return null;
        return new VaultLocation(yaml.getString(base + "world"), yaml.getInt(base + "x"),
                yaml.getInt(base + "y"), yaml.getInt(base + "z"));
    }

    private BlockFace parseFace(String raw) {
        try {
            BlockFace face = raw == null ? BlockFace.NORTH : BlockFace.valueOf(raw.toUpperCase());
            // Only the four horizontal faces pass (cartesian with no Y part); null, unknown names,
            // UP, DOWN and diagonals become NORTH.
            return face.isCartesian() && face.getModY() == 0 ? face : BlockFace.NORTH;
        } catch (IllegalArgumentException ignored) {
            return BlockFace.NORTH;
        }
    }
}
