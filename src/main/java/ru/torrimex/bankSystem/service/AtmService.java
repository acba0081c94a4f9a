/*
 * Manages placed ATMs: creating them on a barrel with a visual entity from MachineVisualService,
 * finding them from entities or blocks, removing them by owner or admin, and restoring visuals at
 * startup. AtmRepository holds the definitions, and updates replace a definition with a modified
 * copy through put. Storage at the ATM's location is its cash reserve. Removal goes through
 * nearest and removeDefinition, which deletes the record before the visuals and the barrel, so a
 * failure in those later steps is logged without keeping the record.
 */
package ru.torrimex.bankSystem.service;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.java.JavaPlugin;

import ru.torrimex.bankSystem.model.AtmDefinition;
import ru.torrimex.bankSystem.model.MachineReference;
import ru.torrimex.bankSystem.model.MachineType;
import ru.torrimex.bankSystem.model.VaultLocation;
import ru.torrimex.bankSystem.repository.AtmRepository;
import ru.torrimex.bankSystem.storage.StorageService;
import ru.torrimex.bankSystem.util.InventoryUtil;

public final class AtmService {

    /**
     * Only owner removal can return NOT_EMPTY or NOT_OWNER; admin removal gives only REMOVED or
     * NOT_FOUND.
     */
    public enum RemovalResult { REMOVED, NOT_FOUND, NOT_OWNER, NOT_EMPTY }

    private final JavaPlugin plugin;
    private final AtmRepository repository;
    private final MachineVisualService visuals;
    private final StorageService storage;
    private final AuditService audit;

    public AtmService(JavaPlugin plugin, AtmRepository repository, MachineVisualService visuals, StorageService storage, AuditService audit) {
        this.plugin = plugin;
        this.repository = repository;
        this.visuals = visuals;
        this.storage = storage;
        this.audit = audit;
    }

    public void restoreAll() {
        // With legacy data, old entities are removed for every ATM and the migration is finished
        // without restoring anything. Otherwise each ATM's visual is ensured.
        if (repository.legacyData()) {
            for (AtmDefinition atm : List.copyOf(repository.all())) {
                removeLegacyEntities(atm);
            }
            repository.finishLegacyMigration();
            plugin.getLogger().warning("BankSystem 1.x ATMs were removed. Recreate them with /bankatm create.");
            return;
        }

        // The loop runs over a snapshot because repository.put inside it changes the stored
        // definitions.
        for (AtmDefinition atm : List.copyOf(repository.all())) {
            UUID entityUuid = visuals.ensure(atm.id(), MachineType.ATM, atm.location(), atm.facing());
            // A null UUID from ensure keeps the stored one. Only a changed UUID is written back.
            if (entityUuid != null && !entityUuid.equals(atm.entityUuid())) {
                repository.put(atm.withEntityUuid(entityUuid));
            }
        }
    }

    public Optional<AtmDefinition> create(Player owner) {
        Block block = owner.getLocation().getBlock();
        // The block at the player's feet is used only when it is empty or passable. The barrel is
        // then placed with physics updates off.
        if (!block.isEmpty() && !block.isPassable()) {
            return Optional.empty();
        }

        block.setType(Material.BARREL, false);
        return createPlaced(owner, block);
    }

    /**
     * Requires a barrel. The new ATM gets a random id, the owner, a facing derived from the
     * owner's yaw, and a cooldown of 0, so it can be robbed at once.
     */
    public Optional<AtmDefinition> createPlaced(Player owner, Block block) {
        if (block.getType() != Material.BARREL) {
            return Optional.empty();
        }

        VaultLocation location = VaultLocation.from(block.getLocation());
        AtmDefinition atm = new AtmDefinition(
                UUID.randomUUID(),
                null,
                location,
                owner.getUniqueId(),
                owner.getName(),
                facing(owner.getLocation().getYaw()),
                0L
        );

        // The entity UUID from ensure is stored as returned, even when it is null.
        UUID entityUuid = visuals.ensure(atm.id(), MachineType.ATM, location, atm.facing());
        atm = atm.withEntityUuid(entityUuid);
        repository.put(atm);
        return Optional.of(atm);
    }

    public RemovalResult removeNearest(Player actor, double radius) {
        AtmDefinition atm = nearest(actor, radius).orElse(null);
        if (atm == null) {
            return RemovalResult.NOT_FOUND;
        }
        // The owner or a holder of either admin permission may remove the ATM.
        if (!Objects.equals(atm.ownerUuid(), actor.getUniqueId()) && !actor.hasPermission("banksystem.admin") && !actor.hasPermission("banksystem.admin.atm")) {
            return RemovalResult.NOT_OWNER;
        }

        // try-with-resources closes the storage access. Unreachable storage is reported as
        // NOT_FOUND, and any non-empty stack blocks removal.
        try (StorageService.StorageAccess access = storage.open(atm.location()).orElse(null)) {
            if (access == null) {
                return RemovalResult.NOT_FOUND;
            }
            if (!nonEmpty(access.port().contents()).isEmpty()) {
                return RemovalResult.NOT_EMPTY;
            }
        }

        removeDefinition(atm);
        audit.log("atm-removed actor=" + actor.getName() + " atm=" + atm.id() + " admin=false");
        return RemovalResult.REMOVED;
    }

    /**
     * Admin removal goes ahead even when storage fails. The reserve is cleared, the definition is
     * removed, and the saved items are dropped at the admin's feet.
     */
    public RemovalResult adminRemoveNearest(Player actor, double radius) {
        AtmDefinition atm = nearest(actor, radius).orElse(null);
        if (atm == null) {
            return RemovalResult.NOT_FOUND;
        }

        List<ItemStack> preserved = List.of();
        try (StorageService.StorageAccess access = storage.open(atm.location()).orElse(null)) {
            if (access == null) {
                audit.log("atm-admin-remove storage-unavailable actor=" + actor.getName() + " atm=" + atm.id());
            } else {
                List<ItemStack> contents = nonEmpty(access.port().contents());
                try {
                    // An all-null array of the same length empties every slot.
                    access.port().replace(new ItemStack[access.port().contents().length]);
                    // preserved is set only after replace succeeds, so if clearing throws, nothing
                    // is dropped and the items stay in storage instead of existing twice.
                    preserved = contents;
                } catch (RuntimeException exception) {
                    audit.log("CRITICAL atm-admin-remove-clear-failed actor=" + actor.getName() + " atm=" + atm.id() + " error=" + exception);
                }
            }
        } catch (RuntimeException exception) {
            audit.log("CRITICAL atm-admin-remove-storage-failed actor=" + actor.getName() + " atm=" + atm.id() + " error=" + exception);
        }

        removeDefinition(atm);
        for (ItemStack item : preserved) {
            actor.getWorld().dropItemNaturally(actor.getLocation(), item);
        }
        audit.log("atm-removed actor=" + actor.getName() + " atm=" + atm.id() + " admin=true");
        return RemovalResult.REMOVED;
    }

    private Optional<AtmDefinition> nearest(Player actor, double radius) {
        // Only ATMs whose location resolves in the actor's world are considered, and the closest
        // is picked by squared distance. It is then rejected if too far: with radius 5 the limit
        // is 25, so an ATM 6 blocks away (36) gives empty.
        Optional<AtmDefinition> nearest = repository.all().stream()
                .filter(value -> value.toLocation() != null && value.toLocation().getWorld().equals(actor.getWorld()))
                .min(Comparator.comparingDouble(value -> value.toLocation().distanceSquared(actor.getLocation())));
        if (nearest.isEmpty() || nearest.get().toLocation().distanceSquared(actor.getLocation()) > radius * radius) {
            return Optional.empty();
        }
        return nearest;
    }

    private void removeDefinition(AtmDefinition atm) {
        // The record goes first, so the ATM is gone even if the visual or block cleanup below
        // throws.
        repository.remove(atm.id());
        try {
            visuals.remove(atm.id(), MachineType.ATM, atm.location());
        } catch (RuntimeException exception) {
            audit.log("CRITICAL atm-remove-visuals-failed atm=" + atm.id() + " error=" + exception);
        }
        Location location = atm.location().toLocation();
        try {
            // The block is cleared only if it is still a barrel, so a block replaced in the
            // meantime is left alone.
            if (location != null && location.getBlock().getType() == Material.BARREL) {
                location.getBlock().setType(Material.AIR, false);
            }
        } catch (RuntimeException exception) {
            audit.log("CRITICAL atm-remove-base-failed atm=" + atm.id() + " error=" + exception);
        }
    }

    public Optional<AtmDefinition> definition(Entity entity) {
        return visuals.identify(entity)
                .filter(value -> value.type() == MachineType.ATM)
                .flatMap(value -> repository.find(value.id()));
    }

    public Optional<AtmDefinition> definition(Block block) {
        return visuals.identify(block)
                .filter(value -> value.type() == MachineType.ATM)
                .flatMap(value -> repository.find(value.id()));
    }

    public boolean isAtmInteraction(Entity entity) {
        // The entity has to be an interaction target and also map to a known ATM.
        return visuals.isInteractionTarget(entity) && definition(entity).isPresent();
    }

    public boolean isAtmComponent(Entity entity) {
        return definition(entity).isPresent();
    }

    public AtmRepository repository() {
        return repository;
    }

    public Optional<StorageService.StorageAccess> openReserve(AtmDefinition atm) {
        return storage.open(atm.location());
    }

    public void updateCooldown(AtmDefinition atm, long until) {
        repository.put(atm.withRobberyCooldownUntil(until));
    }

    public void removeOrphan(Entity entity) {
        visuals.removeOrphan(entity, this::exists);
    }

    private boolean exists(MachineReference reference) {
        // References of other machine types always count as existing, so removeOrphan only judges
        // ATM entities.
        return reference.type() != MachineType.ATM || repository.find(reference.id()).isPresent();
    }

    private void removeLegacyEntities(AtmDefinition atm) {
        Location location = atm.location().toLocation();
        if (location == null || location.getWorld() == null) {
            return;
        }
        // The chunk is loaded so its entities can be scanned. Entities tagged with this ATM's
        // atm_id, plus the entity under the stored UUID, are removed.
        location.getChunk().load();
        NamespacedKey key = new NamespacedKey(plugin, "atm_id");
        for (Entity entity : location.getChunk().getEntities()) {
            String value = entity.getPersistentDataContainer().get(key, PersistentDataType.STRING);
            if (atm.id().toString().equals(value)) {
                entity.remove();
            }
        }
        if (atm.entityUuid() != null) {
            Entity entity = Bukkit.getEntity(atm.entityUuid());
            if (entity != null) {
                entity.remove();
            }
        }
    }

    private List<ItemStack> nonEmpty(ItemStack[] contents) {
        // Returns clones of the non-empty stacks, so the list is independent of the storage array.
        return Arrays.stream(contents)
                .filter(item -> !InventoryUtil.empty(item))
                .map(ItemStack::clone)
                .toList();
    }

    private BlockFace facing(float yaw) {
        // Rounds yaw to the nearest quarter turn, and floorMod maps negatives into 0..3. For
        // example, yaw -90 gives -1, then 3, which is EAST; yaw 100 gives round(1.11) = 1, which
        // is WEST; yaw 180 gives 2, which is NORTH.
        int index = Math.floorMod(Math.round(yaw / 90.0F), 4);
        return switch (index) {
            case 0 -> BlockFace.SOUTH;
            case 1 -> BlockFace.WEST;
            case 2 -> BlockFace.NORTH;
            default -> BlockFace.EAST;
        };
    }
}
