/*
 * Moves currency items between players and bank vault containers: deposit fills an account's
 * vault, withdraw empties it into the acting player's inventory, and transfer moves items between
 * two vaults with an optional fee sent to a third. Every public operation is synchronized on this
 * service, checks blocked accounts, empty requests and non-currency items, opens vaults through
 * VaultService and answers with an OperationResult holding a message key. Transfers are first
 * simulated on cloned vault contents, one InventoryState per physical vault, and are written only
 * when every step fits. When the fee cannot be taken, the transfer still runs free and the skip is
 * logged.
 */
package ru.torrimex.bankSystem.service;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;

import ru.torrimex.bankSystem.model.Account;
import ru.torrimex.bankSystem.model.CommissionQuote;
import ru.torrimex.bankSystem.model.OperationResult;
import ru.torrimex.bankSystem.repository.AccountRepository;
import ru.torrimex.bankSystem.util.InventoryUtil;

public final class TransactionService {

    private final JavaPlugin plugin;
    private final VaultService vaults;
    private final CurrencyMatcher currencies;
    private final AccountRepository accounts;
    private final CommissionService commissions;
    private final AuditService audit;

    public TransactionService(
            JavaPlugin plugin,
            VaultService vaults,
            CurrencyMatcher currencies,
            AccountRepository accounts,
            CommissionService commissions,
            AuditService audit
    ) {
        this.plugin = plugin;
        this.vaults = vaults;
        this.currencies = currencies;
        this.accounts = accounts;
        this.commissions = commissions;
        this.audit = audit;
    }

    /**
     * Only the vault is written here, with a clone of each compacted stack, so the vault never
     * holds the caller's ItemStack objects.
     */
    public synchronized OperationResult deposit(Account account, Player actor, List<ItemStack> items) {
        if (account.blocked()) {
            return OperationResult.fail("errors.account-blocked");
        }
        List<ItemStack> compact = InventoryUtil.compact(items);
        if (compact.isEmpty()) {
            return OperationResult.fail("errors.empty-operation");
        }
        if (compact.stream().anyMatch(item -> !currencies.isCurrency(item))) {
            return OperationResult.fail("errors.invalid-currency");
        }

        // The error key depends on whether a vault was ever placed: no vault gives
        // vault-not-placed, while a placed vault that open refuses gives vault-unavailable.
        Optional<VaultService.VaultAccess> access = vaults.open(account);
        if (access.isEmpty()) {
            return OperationResult.fail(account.hasVault() ? "errors.vault-unavailable" : "errors.vault-not-placed");
        }
        // Closing the access unloads the vault chunk again if open had to load it.
        try (VaultService.VaultAccess vault = access.get()) {
            // Capacity is checked for the whole list before any addItem, so a deposit either fits
            // completely or leaves the vault unchanged.
            if (!InventoryUtil.canAddAll(vault.inventory(), compact)) {
                return OperationResult.fail("errors.vault-full");
            }
            for (ItemStack item : compact) {
                vault.inventory().addItem(item.clone());
            }
            audit.log("deposit actor=" + actor.getName() + " account=" + account.id() + " items=" + describe(compact));
            return OperationResult.ok("success.deposit");
        }
    }

    public synchronized OperationResult withdraw(Account account, Player actor, List<ItemStack> requested) {
        if (account.blocked()) {
            return OperationResult.fail("errors.account-blocked");
        }
        List<ItemStack> compact = InventoryUtil.compact(requested);
        if (compact.isEmpty()) {
            return OperationResult.fail("errors.empty-operation");
        }
        if (compact.stream().anyMatch(item -> !currencies.isCurrency(item))) {
            return OperationResult.fail("errors.invalid-currency");
        }

        Optional<VaultService.VaultAccess> access = vaults.open(account);
        if (access.isEmpty()) {
            return OperationResult.fail(account.hasVault() ? "errors.vault-unavailable" : "errors.vault-not-placed");
        }
        try (VaultService.VaultAccess vault = access.get()) {
            // Requested stacks are reduced to a total per currency id, and a vault short of any
            // total fails with the empty-operation key.
            Map<String, Integer> required = InventoryUtil.amountsById(compact, currencies::id);
            if (!InventoryUtil.hasAmounts(vault.inventory(), required, currencies::id)) {
                return OperationResult.fail("errors.empty-operation");
            }
            // The stacks to hand over are collected before anything is removed, so the player's
            // free space is checked against exactly those stacks and the vault is only emptied
            // once both checks have passed.
            List<ItemStack> actual = InventoryUtil.collectById(vault.inventory(), required, currencies::id);
            if (!InventoryUtil.canAddAll(actor.getInventory(), actual)) {
                return OperationResult.fail("errors.inventory-full");
            }
            InventoryUtil.removeById(vault.inventory(), required, currencies::id);
            for (ItemStack item : actual) {
                actor.getInventory().addItem(item);
            }
            audit.log("withdraw actor=" + actor.getName() + " account=" + account.id() + " items=" + describe(actual));
            return OperationResult.ok("success.withdraw");
        }
    }

    public synchronized OperationResult transfer(
            Account source,
            Account target,
            Player actor,
            List<ItemStack> requested
    ) {
        // Either side being blocked stops the transfer before any vault is opened.
        if (source.blocked() || target.blocked()) {
            return OperationResult.fail("errors.account-blocked");
        }
        // Comparing ids rejects a transfer to the same account; two different accounts can still
        // share one vault location, which plan handles by key.
        if (source.id().equals(target.id())) {
            return OperationResult.fail("errors.same-account-transfer");
        }
        List<ItemStack> selected = InventoryUtil.compact(requested);
        if (selected.isEmpty()) {
            return OperationResult.fail("errors.empty-operation");
        }
        if (selected.stream().anyMatch(item -> !currencies.isCurrency(item))) {
            return OperationResult.fail("errors.invalid-currency");
        }

        // Every opened access is recorded here so the finally block closes all of them. The
        // target-failure path closes the source by hand because it runs before the try.
        List<VaultService.VaultAccess> accesses = new ArrayList<>();
        Optional<VaultService.VaultAccess> sourceAccess = vaults.open(source);
        if (sourceAccess.isEmpty()) {
            return OperationResult.fail(source.hasVault() ? "errors.vault-unavailable" : "errors.vault-not-placed");
        }
        accesses.add(sourceAccess.get());
        Optional<VaultService.VaultAccess> targetAccess = vaults.open(target);
        if (targetAccess.isEmpty()) {
            close(accesses);
            return OperationResult.fail(target.hasVault() ? "errors.vault-unavailable" : "errors.vault-not-placed");
        }
        accesses.add(targetAccess.get());

        try {
            CommissionQuote quote = commissions.quote(source, target, selected);
            // With no configured rule or a zero fee, the plan has no commission vault and the
            // result is logged with skipped set to false.
            if (!quote.configured() || quote.feeUnits() == 0L) {
                PlanAttempt attempt = plan(
                        source, sourceAccess.get().inventory(), target, targetAccess.get().inventory(),
                        null, null, selected, quote.recipientItems(), List.of()
                );
                return complete(attempt, source, target, actor, quote, false);
            }
            // A quote whose main resource is unavailable falls back to a free transfer with a
            // logged reason instead of failing.
            if (!quote.resourceAvailable()) {
                return completeFree(source, sourceAccess.get().inventory(), target, targetAccess.get().inventory(),
                        actor, selected, "main-resource-unavailable");
            }

            // The fee account must exist, be unblocked, have a vault and belong to the source's
            // bank, with the bank id compared case-insensitively. Otherwise the transfer goes
            // through free.
            Account commissionAccount = accounts.findById(quote.rule().commissionAccountId()).orElse(null);
            if (commissionAccount == null || commissionAccount.blocked() || !commissionAccount.hasVault()
                    || !commissionAccount.bankId().equalsIgnoreCase(source.bankId())) {
                return completeFree(source, sourceAccess.get().inventory(), target, targetAccess.get().inventory(),
                        actor, selected, "commission-account-unavailable");
            }

            // Reuse an already opened inventory when the commission vault is the source or target vault
            String commissionKey = vaultKey(commissionAccount);
            Inventory commissionInventory;
            // Matching by vault key also makes plan reuse the same working copy. For example, if
            // the fee vault is the target vault, recipient items and fee items are added to one
            // InventoryState, so its capacity is checked against both.
            if (commissionKey.equals(vaultKey(source))) {
                commissionInventory = sourceAccess.get().inventory();
            } else if (commissionKey.equals(vaultKey(target))) {
                commissionInventory = targetAccess.get().inventory();
            } else {
                // A fee vault opened separately is added to accesses so the finally block unloads
                // its chunk too.
                Optional<VaultService.VaultAccess> commissionAccess = vaults.open(commissionAccount);
                if (commissionAccess.isEmpty()) {
                    return completeFree(source, sourceAccess.get().inventory(), target, targetAccess.get().inventory(),
                            actor, selected, "commission-vault-unavailable");
                }
                accesses.add(commissionAccess.get());
                commissionInventory = commissionAccess.get().inventory();
            }

            PlanAttempt attempt = plan(
                    source, sourceAccess.get().inventory(), target, targetAccess.get().inventory(),
                    commissionAccount, commissionInventory, selected, quote.recipientItems(), quote.commissionItems()
            );
            // Only a full fee vault triggers the free fallback. A missing source item or a full
            // target is reported by complete as an error, and the fallback replans from fresh
            // copies because plan builds new states.
            if (attempt.failure() == PlanFailure.COMMISSION_FULL) {
                return completeFree(source, sourceAccess.get().inventory(), target, targetAccess.get().inventory(),
                        actor, selected, "commission-vault-full");
            }
            return complete(attempt, source, target, actor, quote, false);
        } finally {
            close(accesses);
        }
    }

    /**
     * Replans with a free quote and without a fee vault. The warning and the commission-skipped
     * audit entry are written only when that free transfer succeeds, and complete records skipped
     * as true.
     */
    private OperationResult completeFree(
            Account source,
            Inventory sourceInventory,
            Account target,
            Inventory targetInventory,
            Player actor,
            List<ItemStack> selected,
            String reason
    ) {
        CommissionQuote free = commissions.freeQuote(selected);
        PlanAttempt attempt = plan(
                source, sourceInventory, target, targetInventory, null, null,
                selected, free.recipientItems(), List.of()
        );
        OperationResult result = complete(attempt, source, target, actor, free, true);
        if (result.success()) {
            plugin.getLogger().warning("Commission skipped for transfer " + source.id() + " -> "
                    + target.id() + ": " + reason);
            audit.log("commission-skipped actor=" + actor.getName() + " source=" + source.id()
                    + " target=" + target.id() + " reason=" + reason);
        }
        return result;
    }

    /**
     * Maps plan failures to message keys, with missing source items giving empty-operation, a full
     * target giving vault-full and any other failure giving vault-unavailable. It commits only on
     * NONE and writes the transfer audit line only after a successful commit.
     */
    private OperationResult complete(
            PlanAttempt attempt,
            Account source,
            Account target,
            Player actor,
            CommissionQuote quote,
            boolean skipped
    ) {
        if (attempt.failure() == PlanFailure.SOURCE_ITEMS) {
            return OperationResult.fail("errors.empty-operation");
        }
        if (attempt.failure() == PlanFailure.TARGET_FULL) {
            return OperationResult.fail("errors.vault-full");
        }
        if (attempt.failure() != PlanFailure.NONE) {
            return OperationResult.fail("errors.vault-unavailable");
        }
        try {
            attempt.commit();
        } catch (RuntimeException exception) {
            plugin.getLogger().severe("Unable to commit bank transfer: " + exception.getMessage());
            audit.log("CRITICAL transfer-rollback source=" + source.id() + " target=" + target.id()
                    + " error=" + exception);
            return OperationResult.fail("errors.vault-unavailable");
        }
        audit.log("transfer actor=" + actor.getName() + " source=" + source.id() + " target=" + target.id()
                + " percent=" + quote.percent() + " fee=" + quote.feeUnits()
                + " resource=" + quote.mainResourceId() + " recipient=" + quote.recipientUnits()
                + " skipped=" + skipped + " items=" + describe(quote.recipientItems()));
        return OperationResult.ok("success.transfer", placeholders(quote));
    }

    /**
     * Values for the placeholders in the success message, taken from the quote that was actually
     * applied, which is the free quote when the fee was skipped.
     */
    private Map<String, String> placeholders(CommissionQuote quote) {
        return Map.of(
                "percent", Integer.toString(quote.percent()),
                "fee", Long.toString(quote.feeUnits()),
                "resource", quote.mainResourceId(),
                "recipient", Long.toString(quote.recipientUnits())
        );
    }

    // Simulates the transfer on copies of the vault contents; nothing is written until commit
    private PlanAttempt plan(
            Account source,
            Inventory sourceInventory,
            Account target,
            Inventory targetInventory,
            Account commission,
            Inventory commissionInventory,
            List<ItemStack> selected,
            List<ItemStack> recipientItems,
            List<ItemStack> commissionItems
    ) {
        // States are keyed by vault key in insertion order: source, then target, then the fee
        // vault. Commit writes them in that order, and a key seen twice reuses the first state.
        Map<String, InventoryState> states = new LinkedHashMap<>();
        InventoryState sourceState = state(states, vaultKey(source), sourceInventory);
        InventoryState targetState = state(states, vaultKey(target), targetInventory);
        // Removal runs first and must find every selected stack in the source. Only the recipient
        // items, which may be fewer than selected once the fee is split off, go to the target.
        if (!sourceState.remove(selected)) {
            // Failed attempts still carry their states, but complete never commits them, so the
            // partly edited working copies are discarded.
            return new PlanAttempt(PlanFailure.SOURCE_ITEMS, states);
        }
        if (!targetState.add(recipientItems)) {
            return new PlanAttempt(PlanFailure.TARGET_FULL, states);
        }
        if (commission != null) {
            InventoryState commissionState = state(states, vaultKey(commission), commissionInventory);
            if (!commissionState.add(commissionItems)) {
                return new PlanAttempt(PlanFailure.COMMISSION_FULL, states);
            }
        }
        return new PlanAttempt(PlanFailure.NONE, states);
    }

    private InventoryState state(
            Map<String, InventoryState> states,
            String key,
            Inventory inventory
    ) {
        // The first inventory registered for a key wins, and a later inventory passed with the
        // same key is ignored.
        return states.computeIfAbsent(key, ignored -> new InventoryState(inventory));
    }

    private String vaultKey(Account account) {
        // Accounts without a vault location fall back to their id, so they never share a key with
        // a located vault or with each other.
        return account.vaultLocation() == null ? account.id().toString() : account.vaultLocation().asKey();
    }

    private void close(List<VaultService.VaultAccess> accesses) {
        // Closes in reverse opening order, so the fee vault is closed first, then the target, then
        // the source.
        for (int i = accesses.size() - 1; i >= 0; i--) {
            accesses.get(i).close();
        }
    }

    private String describe(List<ItemStack> items) {
        // The audit text is the per-currency-id totals map rendered by its toString.
        return InventoryUtil.amountsById(items, currencies::id).toString();
    }

    private enum PlanFailure {
        NONE,
        SOURCE_ITEMS,
        TARGET_FULL,
        COMMISSION_FULL
    }

    /**
     * Result of a simulation: the failure kind plus the working states to write when it is NONE.
     */
    private record PlanAttempt(PlanFailure failure, Map<String, InventoryState> states) {

        // Writes every planned inventory; on failure restores the ones already touched
        private void commit() {
            // A state is recorded before its own commit runs, so a vault whose write throws midway
            // is restored too. The exception is rethrown for complete to report.
            List<InventoryState> committed = new ArrayList<>();
            try {
                for (InventoryState state : states.values()) {
                    committed.add(state);
                    state.commit();
                }
            } catch (RuntimeException exception) {
                for (InventoryState state : committed) {
                    state.rollback();
                }
                throw exception;
            }
        }
    }

    /**
     * Keeps an untouched snapshot and a working copy of one vault's storage slots. remove and add
     * change only the working copy, commit writes it and rollback writes the snapshot.
     */
    private static final class InventoryState {
        private final Inventory inventory;
        private final ItemStack[] original;
        private final ItemStack[] working;

        private InventoryState(Inventory inventory) {
            this.inventory = inventory;
            // Both arrays hold clones, and empty slots become null, so simulated edits never touch
            // the live ItemStacks.
            this.original = cloneContents(inventory.getStorageContents());
            this.working = cloneContents(original);
        }

        /**
         * Takes each request from matching stacks in slot order, using isSimilar so amount is
         * ignored. For example, a request of 40 against stacks of 32 and 16 empties the first and
         * leaves 8 in the second. It returns false at the first shortfall.
         */
        private boolean remove(List<ItemStack> requested) {
            for (ItemStack request : requested) {
                int remaining = request.getAmount();
                for (int slot = 0; slot < working.length && remaining > 0; slot++) {
                    ItemStack current = working[slot];
                    if (InventoryUtil.empty(current) || !current.isSimilar(request)) {
                        continue;
                    }
                    int removed = Math.min(remaining, current.getAmount());
                    current.setAmount(current.getAmount() - removed);
                    remaining -= removed;
                    if (current.getAmount() <= 0) {
                        working[slot] = null;
                    }
                }
                if (remaining > 0) {
                    return false;
                }
            }
            return true;
        }

        private boolean add(List<ItemStack> additions) {
            for (ItemStack addition : additions) {
                int remaining = addition.getAmount();
                // The stack limit is the smaller of the container's and the item's maximum.
                int maxStack = Math.min(inventory.getMaxStackSize(), addition.getMaxStackSize());
                // Top up existing stacks first, then fill empty slots
                for (int slot = 0; slot < working.length && remaining > 0; slot++) {
                    ItemStack current = working[slot];
                    if (InventoryUtil.empty(current) || !current.isSimilar(addition) || current.getAmount() >= maxStack) {
                        continue;
                    }
                    int moved = Math.min(remaining, maxStack - current.getAmount());
                    current.setAmount(current.getAmount() + moved);
                    remaining -= moved;
                }
                for (int slot = 0; slot < working.length && remaining > 0; slot++) {
                    if (!InventoryUtil.empty(working[slot])) {
                        continue;
                    }
                    int moved = Math.min(remaining, maxStack);
                    ItemStack placed = addition.clone();
                    placed.setAmount(moved);
                    working[slot] = placed;
                    remaining -= moved;
                }
                if (remaining > 0) {
                    return false;
                }
            }
            return true;
        }

        private void commit() {
            // Writes a fresh clone so the live inventory and the working array never share
            // ItemStacks.
            inventory.setStorageContents(cloneContents(working));
        }

        private void rollback() {
            inventory.setStorageContents(cloneContents(original));
        }

        private static ItemStack[] cloneContents(ItemStack[] contents) {
            ItemStack[] cloned = new ItemStack[contents.length];
            for (int i = 0; i < contents.length; i++) {
                cloned[i] = InventoryUtil.empty(contents[i]) ? null : contents[i].clone();
            }
            return cloned;
        }
    }
}
