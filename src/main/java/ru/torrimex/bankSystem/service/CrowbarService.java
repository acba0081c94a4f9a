/*
 * Recognizes the crowbar by comparing an item's namespaced type key with the normalized id from
 * robbery.crowbar.item-id; empty items never match, because id returns null for them.
 */
package ru.torrimex.bankSystem.service;

import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;

public final class CrowbarService {
    private final CurrencyMatcher currencies;
    private final String itemId;

    public CrowbarService(JavaPlugin plugin, CurrencyMatcher currencies) {
        this.currencies = currencies;
        this.itemId = CurrencyMatcher.normalize(plugin.getConfig().getString("robbery.crowbar.item-id", "minecraft:iron_hoe"));
    }

    public boolean isCrowbar(ItemStack item) {
        return itemId.equals(currencies.id(item));
    }
}
