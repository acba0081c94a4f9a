/*
 * Holds a block position in a named world; it converts to and from a Bukkit Location and gives a
 * colon-separated key.
 */
package ru.torrimex.bankSystem.model;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;

public record VaultLocation(String worldName, int x, int y, int z) {
    public static VaultLocation from(Location location) {
        // Only block coordinates are kept, so positions within one block give equal values.
        return new VaultLocation(location.getWorld().getName(),
                location.getBlockX(), location.getBlockY(), location.getBlockZ());
    }

    public Location toLocation() {
        World world = Bukkit.getWorld(worldName);
        // Null when no world with that name is loaded.
        return world == null ? null : new Location(world, x, y, z);
    }

    public String asKey() {
        // World world at 10, 64, -5 gives the key "world:10:64:-5".
        return worldName + ":" + x + ":" + y + ":" + z;
    }
}
