/*
 * Runs the bank menus whose state lives in a BankMenuHolder: main, deposit, withdraw, and a
 * transfer that steps from players to accounts to items. Each click reloads the holder's account
 * and dispatches on the menu type. Deposit lets currency into buffer slots and returns it on close
 * unless a confirm succeeded. A transfer needs the source account's card at confirm, and any
 * successful operation reopens the main menu.
 */
package ru.torrimex.bankSystem.listener;

import java.util.List;
import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

import ru.torrimex.bankSystem.gui.BankGuiService;
import ru.torrimex.bankSystem.gui.BankMenuHolder;
import ru.torrimex.bankSystem.gui.MenuType;
import ru.torrimex.bankSystem.model.Account;
import ru.torrimex.bankSystem.model.OperationResult;
import ru.torrimex.bankSystem.repository.AccountRepository;
import ru.torrimex.bankSystem.service.CardSelectionService;
import ru.torrimex.bankSystem.service.MessageService;
import ru.torrimex.bankSystem.service.SoundService;
import ru.torrimex.bankSystem.service.TransactionService;
import ru.torrimex.bankSystem.util.InventoryUtil;

public final class GuiListener implements Listener {
    private final AccountRepository accounts;
    private final BankGuiService gui;
    private final TransactionService transactions;
    private final MessageService messages;
    private final SoundService sounds;
    private final CardSelectionService cards;

    public GuiListener(
            AccountRepository accounts,
            BankGuiService gui,
            TransactionService transactions,
            MessageService messages,
            SoundService sounds,
            CardSelectionService cards
    ) {
        this.accounts = accounts;
        this.gui = gui;
        this.transactions = transactions;
        this.messages = messages;
        this.sounds = sounds;
        this.cards = cards;
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onClick(InventoryClickEvent event) {
        // Only bank menus with a player clicker are handled; anything else is left untouched.
        if (!(event.getInventory().getHolder() instanceof BankMenuHolder holder)
                || !(event.getWhoClicked() instanceof Player player)) {
            return;
        }
        int raw = event.getRawSlot();
        boolean top = raw >= 0 && raw < event.getInventory().getSize();
        // In the deposit menu, bottom-inventory clicks and top slots below BUFFER_SLOTS pass
        // through unless they would bring a non-currency item in.
        if (holder.type() == MenuType.DEPOSIT && (!top || raw < BankGuiService.BUFFER_SLOTS)) {
            // The cursor is checked for top slots, and the current item only for shift-clicks from
            // below, since a plain bottom click moves nothing into the menu.
            ItemStack moved = top ? event.getCursor() : event.isShiftClick() ? event.getCurrentItem() : null;
            if (!InventoryUtil.empty(moved) && !gui.currency(moved)) {
                event.setCancelled(true);
            }
            return;
        }
        // Every other click is cancelled first, and a menu whose account has vanished is closed.
        event.setCancelled(true);
        Account account = accounts.findById(holder.accountId()).orElse(null);
        if (account == null) {
            player.closeInventory();
            return;
        }
        // Clicks in the player's own inventory are cancelled but do nothing else.
        if (!top) return;
        switch (holder.type()) {
            case MAIN -> {
                if (raw == BankGuiService.MAIN_DEPOSIT_SLOT) gui.openDeposit(player, account);
                else if (raw == BankGuiService.MAIN_TRANSFER_SLOT) gui.openTransferPlayers(player, account, 0);
                else if (raw == BankGuiService.MAIN_WITHDRAW_SLOT) gui.openWithdraw(player, account);
            }
            case DEPOSIT -> {
                if (raw == BankGuiService.BACK_SLOT) gui.openMain(player, account);
                else if (raw == BankGuiService.CONFIRM_SLOT) {
                    finish(player, holder, transactions.deposit(account, player, gui.collectBuffer(event.getInventory())), account);
                }
            }
            case WITHDRAW -> {
                if (raw == BankGuiService.BACK_SLOT) gui.openMain(player, account);
                else if (raw == BankGuiService.CONFIRM_SLOT) {
                    finish(player, holder, transactions.withdraw(account, player, holder.selectedItems()), account);
                } else toggle(player, holder, event.getInventory(), raw);
            }
            case TRANSFER_PLAYERS -> {
                // The owner list is rebuilt on each click, so paging follows the current list.
                List<UUID> owners = accounts.transferOwners(account);
                // Maps the clicked slot onto the whole owner list; page 2, slot 3 gives 2 ×
                // PAGE_SIZE + 3.
                int index = holder.page() * BankGuiService.PAGE_SIZE + raw;
                if (raw == BankGuiService.BACK_SLOT) gui.openMain(player, account);
                else if (raw == BankGuiService.PREV_SLOT && holder.page() > 0) {
                    gui.openTransferPlayers(player, account, holder.page() - 1);
                } else if (raw == BankGuiService.NEXT_SLOT
                        && (holder.page() + 1) * BankGuiService.PAGE_SIZE < owners.size()) {
                    gui.openTransferPlayers(player, account, holder.page() + 1);
                } else if (raw < BankGuiService.PAGE_SIZE && index < owners.size()) {
                    gui.openTransferAccounts(player, account, owners.get(index));
                }
            }
            case TRANSFER_ACCOUNTS -> {
                // Targets are rebuilt for the holder's target owner, and the clicked slot is used
                // directly as the index, so slot i opens the i-th target.
                List<Account> targets = accounts.transferTargetAccounts(holder.targetOwner(), account);
                // Back returns to page 0 of the player list, not the page last viewed.
                if (raw == BankGuiService.BACK_SLOT) gui.openTransferPlayers(player, account, 0);
                else if (raw < Math.min(BankGuiService.PAGE_SIZE, targets.size())) {
                    gui.openTransferItems(player, account, targets.get(raw));
                }
            }
            case TRANSFER_ITEMS -> {
                // The target account is reloaded, and the menu closes if it no longer exists.
                Account target = accounts.findById(holder.targetAccountId()).orElse(null);
                if (target == null) {
                    player.closeInventory();
                } else if (raw == BankGuiService.BACK_SLOT) {
                    gui.openTransferAccounts(player, account, holder.targetOwner());
                } else if (raw != BankGuiService.CONFIRM_SLOT) {
                    toggle(player, holder, event.getInventory(), raw);
                    gui.updateTransferConfirmation(event.getInventory(), account, target, holder.selectedItems());
                } else if (!cards.hasCard(player, account.id())) {
                    messages.send(player, "errors.card-missing");
                    sounds.play(player, "operation-error");
                } else {
                    finish(player, holder, transactions.transfer(account, target, player, holder.selectedItems()), account);
                }
            }
        }
    }

    @EventHandler
    public void onClose(InventoryCloseEvent event) {
        if (!(event.getInventory().getHolder() instanceof BankMenuHolder holder)
                || !(event.getPlayer() instanceof Player player)
                || holder.type() != MenuType.DEPOSIT
                || holder.completed()) {
            return;
        }
        // Completed is set before the buffer goes back, so a repeated close returns nothing more.
        holder.completed(true);
        InventoryUtil.giveOrDrop(player, gui.collectBuffer(event.getInventory()));
    }

    /**
     * Slots without a source item are ignored; otherwise the selection flips, the slot shows the
     * selected or selectable look, and a sound plays.
     */
    private void toggle(Player player, BankMenuHolder holder, Inventory inventory, int raw) {
        ItemStack source = holder.sourceItem(raw);
        if (source == null) return;
        if (holder.isSelected(raw)) {
            holder.deselect(raw);
            inventory.setItem(raw, gui.selectableVisual(source));
        } else {
            holder.select(raw);
            inventory.setItem(raw, gui.selectedVisual(source));
        }
        sounds.play(player, "item-select");
    }

    /**
     * Every result gets its message and sound. Success marks the holder completed and returns to
     * the main menu, and failure leaves the current view open.
     */
    private void finish(Player player, BankMenuHolder holder, OperationResult result, Account account) {
        messages.send(player, result.messageKey(), result.placeholders());
        sounds.play(player, result.success() ? "operation-success" : "operation-error");
        if (result.success()) {
            holder.completed(true);
            gui.openMain(player, account);
        }
    }
}
