/*
 * Mutable bank account: identity, card number, owner id, bank and creation data are fixed, while
 * owner name, PIN hash, vault location and block flag change through same-named setter overloads.
 * An account is active only when it has a non-blank PIN hash and a vault and is not blocked, and
 * these three flags are what the account store filters on.
 */
package ru.torrimex.bankSystem.model;

import java.util.UUID;

public final class Account {
    private final UUID id;
    private final String cardNumber;
    private final UUID ownerUuid;
    private String ownerName;
    private final String bankId;
    private final UUID createdByUuid;
    private final String createdByName;
    private final long createdAt;
    /**
     * Null or blank both mean no PIN; hasPin treats them the same.
     */
    private String pinHash;
    private VaultLocation vaultLocation;
    private boolean blocked;

    public Account(UUID id, String cardNumber, UUID ownerUuid, String ownerName, String bankId,
                   UUID createdByUuid, String createdByName, long createdAt, String pinHash,
                   VaultLocation vaultLocation, boolean blocked) {
        this.id = id;
        this.cardNumber = cardNumber;
        this.ownerUuid = ownerUuid;
        this.ownerName = ownerName;
        this.bankId = bankId;
        this.createdByUuid = createdByUuid;
        this.createdByName = createdByName;
        this.createdAt = createdAt;
        this.pinHash = pinHash;
        this.vaultLocation = vaultLocation;
        this.blocked = blocked;
    }

    public UUID id() { return id; }
    public String cardNumber() { return cardNumber; }
    public UUID ownerUuid() { return ownerUuid; }
    public String ownerName() { return ownerName; }
    public void ownerName(String ownerName) { this.ownerName = ownerName; }
    public String bankId() { return bankId; }
    public UUID createdByUuid() { return createdByUuid; }
    public String createdByName() { return createdByName; }
    public long createdAt() { return createdAt; }
    public String pinHash() { return pinHash; }
    public void pinHash(String pinHash) { this.pinHash = pinHash; }
    public VaultLocation vaultLocation() { return vaultLocation; }
    public void vaultLocation(VaultLocation vaultLocation) { this.vaultLocation = vaultLocation; }
    public boolean blocked() { return blocked; }
    public void blocked(boolean blocked) { this.blocked = blocked; }
    public boolean hasPin() { return pinHash != null && !pinHash.isBlank(); }
    public boolean hasVault() { return vaultLocation != null; }
    /**
     * All three must hold; for example a new account with a PIN but no vault is still inactive.
     */
    public boolean active() { return hasPin() && hasVault() && !blocked; }
}
