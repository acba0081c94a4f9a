/*
 * Sale offer whose item is cloned on entry and on each read; a null item gives bundle amount 0.
 */
package ru.torrimex.bankSystem.model;

import java.util.UUID;

import org.bukkit.inventory.ItemStack;

public record MerchantOffer(UUID id, ItemStack item, long price) {
    public MerchantOffer {
        item = item == null ? null : item.clone();
    }

    @Override
    public ItemStack item() { return item == null ? null : item.clone(); }

    public int bundleAmount() { return item == null ? 0 : item.getAmount(); }
}
