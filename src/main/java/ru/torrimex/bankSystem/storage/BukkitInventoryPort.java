/*
 * Exposes a Bukkit inventory as an InventoryPort identified by a string key. Only storage contents
 * are read and written, which leaves out a player inventory's armour and off-hand slots. Arrays in
 * both directions pass through InventoryUtil.cloneContents.
 */
package ru.torrimex.bankSystem.storage;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

import ru.torrimex.bankSystem.util.InventoryUtil;

public final class BukkitInventoryPort implements InventoryPort {
    private final String key;
    private final Inventory inventory;

    public BukkitInventoryPort(String key, Inventory inventory) {
        this.key = key;
        this.inventory = inventory;
    }

    @Override
    public String key() { return key; }

    @Override
    public ItemStack[] contents() { return cloneItems(inventory.getStorageContents()); }

    @Override
    public void replace(ItemStack[] contents) { inventory.setStorageContents(cloneItems(contents)); }

    /**
     * Public and static, so other code can use the same cloning that this port applies to its own
     * reads and writes.
     */
    public static ItemStack[] cloneItems(ItemStack[] source) {
        return InventoryUtil.cloneContents(source);
    }
}
