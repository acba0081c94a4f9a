/*
 * Loads cash registers and vending machines from merchants.yml into a map keyed by id. It serves
 * lookups by id and by block location, and writes the whole map back on each put or remove.
 * Locations are read and written through AtmRepository's static helpers and compared by their
 * asKey() values. When the file is older than data version 3, load() flips every stored facing
 * once and saves immediately, so the next load sees version 3 and does not flip again.
 */
package ru.torrimex.bankSystem.repository;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import org.bukkit.block.BlockFace;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;

import ru.torrimex.bankSystem.model.MachineType;
import ru.torrimex.bankSystem.model.MerchantDefinition;
import ru.torrimex.bankSystem.model.MerchantOffer;
import ru.torrimex.bankSystem.model.VaultLocation;

public final class MerchantRepository {
    private final JavaPlugin plugin;
    private final Path path;
    private final Map<UUID, MerchantDefinition> merchants = new LinkedHashMap<>();

    public MerchantRepository(JavaPlugin plugin) {
        this.plugin = plugin;
        this.path = plugin.getDataFolder().toPath().resolve("merchants.yml");
    }

    public void load() {
        merchants.clear();
        if (!Files.exists(path)) return;
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(path.toFile());
        // A file without data-version counts as version 1, so it is migrated.
        boolean migrateOrientation = yaml.getInt("data-version", 1) < 3;
        ConfigurationSection root = yaml.getConfigurationSection("merchants");
        if (root == null) return;
        for (String key : root.getKeys(false)) {
            try {
                String prefix = "merchants." + key + ".";
                UUID id = UUID.fromString(key);
                MachineType type = MachineType.parse(yaml.getString(prefix + "type"));
                // Entries of any other type are skipped without a warning. Because save() writes
                // only what is in the map, those entries are gone from the file after the next
                // save.
                if (type != MachineType.CASH_REGISTER && type != MachineType.VENDING) continue;
                // The owner is required: a missing or malformed UUID throws, and the catch below
                // skips the whole merchant. The entity and linked account may be absent and become
                // null.
                UUID owner = UUID.fromString(yaml.getString(prefix + "owner.uuid"));
                UUID entity = parseUuid(yaml.getString(prefix + "entity-uuid"));
                UUID linked = parseUuid(yaml.getString(prefix + "linked-account-id"));
                List<VaultLocation> cash = new ArrayList<>();
                ConfigurationSection cashRoot = yaml.getConfigurationSection(prefix + "cash-extensions");
                if (cashRoot != null) {
                    // Cash extension keys are the list indexes written by save(). A null location
                    // from readLocation is dropped rather than failing the merchant.
                    for (String cashKey : cashRoot.getKeys(false)) {
                        VaultLocation location = AtmRepository.readLocation(yaml, prefix + "cash-extensions." + cashKey + ".");
                        if (location != null) cash.add(location);
                    }
                }
                List<MerchantOffer> offers = new ArrayList<>();
                ConfigurationSection offersRoot = yaml.getConfigurationSection(prefix + "offers");
                if (offersRoot != null) {
                    for (String offerKey : offersRoot.getKeys(false)) {
                        ItemStack item = yaml.getItemStack(prefix + "offers." + offerKey + ".item");
                        long price = yaml.getLong(prefix + "offers." + offerKey + ".price");
                        // Offers with no item or a price of zero or less are dropped one by one.
                        // An offer key that is not a UUID throws and skips the whole merchant.
                        if (item != null && price > 0) offers.add(new MerchantOffer(UUID.fromString(offerKey), item, price));
                    }
                }
                // A missing or unknown facing name falls back to NORTH, which the migration below
                // then turns into SOUTH.
                BlockFace facing = parseFace(yaml.getString(prefix + "facing"));
                // Data older than version 3 is flipped once to the opposite face.
                if (migrateOrientation) {
                    facing = facing.getOppositeFace();
                }
                merchants.put(id, new MerchantDefinition(id, type, owner,
                        yaml.getString(prefix + "owner.name", "?"),
                        AtmRepository.readLocation(yaml, prefix + "location."),
                        facing,
                        entity,
                        AtmRepository.readLocation(yaml, prefix + "product-storage."),
                        cash,
                        yaml.getString(prefix + "currency-id"),
                        linked,
                        offers,
                        yaml.getLong(prefix + "robbery-cooldown-until", 0L)));
            } catch (RuntimeException exception) {
                plugin.getLogger().warning("Skipping invalid merchant '" + key + "': " + exception.getMessage());
            }
        }
        // Saving right after the migration stamps data-version 3, so the flip is applied only
        // once.
        if (migrateOrientation) {
            plugin.getLogger().info("Migrated cash-register and vending orientation data to version 3.");
            save();
        }
    }

    public void put(MerchantDefinition merchant) {
        merchants.put(merchant.id(), merchant);
        save();
    }

    public void remove(UUID id) {
        merchants.remove(id);
        save();
    }

    public Optional<MerchantDefinition> find(UUID id) {
        return Optional.ofNullable(merchants.get(id));
    }

    public Collection<MerchantDefinition> all() {
        // Returns the map's live values view, not a copy, so it reflects later puts and removes.
        return merchants.values();
    }

    public Optional<MerchantDefinition> findByBase(VaultLocation location) {
        // Matches only the base block; product storage and cash extensions are searched by
        // findByStorage.
        return merchants.values().stream().filter(m -> m.location().asKey().equals(location.asKey())).findFirst();
    }

    public Optional<MerchantDefinition> findByStorage(VaultLocation location) {
        // Matches a product storage block or any cash extension, and returns the first match in
        // insertion order.
        return merchants.values().stream().filter(m -> (m.productStorage() != null && m.productStorage().asKey().equals(location.asKey()))
                || m.cashExtensions().stream().anyMatch(cash -> cash.asKey().equals(location.asKey()))).findFirst();
    }

    /**
     * True when the location is used as a base, product storage or cash extension by any merchant
     * other than except. A null except checks every merchant.
     */
    public boolean storageClaimed(VaultLocation location, UUID except) {
        return merchants.values().stream()
                .filter(m -> except == null || !m.id().equals(except))
                .anyMatch(m -> m.location().asKey().equals(location.asKey())
                        || (m.productStorage() != null && m.productStorage().asKey().equals(location.asKey()))
                        || m.cashExtensions().stream().anyMatch(cash -> cash.asKey().equals(location.asKey())));
    }

    public void save() {
        YamlConfiguration yaml = new YamlConfiguration();
        // Writing the current version means a reload skips the orientation migration.
        yaml.set("data-version", 3);
        for (MerchantDefinition merchant : merchants.values()) {
            String prefix = "merchants." + merchant.id() + ".";
            yaml.set(prefix + "type", merchant.type().name());
            yaml.set(prefix + "entity-uuid", merchant.entityUuid() == null ? null : merchant.entityUuid().toString());
            yaml.set(prefix + "owner.uuid", merchant.ownerUuid().toString());
            yaml.set(prefix + "owner.name", merchant.ownerName());
            yaml.set(prefix + "facing", merchant.facing().name());
            yaml.set(prefix + "currency-id", merchant.currencyId());
            yaml.set(prefix + "linked-account-id", merchant.linkedAccountId() == null ? null : merchant.linkedAccountId().toString());
            yaml.set(prefix + "robbery-cooldown-until", merchant.robberyCooldownUntil());
            AtmRepository.writeLocation(yaml, prefix + "location.", merchant.location());
            if (merchant.productStorage() != null) AtmRepository.writeLocation(yaml, prefix + "product-storage.", merchant.productStorage());
            // Extensions are keyed 0..n-1 by list position, so load rebuilds the list in the same
            // order.
            for (int i = 0; i < merchant.cashExtensions().size(); i++) {
                AtmRepository.writeLocation(yaml, prefix + "cash-extensions." + i + ".", merchant.cashExtensions().get(i));
            }
            for (MerchantOffer offer : merchant.offers()) {
                // Each offer is keyed by its id, which load() parses back as a UUID.
                yaml.set(prefix + "offers." + offer.id() + ".item", offer.item());
                yaml.set(prefix + "offers." + offer.id() + ".price", offer.price());
            }
        }
        try {
            Files.createDirectories(path.getParent());
            // An atomic replace is tried first, and a plain replacing move is used if that throws
            // IOException. Failures are only logged, and the in-memory map keeps the change.
            Path temp = path.resolveSibling(path.getFileName() + ".tmp");
            Files.writeString(temp, yaml.saveToString(), StandardCharsets.UTF_8);
            try {
                Files.move(temp, path, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (IOException exception) {
                Files.move(temp, path, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException exception) {
            plugin.getLogger().severe("Unable to save merchants.yml: " + exception.getMessage());
        }
    }

    private UUID parseUuid(String raw) {
        // Blank or missing text means no UUID, but malformed text still throws.
        return raw == null || raw.isBlank() ? null : UUID.fromString(raw);
    }

    private BlockFace parseFace(String raw) {
        try { return raw == null ? BlockFace.NORTH : BlockFace.valueOf(raw); }
        catch (IllegalArgumentException ignored) { return BlockFace.NORTH; }
    }
}
