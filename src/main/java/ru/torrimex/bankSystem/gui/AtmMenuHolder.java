/*
 * Holds the state of one ATM menu screen: the view it shows, its ATM and account ids, and whether
 * robbery is visible. Selection screens record the item in each source slot and which slots are
 * selected. Items are cloned when stored and when returned, so no stored stack is ever shared with
 * a caller.
 */
package ru.torrimex.bankSystem.gui;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

public final class AtmMenuHolder implements InventoryHolder {
    public enum View { MAIN, DEPOSIT, WITHDRAW, REFILL }

    private final View view;
    private final UUID atmId;
    private final UUID accountId;
    private final boolean robberyVisible;
    /**
     * Both maps are keyed by slot and keep insertion order, so selectedItems returns items in the
     * order they were selected.
     */
    private final Map<Integer, ItemStack> source = new LinkedHashMap<>();
    private final Map<Integer, ItemStack> selected = new LinkedHashMap<>();
    private Inventory inventory;
    private boolean completed;

    public AtmMenuHolder(View view, UUID atmId, UUID accountId, boolean robberyVisible) {
        this.view = view;
        this.atmId = atmId;
        this.accountId = accountId;
        this.robberyVisible = robberyVisible;
    }

    @Override public Inventory getInventory() { return inventory; }
    public void inventory(Inventory inventory) { this.inventory = inventory; }
    public View view() { return view; }
    public UUID atmId() { return atmId; }
    public UUID accountId() { return accountId; }
    public boolean robberyVisible() { return robberyVisible; }
    public boolean completed() { return completed; }
    public void completed(boolean completed) { this.completed = completed; }
    public void source(int slot, ItemStack item) { source.put(slot, item.clone()); }
    public ItemStack source(int slot) { ItemStack item = source.get(slot); return item == null ? null : item.clone(); }
    public boolean selected(int slot) { return selected.containsKey(slot); }

    public ItemStack toggle(int slot) {
        // Deselecting returns the stored copy. Selecting returns a copy of the source item, or
        // null for a slot with no source item, which then stays unselected.
        if (selected.containsKey(slot)) return selected.remove(slot);
        ItemStack item = source(slot);
        if (item != null) selected.put(slot, item.clone());
        return item;
    }

    public List<ItemStack> selectedItems() {
        return selected.values().stream().map(ItemStack::clone).toList();
    }
}
