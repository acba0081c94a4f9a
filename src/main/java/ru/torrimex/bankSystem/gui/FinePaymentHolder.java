/*
 * Holds the state for paying one fine from one account at an ATM: the fine id, the amount due, the
 * offered items by slot and the items chosen from them by slot. The setters store clones, while
 * source(int) and selected(int) return the stored stacks themselves rather than copies.
 */
package ru.torrimex.bankSystem.gui;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

public final class FinePaymentHolder implements InventoryHolder {
    private final UUID atmId;
    private final UUID accountId;
    private final String fineId;
    private final long amount;
    private final Map<Integer, ItemStack> source = new LinkedHashMap<>();
    private final Map<Integer, ItemStack> selected = new LinkedHashMap<>();
    private Inventory inventory;
    public FinePaymentHolder(UUID atmId, UUID accountId, String fineId, long amount) {
        this.atmId = atmId;
        this.accountId = accountId;
        this.fineId = fineId;
        this.amount = amount;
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
    public UUID accountId() {
        return accountId;
    }
    public String fineId() {
        return fineId;
    }
    public long amount() {
        return amount;
    }
    public void source(int slot, ItemStack item) {
        source.put(slot, item.clone());
    }
    public ItemStack source(int slot) {
        return source.get(slot);
    }
    public ItemStack selected(int slot) {
        return selected.get(slot);
    }
    public void deselect(int slot) {
        selected.remove(slot);
    }
    /**
     * Puts any given stack into the selection without checking it against the source map; a second
     * call for the same slot replaces the first.
     */
    public void select(int slot, ItemStack item) {
        selected.put(slot, item.clone());
    }
    /**
     * Adds up stack counts, not item values: stacks of 16 and 5 give 21, and an empty selection
     * gives 0.
     */
    public long selectedAmount() {
        return selected.values().stream().mapToLong(ItemStack::getAmount).sum();
    }
    /**
     * Follows the order in which slots were first selected; deselecting a slot and selecting it
     * again moves it to the end.
     */
    public List<ItemStack> selectedItems() {
        return selected.values().stream().map(ItemStack::clone).toList();
    }
}
