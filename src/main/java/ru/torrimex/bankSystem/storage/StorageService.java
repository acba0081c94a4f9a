/*
 * Opens the storage at a saved vault location, loading its chunk when needed and preferring a
 * Bukkit container over the modded bridge. The returned StorageAccess holds every chunk loaded on
 * its behalf and unloads them on close.
 */
package ru.torrimex.bankSystem.storage;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.block.BlockFace;
import org.bukkit.block.Container;
import org.bukkit.plugin.java.JavaPlugin;

import ru.torrimex.bankSystem.model.VaultLocation;

public final class StorageService {
    private final ReflectionNeoForgeBridge neoForge;

    public StorageService(JavaPlugin plugin) {
        this.neoForge = new ReflectionNeoForgeBridge(plugin);
    }

    public Optional<StorageAccess> open(VaultLocation stored) {
        return open(stored, null);
    }

    public Optional<StorageAccess> open(VaultLocation stored, BlockFace accessFrom) {
        if (stored == null) return Optional.empty();
        Location location = stored.toLocation();
        if (location == null || location.getWorld() == null) return Optional.empty();
        // Shifting right by 4 divides by 16 and rounds down, so block -1 is in chunk -1.
        boolean alreadyLoaded = location.getWorld().isChunkLoaded(location.getBlockX() >> 4, location.getBlockZ() >> 4);
        Chunk chunk = location.getChunk();
        if (!alreadyLoaded && !chunk.load()) return Optional.empty();
        List<Chunk> loadedByPlugin = new ArrayList<>();
        // Only a chunk this call loaded is tracked, so close never unloads a chunk that was
        // already loaded.
        if (!alreadyLoaded) loadedByPlugin.add(chunk);
        if (location.getBlock().getState() instanceof Container container) {
            return Optional.of(new StorageAccess(
                    new BukkitInventoryPort(stored.asKey(), container.getInventory()),
                    loadedByPlugin));
        }
        // Blocks that are not containers fall back to the bridge; when it returns null, the chunk
        // this call loaded is unloaded.
        ReflectionNeoForgeBridge.StorageResult modded = neoForge.find(location, accessFrom);
        if (modded == null) {
            unload(loadedByPlugin);
            return Optional.empty();
        }
        // Merges the bridge's chunks, skipping any that equal a chunk already listed.
        for (Chunk additional : modded.loadedChunks()) {
            if (!loadedByPlugin.contains(additional)) loadedByPlugin.add(additional);
        }
        return Optional.of(new StorageAccess(modded.port(), loadedByPlugin));
    }

    private void unload(List<Chunk> chunks) {
        for (int i = chunks.size() - 1; i >= 0; i--) chunks.get(i).unload();
    }

    public record StorageAccess(InventoryPort port, List<Chunk> loadedByPlugin)
            implements AutoCloseable {
        @Override
        public void close() {
            // Unloads in reverse order of loading.
            for (int i = loadedByPlugin.size() - 1; i >= 0; i--)
                loadedByPlugin.get(i).unload();
        }
    }
}
