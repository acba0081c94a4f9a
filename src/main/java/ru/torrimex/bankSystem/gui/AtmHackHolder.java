/*
 * Holds the state of one player's ATM hack minigame: the set of slots still to be clicked, with
 * each slot removed when it is hit, and completion once none are left. The inventory and the
 * finished flag are set by callers.
 */
package ru.torrimex.bankSystem.gui;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

public final class AtmHackHolder implements InventoryHolder {
    private final UUID atmId;
    private final UUID playerId;
    private final Set<Integer> remaining;
    private Inventory inventory;
    private boolean finished;

    public AtmHackHolder(UUID atmId, UUID playerId, Set<Integer> remaining) {
        this.atmId = atmId;
        this.playerId = playerId;
        // The slots are copied, so clicks never change the caller's set.
        this.remaining = new HashSet<>(remaining);
    }

    @Override public Inventory getInventory() { return inventory; }
    public void inventory(Inventory inventory) { this.inventory = inventory; }
    public UUID atmId() { return atmId; }
    public UUID playerId() { return playerId; }
    /**
     * True only the first time a remaining slot is clicked; repeat clicks and other slots return
     * false.
     */
    public boolean click(int slot) { return remaining.remove(slot); }
    public boolean complete() { return remaining.isEmpty(); }
    public boolean finished() { return finished; }
    public void finished(boolean finished) { this.finished = finished; }
}
