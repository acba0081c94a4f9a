/*
 * Sells a merchant offer to a player, paying either with currency items from the player's
 * inventory (purchaseCash) or with currency items held in a card account's vault (purchaseCard).
 * Both methods scale price and quantity by the multiplier and open the product storage, plus the
 * cash storage or linked vault for non-vending machines. They then run every move through one
 * InventoryTransaction in a fixed order: take payment, take product, deposit payment, give
 * product. Only a path that passes every check reaches commit, which also writes the audit line.
 * Vending machines skip the deposit step, so their collected payment is removed and kept nowhere.
 * The two purchase methods are synchronized on this instance; stock is not.
 */
package ru.torrimex.bankSystem.service;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;

import ru.torrimex.bankSystem.model.Account;
import ru.torrimex.bankSystem.model.MachineType;
import ru.torrimex.bankSystem.model.MerchantDefinition;
import ru.torrimex.bankSystem.model.MerchantOffer;
import ru.torrimex.bankSystem.model.OperationResult;
import ru.torrimex.bankSystem.repository.AccountRepository;
import ru.torrimex.bankSystem.storage.BukkitInventoryPort;
import ru.torrimex.bankSystem.storage.InventoryPort;
import ru.torrimex.bankSystem.storage.InventoryTransaction;
import ru.torrimex.bankSystem.storage.StorageService;

public final class MerchantTransactionService {
    private final JavaPlugin plugin;
    private final MerchantService merchants;
    private final VaultService vaults;
    private final AccountRepository accounts;
    private final CurrencyMatcher currencies;
    private final AuditService audit;

    public MerchantTransactionService(JavaPlugin plugin, MerchantService merchants, VaultService vaults,
                                      AccountRepository accounts, CurrencyMatcher currencies, AuditService audit) {
        this.plugin = plugin;
        this.merchants = merchants;
        this.vaults = vaults;
        this.accounts = accounts;
        this.currencies = currencies;
        this.audit = audit;
    }

    /**
     * Example: price 5, bundle 16, multiplier 3 charges 15 currency items for 48 products. A zero
     * or negative multiplier, or an overflow that multiply turns into -1, fails the check below as
     * an invalid price.
     */
    public synchronized OperationResult purchaseCash(MerchantDefinition merchant, MerchantOffer offer, int multiplier, Player buyer) {
        if (merchant.currencyId() == null) return OperationResult.fail("errors.merchant-not-configured");
        long price = multiply(offer.price(), multiplier);
        long productAmount = multiply(offer.bundleAmount(), multiplier);
        if (price < 1L || productAmount < 1L) return OperationResult.fail("errors.invalid-price");

        boolean vending = merchant.type() == MachineType.VENDING;
        // Try-with-resources closes both storages on every return, including failures. The cash
        // resource is null for vending machines, and a null resource is simply not closed.
        try (StorageService.StorageAccess product = merchants.openProduct(merchant).orElse(null);
             MerchantService.OpenedStorages cash = vending ? null : merchants.openCash(merchant).orElse(null)) {
            if (product == null || (!vending && cash == null)) return OperationResult.fail("errors.merchant-storage-unavailable");
            // Rejects a setup where a cash port has the same key as the product port, so the
            // payment would never be put back into the inventory the product is taken from.
            if (!vending && cash.ports().stream().anyMatch(port -> port.key().equals(product.port().key()))) {
                return OperationResult.fail("errors.merchant-storage-unavailable");
            }

            // The key prefix keeps the buyer's inventory port distinct from storage and account
            // ports.
            InventoryPort player = new BukkitInventoryPort("player:" + buyer.getUniqueId(), buyer.getInventory());
            InventoryTransaction tx = new InventoryTransaction();
            // The stacks matched by currency id are summed and compared with the price. The same
            // list is later deposited as the merchant's takings.
            List<ItemStack> payment = tx.collectById(List.of(player), merchant.currencyId(), price, currencies::id);
            if (amount(payment) < price || !tx.removeById(List.of(player), merchant.currencyId(), price, currencies::id)) {
                return OperationResult.fail("errors.insufficient-funds");
            }
            // Product matching uses the offer item as a template for similar stacks, not a
            // currency id.
            if (!tx.removeSimilar(List.of(product.port()), offer.item(), productAmount)) {
                return OperationResult.fail("errors.product-out-of-stock");
            }
            if (!vending && !tx.add(cash.ports(), payment)) return OperationResult.fail("errors.cash-storage-full");
            // The product is handed out as stacks capped at the item's max stack size; a full
            // inventory fails here before anything is committed.
            if (!tx.add(List.of(player), stacks(offer.item(), productAmount))) return OperationResult.fail("errors.inventory-full");
            return commit(tx, merchant, offer, multiplier, buyer, "cash");
        }
    }

    /**
     * Same flow as purchaseCash, but the payment comes from the source account's vault. A
     * non-vending merchant must have a linked, active account to receive it.
     */
    public synchronized OperationResult purchaseCard(MerchantDefinition merchant, MerchantOffer offer, int multiplier, Player buyer, Account source) {
        if (!source.active()) return OperationResult.fail("errors.card-payment-unavailable");
        boolean vending = merchant.type() == MachineType.VENDING;
        if (merchant.currencyId() == null || (!vending && merchant.linkedAccountId() == null)) {
            return OperationResult.fail("errors.card-payment-unavailable");
        }
        // Vending machines need no receiving account, so no lookup is made.
        Account target = vending ? null : accounts.findById(merchant.linkedAccountId()).orElse(null);
        if (!vending && (target == null || !target.active())) return OperationResult.fail("errors.card-payment-unavailable");
        long price = multiply(offer.price(), multiplier);
        long productAmount = multiply(offer.bundleAmount(), multiplier);
        if (price < 1L || productAmount < 1L) return OperationResult.fail("errors.invalid-price");

        // All three storages are opened together and closed on every return; targetVault is null
        // for vending machines.
        try (StorageService.StorageAccess product = merchants.openProduct(merchant).orElse(null);
             VaultService.VaultAccess sourceVault = vaults.open(source).orElse(null);
             VaultService.VaultAccess targetVault = vending ? null : vaults.open(target).orElse(null)) {
            if (product == null) return OperationResult.fail("errors.merchant-storage-unavailable");
            if (sourceVault == null || (!vending && targetVault == null)) {
                return OperationResult.fail("errors.card-payment-unavailable");
            }

            InventoryPort sourcePort = new BukkitInventoryPort("account:" + source.id(), sourceVault.inventory());
            InventoryPort targetPort = vending ? null : new BukkitInventoryPort("account:" + target.id(), targetVault.inventory());
            InventoryPort playerPort = new BukkitInventoryPort("player:" + buyer.getUniqueId(), buyer.getInventory());
            InventoryTransaction tx = new InventoryTransaction();
            List<ItemStack> payment = tx.collectById(List.of(sourcePort), merchant.currencyId(), price, currencies::id);
            if (amount(payment) < price || !tx.removeById(List.of(sourcePort), merchant.currencyId(), price, currencies::id)) {
                return OperationResult.fail("errors.insufficient-funds");
            }
            if (!tx.removeSimilar(List.of(product.port()), offer.item(), productAmount)) {
                return OperationResult.fail("errors.product-out-of-stock");
            }
            // The payment goes into the linked account's vault instead of a cash storage.
            if (!vending && !tx.add(List.of(targetPort), payment)) return OperationResult.fail("errors.vault-full");
            if (!tx.add(List.of(playerPort), stacks(offer.item(), productAmount))) return OperationResult.fail("errors.inventory-full");
            return commit(tx, merchant, offer, multiplier, buyer, "card");
        }
    }

    /**
     * Counts units in the product storage that are similar to the offer item. A storage that
     * cannot be opened reports 0, the same as an empty one.
     */
    public long stock(MerchantDefinition merchant, MerchantOffer offer) {
        try (StorageService.StorageAccess product = merchants.openProduct(merchant).orElse(null)) {
            if (product == null) return 0L;
            long amount = 0L;
            for (ItemStack item : product.port().contents()) {
                if (item != null && item.isSimilar(offer.item())) amount += item.getAmount();
            }
            return amount;
        }
    }

    /**
     * The mode string ("cash" or "card") only appears in the audit line.
     */
    private OperationResult commit(InventoryTransaction tx, MerchantDefinition merchant, MerchantOffer offer, int multiplier, Player buyer, String mode) {
        try {
            tx.commit();
            audit.log("merchant-purchase buyer=" + buyer.getName() + " merchant=" + merchant.id()
                    + " type=" + merchant.type() + " offer=" + offer.id() + " multiplier=" + multiplier
                    + " payment=" + mode);
            return OperationResult.ok("success.merchant-purchase");
        } catch (RuntimeException exception) {
            plugin.getLogger().severe("Atomic merchant transaction failed: " + exception.getMessage());
            audit.log("CRITICAL merchant-transaction-rollback merchant=" + merchant.id() + " error=" + exception);
            return OperationResult.fail("errors.merchant-storage-unavailable");
        }
    }

    /**
     * Returns -1 on long overflow so that callers' "less than 1" checks treat it as an invalid
     * price.
     */
    private long multiply(long left, long right) {
        try { return Math.multiplyExact(left, right); } catch (ArithmeticException exception) { return -1L; }
    }
    private long amount(List<ItemStack> items) { return items.stream().mapToLong(ItemStack::getAmount).sum(); }
    /**
     * Splits an amount into clones of the template, each at most the max stack size. Example: 100
     * with a max of 64 gives stacks of 64 and 36; an amount of 0 gives an empty list.
     */
    private List<ItemStack> stacks(ItemStack template, long amount) {
        List<ItemStack> result = new ArrayList<>();
        for (long remaining = amount; remaining > 0L;) {
            int move = (int) Math.min(remaining, template.getMaxStackSize());
            ItemStack item = template.clone(); item.setAmount(move); result.add(item); remaining -= move;
        }
        return result;
    }
}
