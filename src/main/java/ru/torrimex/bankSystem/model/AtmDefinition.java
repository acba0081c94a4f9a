/*
 * Immutable ATM placement; each with-method returns a copy with one field replaced, so callers
 * must keep and store the returned instance.
 */
package ru.torrimex.bankSystem.model;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.block.BlockFace;

public record AtmDefinition(UUID id, UUID entityUuid, VaultLocation location, UUID ownerUuid,
                            String ownerName, BlockFace facing, long robberyCooldownUntil) {
    public AtmDefinition withEntityUuid(UUID uuid) {
        return new AtmDefinition(id, uuid, location, ownerUuid, ownerName, facing, robberyCooldownUntil);
    }

    public AtmDefinition withRobberyCooldownUntil(long value) {
        return new AtmDefinition(id, entityUuid, location, ownerUuid, ownerName, facing, value);
    }

    public Location toLocation() {
        Location base = location.toLocation();
        if (base == null) {
            return null;
        }
        // Moves half a block on X and Z to the block centre; null when the stored location gives
        // no Location.
        return base.add(0.5, 0.0, 0.5);
    }
}
