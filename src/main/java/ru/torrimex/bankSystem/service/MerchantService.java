/*
 * Manages player-owned cash registers and vending machines: creating them with a display entity,
 * reconciling stored definitions at startup, linking adjacent storage blocks, editing offers, and
 * moving currency and stock between storages and players. Definitions live in MerchantRepository,
 * and each setter called on a definition here is followed by repository.put so the stored copy
 * stays current. Storages are reached through StorageService accesses that must be closed;
 * openCash bundles several of them into OpenedStorages, which closes them in reverse order. Item
 * moves are staged on an InventoryTransaction and applied by one commit, and a throwing commit is
 * logged as a CRITICAL audit entry.
 */
package ru.torrimex.bankSystem.service;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;

import ru.torrimex.bankSystem.model.MachineType;
import ru.torrimex.bankSystem.model.MerchantDefinition;
import ru.torrimex.bankSystem.model.MerchantOffer;
import ru.torrimex.bankSystem.model.OperationResult;
import ru.torrimex.bankSystem.model.VaultLocation;
import ru.torrimex.bankSystem.repository.AccountRepository;
import ru.torrimex.bankSystem.repository.MerchantRepository;
import ru.torrimex.bankSystem.storage.BukkitInventoryPort;
import ru.torrimex.bankSystem.storage.InventoryPort;
import ru.torrimex.bankSystem.storage.InventoryTransaction;
import ru.torrimex.bankSystem.storage.StorageService;
import ru.torrimex.bankSystem.util.InventoryUtil;

public final class MerchantService {
private final JavaPlugin plugin;
private final MerchantRepository repository;
private final AccountRepository accounts;
/**
 * Maps blocks and entities back to a machine reference (id and type) and creates or removes the
 * display entity for each machine.
 */
private final MachineVisualService visuals;
private final StorageService storage;
private final CurrencyMatcher currencies;
private final AuditService audit;

public MerchantService(JavaPlugin plugin, MerchantRepository repository, AccountRepository accounts,
                       MachineVisualService visuals, StorageService storage, CurrencyMatcher currencies,
                       AuditService audit) {
    this.plugin = plugin;
    this.repository = repository;
    this.accounts = accounts;
    this.visuals = visuals;
    this.storage = storage;
    this.currencies = currencies;
    this.audit = audit;
}

/**
 * Facing is snapped to a horizontal direction: EAST, SOUTH and WEST are kept, and every other
 * value, including UP or a diagonal, becomes NORTH. The display entity is created before the first
 * put, so the stored definition already carries its entity UUID.
 */
public MerchantDefinition create(Player owner, Block block, MachineType type) {
    BlockFace facing = switch (owner.getFacing()) {
        case EAST, SOUTH, WEST -> owner.getFacing();
        default -> BlockFace.NORTH;
    };
    // A currency is preset only when singleId has a value; otherwise the machine starts with no
    // currency.
    String defaultCurrency = currencies.singleId().orElse(null);
    MerchantDefinition definition = new MerchantDefinition(UUID.randomUUID(), type, owner.getUniqueId(),
            owner.getName(), VaultLocation.from(block.getLocation()), facing, null, null, List.of(),
            defaultCurrency, null, List.of(), 0L);
    definition.entityUuid(visuals.ensure(definition.id(), type,
            definition.location(), facing));
    repository.put(definition);
    audit.log("merchant-created actor=" + owner.getName() + " type=" + type
            + " id=" + definition.id() + " location=" + definition.location().asKey());
    return definition;
}

/**
 * Reconciles every stored definition with the current configuration and world at startup.
 * Iterating a copy of repository.all keeps the puts inside the loop from changing the collection
 * being walked, and a definition is written only when one of its fields actually changed.
 */
public void restoreAll() {
    for (MerchantDefinition definition : List.copyOf(repository.all())) {
        boolean changed = false;
        String singleCurrency = currencies.singleId().orElse(null);
        // Whenever singleId has a value, it overrides whatever currency each machine had stored.
        if (singleCurrency != null && !singleCurrency.equals(definition.currencyId())) {
            definition.currencyId(singleCurrency); changed = true;
        }
        // Vending machines use their own base block as storage (see openProduct), so any product
        // link, cash extension or linked account left on one is cleared.
        if (definition.type() == MachineType.VENDING) {
            if (definition.productStorage() != null) { definition.productStorage(null); changed = true; }
            if (!definition.cashExtensions().isEmpty()) { definition.cashExtensions(List.of()); changed = true; }
            if (definition.linkedAccountId() != null) { definition.linkedAccountId(null); changed = true; }
        }
        UUID entity = visuals.ensure(definition.id(), definition.type(),
                definition.location(), definition.facing());
        // A null UUID from ensure leaves the stored entity UUID as it was.
        if (entity != null && !entity.equals(definition.entityUuid())) {
            definition.entityUuid(entity); changed = true;
        }
        if (changed) {
            repository.put(definition);
        }
    }
}

/**
 * The test accepts ATM references, which this service does not store, and ids still present in the
 * repository.
 */
public void removeOrphan(Entity entity) {
    visuals.removeOrphan(entity, ref -> ref.type() == MachineType.ATM
            || repository.find(ref.id()).isPresent());
}

/**
 * ATM references are filtered out, so an ATM block never resolves to a merchant; the result is
 * also empty when the id is no longer in the repository.
 */
public Optional<MerchantDefinition> definition(Block block) {
    return visuals.identify(block)
            .filter(ref -> ref.type() != MachineType.ATM)
            .flatMap(ref -> repository.find(ref.id()));
}

public Optional<MerchantDefinition> definition(Entity entity) {
    return visuals.identify(entity)
            .filter(ref -> ref.type() != MachineType.ATM)
            .flatMap(ref -> repository.find(ref.id()));
}

public boolean isInteraction(Entity entity) {
    return visuals.isInteractionTarget(entity) && definition(entity).isPresent();
}

public void refreshHiddenBase(Player player, MerchantDefinition merchant) {
    visuals.refreshHiddenBase(player, merchant.location());
}

/**
 * The owner can always manage; anyone else needs one of the admin permissions checked in admin.
 */
public boolean canManage(Player player, MerchantDefinition merchant) {
    return merchant.ownerUuid().equals(player.getUniqueId()) || admin(player, merchant.type());
}

/**
 * The general admin and bypass nodes cover every type; the type-specific nodes grant only their
 * own type, so an ATM is covered only by the general ones.
 */
public boolean admin(Player player, MachineType type) {
    return player.hasPermission("banksystem.admin") || player.hasPermission("banksystem.admin.bypass")
            || (type == MachineType.CASH_REGISTER && player.hasPermission("banksystem.admin.cashregister"))
            || (type == MachineType.VENDING && player.hasPermission("banksystem.admin.vending"));
}

public LinkResult linkProduct(MerchantDefinition merchant, Block target) {
    // Vending machines cannot link a separate product storage; the call is refused with
    // ALREADY_USED.
    if (merchant.type() == MachineType.VENDING) return LinkResult.ALREADY_USED;
    VaultLocation location = VaultLocation.from(target.getLocation());
    LinkResult validation = validateLink(merchant, location);
    if (validation != LinkResult.LINKED) return validation;
    merchant.productStorage(location);
    List<VaultLocation> cash = new ArrayList<>(merchant.cashExtensions());
    // A block currently linked as a cash extension is moved to the product role, so one location
    // never holds both roles. Locations are compared by asKey.
    cash.removeIf(value -> value.asKey().equals(location.asKey()));
    merchant.cashExtensions(cash);
    repository.put(merchant);
    return LinkResult.LINKED;
}

/** Adds an adjacent storage to the cash register storage network, or removes it if it is already linked. */
public LinkResult toggleCashExtension(MerchantDefinition merchant, Block target) {
    // Unlinking is checked before validation, so an extension whose block is gone or no longer a
    // container can still be removed.
    if (merchant.type() == MachineType.VENDING) return LinkResult.ALREADY_USED;
    VaultLocation location = VaultLocation.from(target.getLocation());
    List<VaultLocation> cash = new ArrayList<>(merchant.cashExtensions());
    if (cash.removeIf(value -> value.asKey().equals(location.asKey()))) {
        merchant.cashExtensions(cash); repository.put(merchant); return LinkResult.UNLINKED;
    }
    LinkResult validation = validateLink(merchant, location);
    if (validation != LinkResult.LINKED) return validation;
    // validateLink skips this merchant's own product location, so the product block is rejected
    // separately here.
    if (merchant.productStorage() != null && merchant.productStorage().asKey().equals(location.asKey())) {
        return LinkResult.ALREADY_USED;
    }
    cash.add(location);
    merchant.cashExtensions(cash); repository.put(merchant);
    return LinkResult.LINKED;
}

public void currency(MerchantDefinition merchant, String id) {
    merchant.currencyId(id); repository.put(merchant);
}

public void linkedAccount(MerchantDefinition merchant, UUID accountId) {
    if (merchant.type() == MachineType.VENDING) return;
    merchant.linkedAccountId(accountId); repository.put(merchant);
}

public MerchantOffer upsertOffer(MerchantDefinition merchant, ItemStack template, long price) {
    // Offers are matched with isSimilar, which ignores stack size; reusing the first match's id
    // lets replaceOffer treat the call as an update rather than a new offer.
    MerchantOffer existing = merchant.offers().stream().filter(candidate -> candidate.item().isSimilar(template)).findFirst().orElse(null);
    MerchantOffer offer = new MerchantOffer(existing == null ? UUID.randomUUID() : existing.id(), template, price);
    merchant.replaceOffer(offer); repository.put(merchant); return offer;
}

public void removeOffer(MerchantDefinition merchant, UUID offerId) {
    merchant.removeOffer(offerId); repository.put(merchant);
}

public MerchantRepository repository() {
    return repository;
}

public Optional<StorageService.StorageAccess> openProduct(MerchantDefinition merchant) {
    // A vending machine's stock is its base block, opened with no access face; a register's stock
    // is the linked block, opened from the face that points toward the base.
    if (merchant.type() == MachineType.VENDING) return storage.open(merchant.location());
    if (merchant.productStorage() == null) return Optional.empty();
    return storage.open(merchant.productStorage(), towardBase(merchant.productStorage(), merchant.location()));
}

/** Ordered cash storage ports: base storage first, then the linked cash extensions. */
public Optional<OpenedStorages> openCash(MerchantDefinition merchant) {
    // Opening is all-or-nothing: if the base or any extension cannot be opened, every access
    // opened so far is closed and the result is empty. The caller owns the returned OpenedStorages
    // and must close it.
    if (merchant.type() == MachineType.VENDING) return Optional.empty();
    List<StorageService.StorageAccess> accesses = new ArrayList<>();
    Set<String> storageKeys = new HashSet<>();
    StorageService.StorageAccess base = storage.open(merchant.location()).orElse(null);
    if (base == null) return Optional.empty();
    accesses.add(base); storageKeys.add(base.port().key());
    for (VaultLocation location : merchant.cashExtensions()) {
        StorageService.StorageAccess access = storage.open(location, towardBase(location, merchant.location())).orElse(null);
        if (access == null) { close(accesses); return Optional.empty(); }
        // Two locations can resolve to the same logical port; the duplicate access is closed and
        // skipped so its contents are not counted or taken twice.
        if (!storageKeys.add(access.port().key())) { access.close(); continue; }
        accesses.add(access);
    }
    return Optional.of(new OpenedStorages(accesses));
}

public List<ItemStack> availableCash(MerchantDefinition merchant) {
    if (merchant.type() == MachineType.VENDING) return List.of();
    // A null resource in try-with-resources is legal and its close is skipped, so the null check
    // inside the block covers the unavailable case.
    try (OpenedStorages opened = openCash(merchant).orElse(null)) {
        if (opened == null) return List.of();
        // The transaction only collects matching stacks and is never committed.
        return new InventoryTransaction().allMatching(opened.ports(), currencies::isCurrency);
    }
}

/** Moves explicitly requested currency from the whole register network to the player. */
public synchronized OperationResult withdrawCash(MerchantDefinition merchant, Player actor,
                                                 List<ItemStack> requested) {
    if (merchant.type() == MachineType.VENDING) return OperationResult.fail("errors.no-permission");
    if (!canManage(actor, merchant)) return OperationResult.fail("errors.no-permission");
    List<ItemStack> compact = InventoryUtil.compact(requested);
    if (compact.isEmpty()) return OperationResult.fail("errors.empty-operation");
    if (compact.stream().anyMatch(stack -> !currencies.isCurrency(stack))) {
        return OperationResult.fail("errors.invalid-currency");
    }
    try (OpenedStorages opened = openCash(merchant).orElse(null)) {
        if (opened == null) return OperationResult.fail("errors.merchant-storage-unavailable");
        InventoryTransaction transaction = new InventoryTransaction();
        for (ItemStack item : compact) {
            if (!transaction.removeSimilar(opened.ports(), item, item.getAmount())) {
                return OperationResult.fail("errors.cash-register-empty");
            }
        }
        // The player's inventory is wrapped as one more port, keyed by "player:" and the UUID, so
        // it can take part in the same transaction.
        InventoryPort player = new BukkitInventoryPort("player:" + actor.getUniqueId(), actor.getInventory());
        if (!transaction.add(List.of(player), compact)) return OperationResult.fail("errors.inventory-full");
        try {
            transaction.commit();
            audit.log("merchant-cash-withdraw actor=" + actor.getName() + " merchant=" + merchant.id()
                    + " items=" + compact);
            return OperationResult.ok("success.merchant-cash-withdraw");
        } catch (RuntimeException exception) {
            audit.log("CRITICAL merchant-cash-withdraw-rollback merchant=" + merchant.id() + " error=" + exception);
            return OperationResult.fail("errors.merchant-storage-unavailable");
        }
    }
}

/** Adds owner-provided stock to the vending machine storage. */
public synchronized OperationResult depositVendingStock(MerchantDefinition merchant, Player actor,
                                                        List<ItemStack> requested) {
    // A wrong machine type and a missing permission return the same no-permission error.
    if (merchant.type() != MachineType.VENDING || !canManage(actor, merchant)) {
        return OperationResult.fail("errors.no-permission");
    }
    List<ItemStack> compact = InventoryUtil.compact(requested);
    if (compact.isEmpty()) return OperationResult.fail("errors.empty-operation");
    try (StorageService.StorageAccess product = openProduct(merchant).orElse(null)) {
        if (product == null) return OperationResult.fail("errors.merchant-storage-unavailable");
        InventoryTransaction transaction = new InventoryTransaction();
        if (!transaction.add(List.of(product.port()), compact)) {
            return OperationResult.fail("errors.vending-storage-full");
        }
        try {
            transaction.commit();
            audit.log("vending-stock-deposit actor=" + actor.getName() + " merchant=" + merchant.id()
                    + " items=" + compact);
            return OperationResult.ok("success.vending-stock-deposit");
        } catch (RuntimeException exception) {
            audit.log("CRITICAL vending-stock-deposit-rollback merchant=" + merchant.id() + " error=" + exception);
            return OperationResult.fail("errors.merchant-storage-unavailable");
        }
    }
}

/**
 * Ordinary removal: finds the nearest machine of the type within range, then applies every check
 * in remove.
 */
public RemovalResult removeNearest(Player actor, MachineType type, double maxDistance) {
    MerchantDefinition merchant = nearest(actor, type, maxDistance).orElse(null);
    if (merchant == null) return RemovalResult.NOT_FOUND;
    return remove(actor, merchant);
}

/** Emergency admin removal: empties every reachable storage, drops the contents at the actor and removes the machine. */
public RemovalResult adminRemoveNearest(Player actor, MachineType type, double maxDistance) {
    MerchantDefinition merchant = nearest(actor, type, maxDistance).orElse(null);
    if (merchant == null) return RemovalResult.NOT_FOUND;
    List<ItemStack> recovered = new ArrayList<>();
    Set<String> cleared = new HashSet<>();
    if (merchant.type() == MachineType.VENDING) {
        emergencyClearStorage(actor, merchant, merchant.location(), null, cleared, recovered);
    } else {
        emergencyClearStorage(actor, merchant, merchant.location(), null, cleared, recovered);
        if (merchant.productStorage() != null) {
            emergencyClearStorage(actor, merchant, merchant.productStorage(),
                    towardBase(merchant.productStorage(), merchant.location()), cleared, recovered);
        }
        for (VaultLocation cash : merchant.cashExtensions()) {
            emergencyClearStorage(actor, merchant, cash, towardBase(cash, merchant.location()),
                    cleared, recovered);
        }
    }
    removeDefinition(merchant);
    for (ItemStack item : recovered) actor.getWorld().dropItemNaturally(actor.getLocation(), item);
    audit.log("merchant-removed actor=" + actor.getName() + " type=" + merchant.type()
            + " id=" + merchant.id() + " admin=true");
    return RemovalResult.REMOVED;
}

/**
 * Only machines of the given type in the actor's world are considered. The closest one by squared
 * distance is chosen, then it is compared with maxDistance squared to avoid a square root.
 * Example: maxDistance 5 gives 25; a machine offset (4, 3, 0) gives 16 + 9 = 25 and is accepted.
 */
private Optional<MerchantDefinition> nearest(Player actor, MachineType type, double maxDistance) {
    return repository.all().stream()
            .filter(value -> value.type() == type)
            .filter(value -> value.location().toLocation() != null
                    && value.location().toLocation().getWorld().equals(actor.getWorld()))
            .min(Comparator.comparingDouble(value -> value.location().toLocation()
                    .distanceSquared(actor.getLocation())))
            .filter(value -> value.location().toLocation().distanceSquared(actor.getLocation())
                    <= maxDistance * maxDistance);
}

/** Removes a machine only after checking that all of its storages are empty. */
public RemovalResult remove(Player actor, MerchantDefinition merchant) {
    // Ownership is checked before any storage is opened.
    if (!canManage(actor, merchant)) return RemovalResult.NOT_OWNER;
    if (merchant.type() == MachineType.VENDING) return removeVending(actor, merchant);
    List<ItemStack> dropped = new ArrayList<>();
    try (OpenedStorages cash = openCash(merchant).orElse(null);
         StorageService.StorageAccess product = openProduct(merchant).orElse(null)) {
        // Unavailable storage blocks removal: the cash network must open, and so must the product
        // storage whenever one is linked.
        if (cash == null || (merchant.productStorage() != null && product == null)) {
            return RemovalResult.STORAGE_UNAVAILABLE;
        }
        List<InventoryPort> ports = new ArrayList<>(cash.ports());
        if (product != null) ports.add(product.port());
        for (InventoryPort port : ports) {
            for (ItemStack item : port.contents()) if (!InventoryUtil.empty(item)) dropped.add(item.clone());
        }
        // Any non-empty slot in any port blocks removal; the clones serve only for this test.
        // Leaving the try block closes every storage before removeDefinition runs.
        if (!dropped.isEmpty()) return RemovalResult.NOT_EMPTY;
    }
    removeDefinition(merchant);
    audit.log("merchant-removed actor=" + actor.getName() + " type=" + merchant.type()
            + " id=" + merchant.id() + " admin=false");
    return RemovalResult.REMOVED;
}

/**
 * Same emptiness rule as remove, applied to the single base storage of a vending machine.
 */
private RemovalResult removeVending(Player actor, MerchantDefinition merchant) {
    List<ItemStack> dropped = new ArrayList<>();
    try (StorageService.StorageAccess product = openProduct(merchant).orElse(null)) {
        if (product == null) return RemovalResult.STORAGE_UNAVAILABLE;
        for (ItemStack item : product.port().contents()) if (!InventoryUtil.empty(item)) dropped.add(item.clone());
        if (!dropped.isEmpty()) return RemovalResult.NOT_EMPTY;
    }
    removeDefinition(merchant);
    audit.log("merchant-removed actor=" + actor.getName() + " type=" + merchant.type()
            + " id=" + merchant.id() + " admin=false");
    return RemovalResult.REMOVED;
}

private void emergencyClearStorage(Player actor, MerchantDefinition merchant, VaultLocation location,
                                   BlockFace accessFrom, Set<String> cleared,
                                   List<ItemStack> recovered) {
    // The outer catch also covers exceptions thrown by open and by close, so one bad storage never
    // aborts the admin removal.
    try (StorageService.StorageAccess access = storage.open(location, accessFrom).orElse(null)) {
        if (access == null) {
            audit.log("merchant-admin-remove storage-unavailable actor=" + actor.getName()
                    + " merchant=" + merchant.id() + " storage=" + location.asKey());
            return;
        }
        // Locations sharing one logical port are cleared only once.
        if (!cleared.add(access.port().key())) return;
        List<ItemStack> contents = new ArrayList<>();
        for (ItemStack item : access.port().contents()) if (!InventoryUtil.empty(item)) contents.add(item.clone());
        try {
            // The storage is replaced with an empty array of the same size. Stacks are added to
            // recovered only after replace succeeds, so a failed clear leaves the items in place
            // and drops no copies.
            access.port().replace(new ItemStack[access.port().contents().length]);
            recovered.addAll(contents);
        } catch (RuntimeException exception) {
            audit.log("CRITICAL merchant-admin-remove-clear-failed actor=" + actor.getName()
                    + " merchant=" + merchant.id() + " storage=" + location.asKey()
                    + " error=" + exception);
        }
    } catch (RuntimeException exception) {
        audit.log("CRITICAL merchant-admin-remove-storage-failed actor=" + actor.getName()
                + " merchant=" + merchant.id() + " storage=" + location.asKey()
                + " error=" + exception);
    }
}

/**
 * The repository entry is removed first; the visual and the base block are then handled in
 * separate try blocks, so a failure in one still lets the next step run and is logged as CRITICAL.
 */
private void removeDefinition(MerchantDefinition merchant) {
    repository.remove(merchant.id());
    try {
        visuals.remove(merchant.id(), merchant.type(), merchant.location());
    } catch (RuntimeException exception) {
        audit.log("CRITICAL merchant-remove-visuals-failed merchant=" + merchant.id()
                + " error=" + exception);
    }
    Location location = merchant.location().toLocation();
    try {
        // Only a barrel is cleared, so a block that was already replaced by something else is left
        // alone.
        if (location != null && location.getBlock().getType() == Material.BARREL) {
            // Removes the base barrel block without a physics update.
            location.getBlock().setType(Material.AIR, false);
        }
    } catch (RuntimeException exception) {
        audit.log("CRITICAL merchant-remove-base-failed merchant=" + merchant.id()
                + " error=" + exception);
    }
}

/**
 * Makes no permission check. It takes every stack across the cash network whose currency id equals
 * the machine's currency, stages removal of their total by id, commits, then gives the loot to the
 * player or drops it. Example: stacks of 64 and 10 give 74 removed. The result is empty when there
 * is no currency, the network cannot open (including for vending machines), nothing matches, or
 * the commit throws.
 */
public List<ItemStack> robCash(MerchantDefinition merchant, Player player) {
    if (merchant.currencyId() == null) return List.of();
    try (OpenedStorages opened = openCash(merchant).orElse(null)) {
        if (opened == null) return List.of();
        InventoryTransaction transaction = new InventoryTransaction();
        List<ItemStack> loot = transaction.allMatching(opened.ports(), item -> merchant.currencyId().equals(currencies.id(item)));
        long amount = loot.stream().mapToLong(ItemStack::getAmount).sum();
        if (amount == 0 || !transaction.removeById(opened.ports(), merchant.currencyId(), amount, currencies::id)) {
            return List.of();
        }
        try {
            transaction.commit();
        } catch (RuntimeException exception) {
            audit.log("CRITICAL cash-register-robbery-rollback merchant=" + merchant.id()
                    + " error=" + exception);
            return List.of();
        }
        InventoryUtil.giveOrDrop(player, loot);
        return loot;
    }
}

/**
 * Stores the time until which the machine cannot be robbed again; the value is saved unchanged.
 */
public void robberyCooldown(MerchantDefinition merchant, long until) {
    merchant.robberyCooldownUntil(until); repository.put(merchant);
}

/**
 * Checks run from cheapest to costliest: adjacency, not itself a machine block, not an account
 * vault or already claimed in the repository, opens as a container, and not the same logical port
 * as another link. LINKED here means the location passed every check.
 */
private LinkResult validateLink(MerchantDefinition merchant, VaultLocation location) {
    if (!adjacent(merchant.location(), location)) return LinkResult.NOT_ADJACENT;
    Location physical = location.toLocation();
    if (physical != null && visuals.identify(physical.getBlock()).isPresent()) {
        return LinkResult.ALREADY_USED;
    }
    if (accounts.findByVault(location).isPresent() || repository.storageClaimed(location, merchant.id())) {
        return LinkResult.ALREADY_USED;
    }
    try (StorageService.StorageAccess access = storage.open(location, towardBase(location, merchant.location())).orElse(null)) {
        if (access == null) return LinkResult.NOT_CONTAINER;
        // Comparing port keys catches a different location that opens the same storage as an
        // existing link.
        return logicalStorageClaimed(access.port().key(), merchant, location)
                ? LinkResult.ALREADY_USED : LinkResult.LINKED;
    }
}

/**
 * Opens every linked product and cash location of every merchant and compares port keys. The exact
 * location being relinked on the selected merchant is skipped so it does not count as a claim
 * against itself. Base locations are not included in this scan.
 */
private boolean logicalStorageClaimed(String storageKey, MerchantDefinition selectedMerchant,
                                      VaultLocation selectedLocation) {
    for (MerchantDefinition merchant : repository.all()) {
        List<VaultLocation> locations = new ArrayList<>();
        if (merchant.productStorage() != null) locations.add(merchant.productStorage());
        locations.addAll(merchant.cashExtensions());
        for (VaultLocation location : locations) {
            if (merchant.id().equals(selectedMerchant.id())
                    && location.asKey().equals(selectedLocation.asKey())) continue;
            try (StorageService.StorageAccess existing = storage.open(location, towardBase(location, merchant.location())).orElse(null)) {
                if (existing != null && existing.port().key().equals(storageKey)) return true;
            }
        }
    }
    return false;
}

/**
 * Manhattan distance 1 means the blocks share a face. Example: base (0, 64, 0) and other (1, 64,
 * 0) give 1 and pass; (1, 64, 1) gives 2 and fails.
 */
private boolean adjacent(VaultLocation base, VaultLocation other) {
    return base.worldName().equals(other.worldName())
            && Math.abs(base.x() - other.x()) + Math.abs(base.y() - other.y()) + Math.abs(base.z() - other.z()) == 1;
}

/**
 * Returns the face of from that points at base. For adjacent blocks exactly one delta is nonzero;
 * example: from (0, 64, 0) to base (1, 64, 0) gives dx = 1, so EAST, the +x direction. Otherwise x
 * wins over y and y over z, and equal positions give NORTH.
 */
private BlockFace towardBase(VaultLocation from, VaultLocation base) {
    int dx = base.x() - from.x(), dy = base.y() - from.y(), dz = base.z() - from.z();
    if (dx > 0) return BlockFace.EAST;
    if (dx < 0) return BlockFace.WEST;
    if (dy > 0) return BlockFace.UP;
    if (dy < 0) return BlockFace.DOWN;
    if (dz > 0) return BlockFace.SOUTH;
    return BlockFace.NORTH;
}

/**
 * Holds the accesses opened by openCash in order, base first; the private constructor means only
 * that method builds one.
 */
public final class OpenedStorages implements AutoCloseable {
    private final List<StorageService.StorageAccess> accesses;

    private OpenedStorages(List<StorageService.StorageAccess> accesses) {
        this.accesses = accesses;
    }

    /**
     * Builds a new unmodifiable list on each call, in the same base-first order.
     */
    public List<InventoryPort> ports() {
        return accesses.stream().map(StorageService.StorageAccess::port).toList();
    }

    @Override
    public void close() {
        MerchantService.this.close(accesses);
    }
}

/**
 * Closes the accesses in reverse order of opening, the last opened first.
 */
private void close(List<StorageService.StorageAccess> accesses) {
    for (int i = accesses.size() - 1; i >= 0; i--) accesses.get(i).close();
}

/**
 * LINKED is also what validateLink returns to mean that a location passed every check.
 */
public enum LinkResult { LINKED, UNLINKED, NOT_ADJACENT, NOT_CONTAINER, ALREADY_USED }
public enum RemovalResult { REMOVED, NOT_FOUND, NOT_OWNER, NOT_EMPTY, STORAGE_UNAVAILABLE }
}
