/*
 * Holds the state of one merchant menu for one merchant id and one View. It has slot-keyed maps
 * for offer ids, product stacks, currency ids, and cash source and selected stacks, plus a
 * completed flag. Stacks stored as product or cash source are cloned on the way in and on the way
 * out, and selectedCash also returns clones.
 */
package ru.torrimex.bankSystem.gui;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

public final class MerchantMenuHolder implements InventoryHolder {
    /**
     * Each holder shows exactly one of these views, fixed when it is constructed.
     */
    public enum View {
        CUSTOMER, MANAGE, CURRENCY, CASH_WITHDRAW, VENDING_STOCK_DEPOSIT
    }

    private final UUID merchantId;
    private final View view;
    private final Map<Integer, UUID> offers = new LinkedHashMap<>();
    private final Map<Integer, ItemStack> products = new LinkedHashMap<>();
    private final Map<Integer, String> currencies = new LinkedHashMap<>();
    private final Map<Integer, ItemStack> cashSource = new LinkedHashMap<>();
    private final Map<Integer, ItemStack> cashSelected = new LinkedHashMap<>();
    private boolean completed;
    private Inventory inventory;
    public MerchantMenuHolder(UUID merchantId, View view) {
        this.merchantId = merchantId;
        this.view = view;
    }
    @Override
    public Inventory getInventory() {
        return inventory;
    }
    public void inventory(Inventory value) {
        inventory = value;
    }
    public UUID merchantId() {
        return merchantId;
    }
    public View view() {
        return view;
    }
    public void offer(int slot, UUID id) {
        offers.put(slot, id);
    }
    public UUID offer(int slot) {
        return offers.get(slot);
    }
    public void product(int slot, ItemStack item) {
        products.put(slot, item.clone());
    }
    public ItemStack product(int slot) {
        ItemStack item = products.get(slot);
        return item == null ? null : item.clone();
    }
    public void currency(int slot, String id) {
        currencies.put(slot, id);
    }
    public String currency(int slot) {
        return currencies.get(slot);
    }
    public void cashSource(int slot, ItemStack item) {
        cashSource.put(slot, item.clone());
    }
    public ItemStack cashSource(int slot) {
        ItemStack item = cashSource.get(slot);
        return item == null ? null : item.clone();
    }
    public boolean cashSelected(int slot) {
        return cashSelected.containsKey(slot);
    }
    /**
     * If the slot is already selected, the stored stack is removed and returned; otherwise a copy
     * of the source item is selected and returned. It returns null only for a slot that is not
     * selected and has no source item, so callers check cashSelected to tell a selection from a
     * deselection.
     */
    public ItemStack toggleCash(int slot) {
        if (cashSelected.containsKey(slot)) {
            return cashSelected.remove(slot);
        }
        ItemStack item = cashSource(slot);
        if (item != null) {
            cashSelected.put(slot, item.clone());
        }
        return item;
    }
    /**
     * Clones come back in the order slots were first selected.
     */
    public List<ItemStack> selectedCash() {
        return cashSelected.values().stream().map(ItemStack::clone).toList();
    }
    public boolean completed() {
        return completed;
    }
    /**
     * Starts false, and nothing in this class sets it.
     */
    public void completed(boolean value) {
        completed = value;
    }
}
