/*
 * Tracks one click-puzzle session for a player as a set of slots still to be clicked. click
 * returns true only the first time a remaining slot is clicked and false for repeats or other
 * slots, and complete turns true once the set is empty.
 */
package ru.torrimex.bankSystem.gui;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

public final class HackMenuHolder implements InventoryHolder {
    private final UUID sessionId;
    private final UUID playerId;
    private final Set<Integer> remaining;
    private Inventory inventory;

    public HackMenuHolder(UUID sessionId, UUID playerId, Set<Integer> remaining) {
        this.sessionId = sessionId;
        this.playerId = playerId;
        // Copied, so clicks do not change the caller's set and later changes to that set do not
        // reach the holder.
        this.remaining = new HashSet<>(remaining);
    }

    @Override
    public Inventory getInventory() {
        return inventory;
    }

    public void inventory(Inventory inventory) {
        this.inventory = inventory;
    }

    public UUID sessionId() {
        return sessionId;
    }

    public UUID playerId() {
        return playerId;
    }

    public boolean click(int slot) {
        return remaining.remove(slot);
    }

    public boolean complete() {
        return remaining.isEmpty();
    }
}
