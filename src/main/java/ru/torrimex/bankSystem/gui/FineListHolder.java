/*
 * Holder for an ATM's fine list that maps slots to fine ids. The two-argument fine records an id
 * and the one-argument fine reads it back, giving null for a slot with no fine.
 */
package ru.torrimex.bankSystem.gui;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

public final class FineListHolder implements InventoryHolder {
    private final UUID atmId;
    private final Map<Integer, String> fines = new HashMap<>();
    private Inventory inventory;
    public FineListHolder(UUID atmId) {
        this.atmId = atmId;
    }
    @Override
    public Inventory getInventory() {
        return inventory;
    }
    public void inventory(Inventory inventory) {
        this.inventory = inventory;
    }
    public UUID atmId() {
        return atmId;
    }
    public void fine(int slot, String id) {
        fines.put(slot, id);
    }
    public String fine(int slot) {
        return fines.get(slot);
    }
}
