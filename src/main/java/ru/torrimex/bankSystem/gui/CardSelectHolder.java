/*
 * Holder for a card-picking menu that carries a token and maps slots to account ids as the menu is
 * filled; account returns null for a slot without a card, and put on a used slot replaces its id.
 */
package ru.torrimex.bankSystem.gui;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

public final class CardSelectHolder implements InventoryHolder {
    private final UUID token;
    private final Map<Integer, UUID> accounts = new LinkedHashMap<>();
    private Inventory inventory;
    public CardSelectHolder(UUID token) {
        this.token = token;
    }
    @Override
    public Inventory getInventory() {
        return inventory;
    }
    public void inventory(Inventory value) {
        inventory = value;
    }
    public UUID token() {
        return token;
    }
    public void put(int slot, UUID accountId) {
        accounts.put(slot, accountId);
    }
    public UUID account(int slot) {
        return accounts.get(slot);
    }
}
