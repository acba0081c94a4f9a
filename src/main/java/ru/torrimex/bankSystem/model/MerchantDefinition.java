/*
 * Mutable state of one merchant machine: id, type, owner, location and facing are fixed, while the
 * entity link, product storage, cash extensions, currency, linked account, offers and robbery
 * cooldown can change. Both lists are copied into private ArrayLists on construction and read back
 * as immutable snapshots, so they change only through cashExtensions(List) and the offer methods.
 * Offers are kept unique by id through replaceOffer.
 */
package ru.torrimex.bankSystem.model;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.bukkit.block.BlockFace;

public final class MerchantDefinition {
    private final UUID id;
    private final MachineType type;
    private final UUID ownerUuid;
    private final String ownerName;
    private final VaultLocation location;
    private final BlockFace facing;
    private UUID entityUuid;
    private VaultLocation productStorage;
    private final List<VaultLocation> cashExtensions;
    private String currencyId;
    private UUID linkedAccountId;
    private final List<MerchantOffer> offers;
    private long robberyCooldownUntil;

    public MerchantDefinition(UUID id, MachineType type, UUID ownerUuid, String ownerName,
                              VaultLocation location, BlockFace facing, UUID entityUuid,
                              VaultLocation productStorage, List<VaultLocation> cashExtensions,
                              String currencyId, UUID linkedAccountId, List<MerchantOffer> offers,
                              long robberyCooldownUntil) {
        this.id = id;
        this.type = type;
        this.ownerUuid = ownerUuid;
        this.ownerName = ownerName;
        this.location = location;
        this.facing = facing;
        this.entityUuid = entityUuid;
        this.productStorage = productStorage;
        // A null list is treated as empty.
        this.cashExtensions = new ArrayList<>(cashExtensions == null ? List.of() : cashExtensions);
        this.currencyId = currencyId;
        this.linkedAccountId = linkedAccountId;
        // Same null handling as the cash extensions.
        this.offers = new ArrayList<>(offers == null ? List.of() : offers);
        this.robberyCooldownUntil = robberyCooldownUntil;
    }

    public UUID id() { return id; }
    public MachineType type() { return type; }
    public UUID ownerUuid() { return ownerUuid; }
    public String ownerName() { return ownerName; }
    public VaultLocation location() { return location; }
    public BlockFace facing() { return facing; }
    public UUID entityUuid() { return entityUuid; }
    public void entityUuid(UUID value) { this.entityUuid = value; }
    public VaultLocation productStorage() { return productStorage; }
    public void productStorage(VaultLocation value) { this.productStorage = value; }
    /**
     * Snapshot via List.copyOf, which throws if the list holds a null element.
     */
    public List<VaultLocation> cashExtensions() { return List.copyOf(cashExtensions); }
    /**
     * Replaces contents in place; values must not be null, or addAll throws after the clear has
     * already emptied the list.
     */
    public void cashExtensions(List<VaultLocation> values) { cashExtensions.clear(); cashExtensions.addAll(values); }
    public String currencyId() { return currencyId; }
    public void currencyId(String value) { this.currencyId = value; }
    public UUID linkedAccountId() { return linkedAccountId; }
    public void linkedAccountId(UUID value) { this.linkedAccountId = value; }
    public List<MerchantOffer> offers() { return List.copyOf(offers); }
    /**
     * Upsert keyed by offer id: any offer with the same id is removed and the new one appended, so
     * an updated offer moves to the end of the list.
     */
    public void replaceOffer(MerchantOffer offer) {
        offers.removeIf(existing -> existing.id().equals(offer.id()));
        offers.add(offer);
    }
    /**
     * An unknown id leaves the list unchanged.
     */
    public void removeOffer(UUID offerId) { offers.removeIf(offer -> offer.id().equals(offerId)); }
    public long robberyCooldownUntil() { return robberyCooldownUntil; }
    public void robberyCooldownUntil(long value) { this.robberyCooldownUntil = value; }
}
