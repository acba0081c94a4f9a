/*
 * Computes fees for transfers between banks, charged in one configured main-resource item. A quote
 * compacts the items being sent and sums the main-resource amount among them. It takes the rule's
 * percent of that sum, rounded down, and removes that fee from the recipient's items starting at
 * the end of the list. The fee is returned as fresh stacks. With no rule for the two banks, the
 * quote is free at zero percent.
 */
package ru.torrimex.bankSystem.service;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;

import ru.torrimex.bankSystem.model.Account;
import ru.torrimex.bankSystem.model.CommissionQuote;
import ru.torrimex.bankSystem.model.CommissionRule;
import ru.torrimex.bankSystem.repository.CommissionRepository;
import ru.torrimex.bankSystem.util.InventoryUtil;

public final class CommissionService {
    private final CommissionRepository repository;
    private final CurrencyMatcher currencies;
    private final String mainResourceId;
    private final Material mainResource;

    public CommissionService(JavaPlugin plugin, CommissionRepository repository, CurrencyMatcher currencies) {
        this.repository = repository;
        this.currencies = currencies;
        // The configured id is normalized, so DIAMOND becomes minecraft:diamond; matchMaterial may
        // yield null for an unknown id, which available() then rejects.
        this.mainResourceId = CurrencyMatcher.normalize(plugin.getConfig().getString("commission.main-resource", "minecraft:diamond"));
        this.mainResource = Material.matchMaterial(mainResourceId);
    }

    public CommissionRepository repository() {
        return repository;
    }

    public boolean available() {
        // Fees are taken in items only when the resource is a real item that is also listed as a
        // currency.
        return mainResource != null && mainResource.isItem() && currencies.isCurrency(new ItemStack(mainResource));
    }

    public String mainResourceId() {
        return mainResourceId;
    }

    public List<ItemStack> createMainResource(long amount) {
        List<ItemStack> items = new ArrayList<>();
        if (!available()) return items;
        // Splits an amount into stacks no larger than the item's limit: 130 with a limit of 64
        // gives 64, 64 and 2. Zero or a negative amount yields an empty list.
        for (long left = amount; left > 0; ) {
            int stack = (int) Math.min(left, mainResource.getMaxStackSize());
            items.add(new ItemStack(mainResource, stack));
            left -= stack;
        }
        return items;
    }

    public CommissionQuote quote(Account source, Account target, List<ItemStack> selectedItems) {
        CommissionRule rule = repository.find(source.bankId(), target.bankId()).orElse(null);
        return rule == null ? freeQuote(selectedItems) : quote(rule, rule.percent(), selectedItems);
    }

    public CommissionQuote freeQuote(List<ItemStack> selectedItems) {
        return quote(null, 0, selectedItems);
    }

    private CommissionQuote quote(CommissionRule rule, int percent, List<ItemStack> selectedItems) {
        List<ItemStack> recipient = InventoryUtil.compact(selectedItems);
        long total = recipient.stream().filter(item -> mainResourceId.equals(currencies.id(item)))
                .mapToLong(ItemStack::getAmount).sum();
        // Integer division rounds down: 5 percent of 130 is 650 / 100 = 6, leaving 124 for the
        // recipient.
        long fee = total * percent / 100L;
        boolean available = available();
        // When the resource is unavailable, the fee and net amounts are still reported, but
        // nothing is removed from the recipient items and no fee stacks are made.
        if (available) {
            long left = fee;
            // Walking backwards lets remove(i) run without shifting the items still to be visited,
            // and drains the last stacks first; other currencies are skipped.
            for (int i = recipient.size() - 1; i >= 0 && left > 0; i--) {
                ItemStack item = recipient.get(i);
                if (!mainResourceId.equals(currencies.id(item))) continue;
                int take = (int) Math.min(left, item.getAmount());
                left -= take;
                if (take == item.getAmount()) recipient.remove(i);
                else item.setAmount(item.getAmount() - take);
            }
        }
        // The recipient list is the compacted selection minus the fee, and the fee stacks are
        // built fresh from the fee amount.
        return new CommissionQuote(rule, percent, total, fee, total - fee, mainResourceId, available,
                recipient, available ? createMainResource(fee) : List.of());
    }
}
