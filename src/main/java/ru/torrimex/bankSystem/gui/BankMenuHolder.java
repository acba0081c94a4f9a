/*
 * Holds the state of one bank menu: its type, the source account, the transfer target owner and
 * account, and the page. It also keeps two slot-keyed maps, one of source items registered while
 * the menu is built and one of items the player has selected from them. Every item stored or
 * handed out is cloned, so callers cannot change the stored stacks through the returned
 * references.
 */
package ru.torrimex.bankSystem.gui;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

public final class BankMenuHolder implements InventoryHolder {
    private final MenuType type;
    private final UUID accountId;
    private final UUID targetOwner;
    private final UUID targetAccountId;
    private final int page;
    private final Map<Integer, ItemStack> sourceItems = new LinkedHashMap<>();
    private final Map<Integer, ItemStack> selectedItems = new LinkedHashMap<>();
    private Inventory inventory;
    /**
     * Starts false and changes only through completed(boolean).
     */
    private boolean completed;

    public BankMenuHolder(MenuType type, UUID accountId, UUID targetOwner, UUID targetAccountId, int page) {
        this.type = type;
        this.accountId = accountId;
        this.targetOwner = targetOwner;
        this.targetAccountId = targetAccountId;
        this.page = page;
    }

    @Override
    public Inventory getInventory() {
        return inventory;
    }

    public void inventory(Inventory inventory) {
        this.inventory = inventory;
    }

    public MenuType type() {
        return type;
    }

    public UUID accountId() {
        return accountId;
    }

    public UUID targetOwner() {
        return targetOwner;
    }

    public UUID targetAccountId() {
        return targetAccountId;
    }

    public int page() {
        return page;
    }

    public boolean completed() {
        return completed;
    }

    public void completed(boolean completed) {
        this.completed = completed;
    }

    public boolean isSelected(int rawSlot) {
        return selectedItems.containsKey(rawSlot);
    }

    public void registerSourceItem(int rawSlot, ItemStack item) {
        sourceItems.put(rawSlot, item.clone());
    }

    public ItemStack sourceItem(int rawSlot) {
        ItemStack item = sourceItems.get(rawSlot);
        return item == null ? null : item.clone();
    }

    /**
     * Only a slot registered as a source can be selected; selecting it again replaces the stored
     * copy with a fresh one.
     */
    public boolean select(int rawSlot) {
        ItemStack item = sourceItems.get(rawSlot);
        if (item == null) {
            return false;
        }
        selectedItems.put(rawSlot, item.clone());
        return true;
    }

    /**
     * Returns null when the slot was not selected.
     */
    public ItemStack deselect(int rawSlot) {
        ItemStack removed = selectedItems.remove(rawSlot);
        return removed == null ? null : removed.clone();
    }

    /**
     * Sorted by slot rather than by selection order: if slots 7 and then 2 are selected, the list
     * holds the item at 2 and then the item at 7.
     */
    public List<ItemStack> selectedItems() {
        return selectedItems.entrySet().stream()
            .sorted(Map.Entry.comparingByKey())
            .map(Map.Entry::getValue)
            .map(ItemStack::clone)
            .toList();
    }
}
