/*
 * Moves currency stacks between players, ATM reserve storage and account vaults, and records each
 * finished operation with the audit service. Deposit, withdraw and refill check their input, open
 * the storages they need, stage every inventory change on one InventoryTransaction and pass it to
 * commit, which applies it and writes the audit line. Any failed check returns before commit is
 * reached. Rob skips the transaction and rewrites the reserve contents directly. The four mutating
 * methods are synchronized on this instance, so no two of them run at once through one service.
 */
package ru.torrimex.bankSystem.service;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;

import ru.torrimex.bankSystem.model.Account;
import ru.torrimex.bankSystem.model.AtmDefinition;
import ru.torrimex.bankSystem.model.OperationResult;
import ru.torrimex.bankSystem.storage.BukkitInventoryPort;
import ru.torrimex.bankSystem.storage.InventoryPort;
import ru.torrimex.bankSystem.storage.InventoryTransaction;
import ru.torrimex.bankSystem.storage.StorageService;
import ru.torrimex.bankSystem.util.InventoryUtil;

public final class AtmTransactionService {
    /**
     * Used only to reach the server logger when a commit throws.
     */
    private final JavaPlugin plugin;
    private final AtmService atms;
    private final VaultService vaults;
    private final CurrencyMatcher currencies;
    private final AuditService audit;

    public AtmTransactionService(
            JavaPlugin plugin,
            AtmService atms,
            VaultService vaults,
            CurrencyMatcher currencies,
            AuditService audit
    ) {
        this.plugin = plugin;
        this.atms = atms;
        this.vaults = vaults;
        this.currencies = currencies;
        this.audit = audit;
    }

    /**
     * Returns a failure key without opening any storage when the account is blocked, the compacted
     * list is empty, or any stack is not currency.
     */
    public synchronized OperationResult deposit(
            AtmDefinition atm,
            Account account,
            Player actor,
            List<ItemStack> items
    ) {
        if (account.blocked()) return OperationResult.fail("errors.account-blocked");
        List<ItemStack> compact = InventoryUtil.compact(items);
        if (compact.isEmpty()) return OperationResult.fail("errors.empty-operation");
        if (compact.stream().anyMatch(item -> !currencies.isCurrency(item))) {
            return OperationResult.fail("errors.invalid-currency");
        }

        // A try-with-resources slot may hold null and is then not closed, which is why the
        // Optionals are unwrapped with orElse(null) and checked inside the block; both resources
        // close on every return path, the vault before the reserve.
        try (
                StorageService.StorageAccess reserve = atms.openReserve(atm).orElse(null);
                VaultService.VaultAccess vault = vaults.open(account).orElse(null)
        ) {
            if (reserve == null) return OperationResult.fail("errors.atm-storage-unavailable");
            if (vault == null) {
                return OperationResult.fail(account.hasVault() ? "errors.vault-unavailable" : "errors.vault-not-placed");
            }

            InventoryPort accountPort = new BukkitInventoryPort("account:" + account.id(), vault.inventory());
            InventoryTransaction tx = new InventoryTransaction();
            // The same compacted items are added to the reserve and then to the account vault; if
            // either add fails the method returns before commit, so nothing is committed.
            if (!tx.add(List.of(reserve.port()), compact)) return OperationResult.fail("errors.atm-full");
            if (!tx.add(List.of(accountPort), compact)) return OperationResult.fail("errors.vault-full");
            return commit(tx, "success.deposit",
                    "atm-deposit actor=" + actor.getName() + " atm=" + atm.id() + " account=" + account.id()
                            + " items=" + describe(compact));
        }
    }

    public synchronized OperationResult withdraw(
            AtmDefinition atm,
            Account account,
            Player actor,
            List<ItemStack> requested
    ) {
        // Unlike deposit and refill, the request is not checked for currency here.
        if (account.blocked()) return OperationResult.fail("errors.account-blocked");
        List<ItemStack> compact = InventoryUtil.compact(requested);
        if (compact.isEmpty()) return OperationResult.fail("errors.empty-operation");

        try (
                StorageService.StorageAccess reserve = atms.openReserve(atm).orElse(null);
                VaultService.VaultAccess vault = vaults.open(account).orElse(null)
        ) {
            if (reserve == null) return OperationResult.fail("errors.atm-storage-unavailable");
            if (vault == null) {
                return OperationResult.fail(account.hasVault() ? "errors.vault-unavailable" : "errors.vault-not-placed");
            }

            InventoryPort accountPort = new BukkitInventoryPort("account:" + account.id(), vault.inventory());
            InventoryPort playerPort = new BukkitInventoryPort("player:" + actor.getUniqueId(), actor.getInventory());
            InventoryTransaction tx = new InventoryTransaction();
            List<ItemStack> payout = new ArrayList<>();
            // Requested stacks are summed per currency id, so stacks of 64 and 36 of one currency
            // become a single requirement of 100.
            Map<String, Long> required = amounts(compact);

            for (Map.Entry<String, Long> entry : required.entrySet()) {
                // Collected stacks are appended to payout, and the sum below counts only payout
                // items of the current id, so earlier entries cannot hide a shortfall: with a
                // requirement of 100, collecting 64 and 20 gives 84 and the withdrawal fails.
                payout.addAll(tx.collectById(List.of(reserve.port()), entry.getKey(), entry.getValue(), currencies::id));
                if (payout.stream()
                        .filter(item -> currencies.id(item).equals(entry.getKey()))
                        .mapToLong(ItemStack::getAmount)
                        .sum() < entry.getValue()) {
                    return OperationResult.fail("errors.atm-empty");
                }
                // Debit both the ATM reserve and the account vault
                if (!tx.removeById(List.of(reserve.port()), entry.getKey(), entry.getValue(), currencies::id)
                        || !tx.removeById(List.of(accountPort), entry.getKey(), entry.getValue(), currencies::id)) {
                    return OperationResult.fail("errors.atm-empty");
                }
            }

            // The payout goes to the player last, after both debits are staged; if it does not
            // fit, the method returns before commit.
            if (!tx.add(List.of(playerPort), payout)) return OperationResult.fail("errors.inventory-full");
            return commit(tx, "success.withdraw",
                    "atm-withdraw actor=" + actor.getName() + " atm=" + atm.id() + " account=" + account.id()
                            + " items=" + describe(payout));
        }
    }

    /**
     * Adds currency to the ATM reserve only; no account or vault is involved, so there is no
     * blocked-account check.
     */
    public synchronized OperationResult refill(AtmDefinition atm, Player actor, List<ItemStack> requested) {
        List<ItemStack> compact = InventoryUtil.compact(requested);
        if (compact.isEmpty()) return OperationResult.fail("errors.empty-operation");
        if (compact.stream().anyMatch(item -> !currencies.isCurrency(item))) {
            return OperationResult.fail("errors.invalid-currency");
        }

        try (StorageService.StorageAccess reserve = atms.openReserve(atm).orElse(null)) {
            if (reserve == null) return OperationResult.fail("errors.atm-storage-unavailable");
            InventoryTransaction tx = new InventoryTransaction();
            if (!tx.add(List.of(reserve.port()), compact)) return OperationResult.fail("errors.atm-full");
            return commit(tx, "success.atm-refill",
                    "atm-refill actor=" + actor.getName() + " atm=" + atm.id() + " source=inventory items=" + describe(compact));
        }
    }

    /**
     * Opens only the vault and never commits, so the transaction serves just to list the vault's
     * currency stacks; an unavailable vault yields an empty list.
     */
    public List<ItemStack> availableToWithdraw(AtmDefinition atm, Account account) {
        try (VaultService.VaultAccess vault = vaults.open(account).orElse(null)) {
            if (vault == null) return List.of();
            InventoryPort accountPort = new BukkitInventoryPort("account:" + account.id(), vault.inventory());
            InventoryTransaction tx = new InventoryTransaction();
            return tx.allMatching(List.of(accountPort), currencies::isCurrency);
        }
    }

    /**
     * Returns true at the first currency stack found in the reserve; an unopenable or
     * currency-free reserve gives false.
     */
    public boolean hasCurrency(AtmDefinition atm) {
        try (StorageService.StorageAccess reserve = atms.openReserve(atm).orElse(null)) {
            if (reserve == null) return false;
            for (ItemStack item : reserve.port().contents()) {
                if (currencies.isCurrency(item)) return true;
            }
            return false;
        }
    }

    /**
     * In one pass each currency stack is cloned into the loot list and its slot set to null; the
     * edited array is then written back with replace and the loot handed to the actor. An
     * unopenable reserve yields an empty list and no audit line.
     */
    public synchronized List<ItemStack> rob(AtmDefinition atm, Player actor) {
        try (StorageService.StorageAccess reserve = atms.openReserve(atm).orElse(null)) {
            if (reserve == null) return List.of();
            ItemStack[] contents = reserve.port().contents();
            List<ItemStack> loot = new ArrayList<>();
            for (int i = 0; i < contents.length; i++) {
                if (currencies.isCurrency(contents[i])) {
                    loot.add(contents[i].clone());
                    contents[i] = null;
                }
            }
            reserve.port().replace(contents);
            InventoryUtil.giveOrDrop(actor, loot);
            audit.log("atm-robbed actor=" + actor.getName() + " atm=" + atm.id() + " items=" + describe(loot));
            return loot;
        }
    }

    /**
     * The success audit line is written only after commit returns. Any RuntimeException from
     * commit is logged as severe, recorded as a critical audit line and turned into the
     * vault-unavailable failure key, whichever operation was running.
     */
    private OperationResult commit(InventoryTransaction tx, String successKey, String auditLine) {
        try {
            tx.commit();
            audit.log(auditLine);
            return OperationResult.ok(successKey);
        } catch (RuntimeException exception) {
            plugin.getLogger().severe("Atomic ATM transaction failed: " + exception.getMessage());
            audit.log("CRITICAL atm-transaction-rollback error=" + exception);
            return OperationResult.fail("errors.vault-unavailable");
        }
    }

    private Map<String, Long> amounts(List<ItemStack> items) {
        // LinkedHashMap keeps ids in first-seen order, so withdraw processes currencies, and
        // describe prints them, in request order.
        Map<String, Long> result = new LinkedHashMap<>();
        for (ItemStack item : items) {
            result.merge(currencies.id(item), (long) item.getAmount(), Long::sum);
        }
        return result;
    }

    private String describe(List<ItemStack> items) {
        // For stacks of 64 and 10 of a currency with id coin this yields {coin=74}.
        return amounts(items).toString();
    }
}
