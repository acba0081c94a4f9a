package ru.torrimex.bankSystem.storage;

import org.bukkit.inventory.ItemStack;

/**
 * Mutable inventory boundary identified by a key.
 */
public interface InventoryPort {
    String key();
    ItemStack[] contents();
    void replace(ItemStack[] contents);
}
