/*
 * Immutable commission calculation result; both item lists are cloned stack by stack on
 * construction, so later changes to the caller's stacks do not reach the quote.
 */
package ru.torrimex.bankSystem.model;

import java.util.List;

import org.bukkit.inventory.ItemStack;

public record CommissionQuote(CommissionRule rule, int percent, long totalUnits, long feeUnits,
                              long recipientUnits, String mainResourceId, boolean resourceAvailable,
                              List<ItemStack> recipientItems, List<ItemStack> commissionItems) {
    public CommissionQuote {
        recipientItems = copy(recipientItems);
        commissionItems = copy(commissionItems);
    }

    public boolean configured() {
        // A null rule marks a quote where no commission rule applied.
        return rule != null;
    }

    private static List<ItemStack> copy(List<ItemStack> items) {
        return items.stream().map(ItemStack::clone).toList();
    }
}
