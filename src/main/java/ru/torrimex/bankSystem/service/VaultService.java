/*
 * Opens the container block at an account's vault location, loading its chunk when needed and
 * recording whether it did, so VaultAccess.close can unload that chunk again. A vault whose world
 * cannot be resolved, or whose block is no longer a container, gets its account blocked and saved.
 * Callers are expected to close each returned access, as TransactionService does with
 * try-with-resources.
 */
package ru.torrimex.bankSystem.service;

import java.util.Optional;

import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.block.Block;
import org.bukkit.block.Container;
import org.bukkit.inventory.Inventory;
import org.bukkit.plugin.java.JavaPlugin;

import ru.torrimex.bankSystem.model.Account;
import ru.torrimex.bankSystem.model.VaultLocation;
import ru.torrimex.bankSystem.repository.AccountRepository;

public final class VaultService {

    private final JavaPlugin plugin;
    private final AccountRepository accounts;

    public VaultService(JavaPlugin plugin, AccountRepository accounts) {
        this.plugin = plugin;
        this.accounts = accounts;
    }

    public Optional<VaultAccess> open(Account account) {
        if (account.blocked() || account.vaultLocation() == null) {
            return Optional.empty();
        }
        Location location = account.vaultLocation().toLocation();
        if (location == null || location.getWorld() == null) {
            block(account);
            return Optional.empty();
        }
        // Chunk coordinates are block coordinates shifted right by 4, so x 37 is chunk 2 and x -1
        // is chunk -1.
        boolean loadedBefore = location.getWorld().isChunkLoaded(location.getBlockX() >> 4, location.getBlockZ() >> 4);
        Chunk chunk = location.getWorld().getChunkAt(location);
        // A chunk that fails to load gives an empty result without blocking the account.
        if (!loadedBefore && !chunk.load()) {
            return Optional.empty();
        }
        Block block = location.getBlock();
        if (block.getState() instanceof Container container) {
            // The access unloads the chunk on close only when this call loaded it.
            return Optional.of(new VaultAccess(container.getInventory(), chunk, !loadedBefore));
        }
        // The vault block is gone: release the chunk and block the account
        if (!loadedBefore) {
            chunk.unload();
        }
        block(account);
        return Optional.empty();
    }

    /**
     * Sets the blocked flag and persists it through the repository's save.
     */
    public void block(Account account) {
        account.blocked(true);
        accounts.save();
    }

    public Optional<Account> findByLocation(VaultLocation location) {
        return accounts.findByVault(location);
    }

    public record VaultAccess(Inventory inventory, Chunk loadedChunk, boolean loadedByPlugin) implements AutoCloseable {

        @Override
        public void close() {
            if (loadedByPlugin) {
                loadedChunk.unload();
            }
        }
    }
}
