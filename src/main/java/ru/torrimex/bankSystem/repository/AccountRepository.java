/*
 * Holds every account in an in-memory map keyed by id, filled from accounts.yml by load() and
 * written back in full by save(). load() must run first, because it also builds the card number
 * generator that create() needs. create and delete save at once, but setters on Account objects
 * only change memory until save() is called. Queries scan the whole map and return active accounts
 * ordered by creation time or by owner name.
 */
package ru.torrimex.bankSystem.repository;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

import ru.torrimex.bankSystem.model.Account;
import ru.torrimex.bankSystem.model.VaultLocation;
import ru.torrimex.bankSystem.util.CardNumberGenerator;

public final class AccountRepository {
    private final JavaPlugin plugin;
    private final Path path;
    /**
     * Keeps file order after load and creation order after that; all() returns this map's live
     * values view.
     */
    private final Map<UUID, Account> accounts = new LinkedHashMap<>();
    /**
     * Null until load() runs, so create() fails before that.
     */
    private CardNumberGenerator cardNumberGenerator;

    public AccountRepository(JavaPlugin plugin) {
        this.plugin = plugin;
        this.path = plugin.getDataFolder().toPath().resolve("accounts.yml");
    }

    public void load() {
        // Clearing first means a reload drops accounts gone from the file; the generator is
        // rebuilt so a changed card.number-length (default 12) applies.
        accounts.clear();
        cardNumberGenerator = new CardNumberGenerator(plugin.getConfig().getInt("card.number-length", 12));
        if (!Files.exists(path)) {
            return;
        }

        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(path.toFile());
        ConfigurationSection section = yaml.getConfigurationSection("accounts");
        if (section == null) {
            return;
        }

        for (String key : section.getKeys(false)) {
            String base = "accounts." + key + ".";
            // Keys and stored uuids must parse as UUIDs; a bad one throws and stops the load,
            // keeping only accounts read before it.
            UUID id = UUID.fromString(key);
            VaultLocation vaultLocation = null;
            // Without a vault section the account has no vault and so is not active.
            if (yaml.isConfigurationSection(base + "vault")) {
                vaultLocation = new VaultLocation(
                        yaml.getString(base + "vault.world"),
                        yaml.getInt(base + "vault.x"),
                        yaml.getInt(base + "vault.y"),
                        yaml.getInt(base + "vault.z")
                );
            }

            Account account = new Account(
                    id,
                    yaml.getString(base + "card-number"),
                    UUID.fromString(yaml.getString(base + "owner.uuid")),
                    yaml.getString(base + "owner.name"),
                    yaml.getString(base + "bank-id"),
                    UUID.fromString(yaml.getString(base + "created-by.uuid")),
                    yaml.getString(base + "created-by.name"),
                    yaml.getLong(base + "created-at"),
                    yaml.getString(base + "pin-hash"),
                    vaultLocation,
                    yaml.getBoolean(base + "blocked")
            );
            accounts.put(id, account);
        }
    }

    public Account create(String bankId, Player owner, Player createdBy) {
        UUID id = UUID.randomUUID();
        // cardNumberExists is passed so the generator can reject numbers already held by a loaded
        // account.
        String cardNumber = cardNumberGenerator.nextUnique(this::cardNumberExists);
        // Starts with no PIN and no vault, so it appears in no active-account query until both are
        // set.
        Account account = new Account(
                id,
                cardNumber,
                owner.getUniqueId(),
                owner.getName(),
                bankId,
                createdBy.getUniqueId(),
                createdBy.getName(),
                System.currentTimeMillis(),
                null,
                null,
                false
        );
        accounts.put(id, account);
        // Saved immediately, so the new account survives a restart.
        save();
        return account;
    }

    public Optional<Account> findById(UUID id) {
        return Optional.ofNullable(accounts.get(id));
    }

    public Optional<Account> findByCard(String cardNumber) {
        return accounts.values().stream().filter(account -> account.cardNumber().equals(cardNumber)).findFirst();
    }

    public Collection<Account> all() {
        return accounts.values();
    }

    public List<Account> activeAccounts(UUID ownerUuid) {
        return accounts.values().stream()
                .filter(Account::active)
                .filter(account -> account.ownerUuid().equals(ownerUuid))
                .sorted(Comparator.comparing(Account::createdAt))
                .toList();
    }

    /**
     * Grouped by owner name, then oldest first within each name.
     */
    public List<Account> activeAccounts() {
        return accounts.values().stream()
                .filter(Account::active)
                .sorted(Comparator.comparing((Account account) -> account.ownerName()).thenComparingLong(Account::createdAt))
                .toList();
    }

    /**
     * Distinct owners of active accounts, keeping the first-seen owner-name order.
     */
    public List<UUID> activeOwners() {
        List<UUID> owners = new ArrayList<>();
        for (Account account : activeAccounts()) {
            if (!owners.contains(account.ownerUuid())) {
                owners.add(account.ownerUuid());
            }
        }
        return owners;
    }

    /**
     * Lists owners with at least one active account other than source; e.g. an owner with active
     * accounts A and B, sending from A, stays listed because of B.
     */
    public List<UUID> transferOwners(Account source) {
        List<UUID> owners = new ArrayList<>();
        for (Account account : activeAccounts()) {
            if (account.id().equals(source.id()) || owners.contains(account.ownerUuid())) {
                continue;
            }
            owners.add(account.ownerUuid());
        }
        return owners;
    }

    public List<Account> transferTargetAccounts(UUID ownerUuid, Account source) {
        return activeAccounts(ownerUuid).stream()
                .filter(account -> !account.id().equals(source.id()))
                .toList();
    }

    /**
     * Matches by VaultLocation.asKey(), so location must not be null; the first match in map order
     * wins.
     */
    public Optional<Account> findByVault(VaultLocation location) {
        return accounts.values().stream()
                .filter(account -> account.vaultLocation() != null)
                .filter(account -> account.vaultLocation().asKey().equals(location.asKey()))
                .findFirst();
    }

    public boolean cardNumberExists(String cardNumber) {
        return accounts.values().stream().anyMatch(account -> account.cardNumber().equals(cardNumber));
    }

    /**
     * Removes by id and saves; an unknown account only rewrites the file.
     */
    public void delete(Account account) {
        accounts.remove(account.id());
        save();
    }

    public void save() {
        // Built fresh from memory, so entries missing from the map vanish from the file.
        YamlConfiguration yaml = new YamlConfiguration();
        for (Account account : accounts.values()) {
            String base = "accounts." + account.id() + ".";
            yaml.set(base + "card-number", account.cardNumber());
            yaml.set(base + "bank-id", account.bankId());
            yaml.set(base + "owner.uuid", account.ownerUuid().toString());
            yaml.set(base + "owner.name", account.ownerName());
            yaml.set(base + "created-by.uuid", account.createdByUuid().toString());
            yaml.set(base + "created-by.name", account.createdByName());
            yaml.set(base + "created-at", account.createdAt());
            yaml.set(base + "pin-hash", account.pinHash());
            yaml.set(base + "blocked", account.blocked());
            // No vault section is written for accounts without a vault, and load() reads that back
            // as null.
            if (account.vaultLocation() != null) {
                yaml.set(base + "vault.world", account.vaultLocation().worldName());
                yaml.set(base + "vault.x", account.vaultLocation().x());
                yaml.set(base + "vault.y", account.vaultLocation().y());
                yaml.set(base + "vault.z", account.vaultLocation().z());
            }
        }
        try {
            Files.createDirectories(path.getParent());
            // Writes a .tmp sibling and then moves it over accounts.yml, so a failed write leaves
            // the previous file in place.
            Path temp = path.resolveSibling(path.getFileName() + ".tmp");
            Files.writeString(temp, yaml.saveToString(), StandardCharsets.UTF_8);
            try {
                Files.move(temp, path, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (IOException atomicFailure) {
                Files.move(temp, path, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException exception) {
            // Only logged; memory keeps the changes and the caller is not told.
            plugin.getLogger().severe("Unable to save accounts.yml: " + exception.getMessage());
        }
    }
}
