/*
 * Handles the ATM menus of AtmGuiService. The main menu leads through card choice and PIN to
 * deposit, withdraw and transfer, and without a card to refill, robbery and fines. Deposit and
 * refill take currency into the buffer slots; what was not taken goes back to the player when the
 * view closes. Every other click in these menus is cancelled.
 */
package ru.torrimex.bankSystem.listener;

import java.util.UUID;
import java.util.function.Consumer;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

import ru.torrimex.bankSystem.gui.AtmMenuHolder;
import ru.torrimex.bankSystem.gui.BankGuiService;
import ru.torrimex.bankSystem.model.Account;
import ru.torrimex.bankSystem.model.AtmDefinition;
import ru.torrimex.bankSystem.model.OperationResult;
import ru.torrimex.bankSystem.repository.AccountRepository;
import ru.torrimex.bankSystem.service.AtmGuiService;
import ru.torrimex.bankSystem.service.AtmRobberyService;
import ru.torrimex.bankSystem.service.AtmService;
import ru.torrimex.bankSystem.service.AtmTransactionService;
import ru.torrimex.bankSystem.service.BankRegistry;
import ru.torrimex.bankSystem.service.CardSelectionService;
import ru.torrimex.bankSystem.service.FinePaymentService;
import ru.torrimex.bankSystem.service.MessageService;
import ru.torrimex.bankSystem.service.SoundService;
import ru.torrimex.bankSystem.util.InventoryUtil;

/**
 * Menu state lives in the AtmMenuHolder of the open inventory, so every click reloads the ATM and
 * account by id instead of keeping them in this listener.
 */
public final class AtmGuiListener implements Listener {
    private final AtmService atms;
    private final AccountRepository accounts;
    private final BankRegistry banks;
    private final AtmGuiService gui;
    private final BankGuiService bankGui;
    private final CardSelectionService cards;
    private final AtmTransactionService transactions;
    private final AtmRobberyService robberies;
    private final MessageService messages;
    private final SoundService sounds;
    private final FinePaymentService fines;

    public AtmGuiListener(
            AtmService atms,
            AccountRepository accounts,
            BankRegistry banks,
            AtmGuiService gui,
            BankGuiService bankGui,
            CardSelectionService cards,
            AtmTransactionService transactions,
            AtmRobberyService robberies,
            MessageService messages,
            SoundService sounds,
            FinePaymentService fines
    ) {
        this.atms = atms;
        this.accounts = accounts;
        this.banks = banks;
        this.gui = gui;
        this.bankGui = bankGui;
        this.cards = cards;
        this.transactions = transactions;
        this.robberies = robberies;
        this.messages = messages;
        this.sounds = sounds;
        this.fines = fines;
    }

    /**
     * In deposit and refill views the player may move currency between their own inventory and
     * the buffer slots above the bottom row; all other clicks are cancelled and handled here.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onClick(InventoryClickEvent event) {
        // Inventories with any other holder, and non-player clickers, are left untouched, so
        // clicks outside ATM menus are never cancelled here.
        if (!(event.getInventory().getHolder() instanceof AtmMenuHolder holder)
                || !(event.getWhoClicked() instanceof Player player)) {
            return;
        }
        int raw = event.getRawSlot();
        // Raw slots number the top menu first. top is false for the player's own inventory and for
        // negative values such as a click outside the window.
        boolean top = raw >= 0 && raw < event.getInventory().getSize();
        // In a cash view, clicks in the player's inventory or in top slots below CONTENT_END pass
        // through, and only the currency test below can cancel them.
        if (AtmGuiService.acceptsCashInput(holder.view()) && (!top || raw < AtmGuiService.CONTENT_END)) {
            // The checked item is whatever would enter the menu: the cursor when clicking a top
            // slot, the current item on a shift-click from below, and nothing for a plain bottom
            // click, which moves no item into the menu.
            ItemStack moved = top ? event.getCursor() : event.isShiftClick() ? event.getCurrentItem() : null;
            // Empty items pass, so taking currency back out of the buffer is never blocked.
            if (!InventoryUtil.empty(moved) && !gui.currency(moved)) {
                event.setCancelled(true);
            }
            return;
        }
        // The event is cancelled before any lookup, so a click in a menu whose ATM has gone still
        // cannot move items.
        event.setCancelled(true);
        AtmDefinition atm = atms.repository().find(holder.atmId()).orElse(null);
        if (atm == null) {
            player.closeInventory();
            return;
        }
        // In the main view every slot is routed to main, so the back and confirm slot numbers have
        // no special meaning there.
        if (holder.view() == AtmMenuHolder.View.MAIN) {
            main(player, atm, holder, raw);
        } else if (raw == AtmGuiService.BACK_SLOT) {
            openMain(player, atm.id());
        } else if (raw == AtmGuiService.CONFIRM_SLOT) {
            confirm(player, atm, holder, event.getInventory());
        } else if (holder.view() == AtmMenuHolder.View.WITHDRAW && top && holder.source(raw) != null) {
            holder.toggle(raw);
            event.getInventory().setItem(raw, gui.selectionVisual(holder.source(raw), holder.selected(raw)));
            sounds.play(player, "item-select");
        }
    }

    /**
     * A deposit or refill view that was not confirmed gives its buffer back once.
     */
    @EventHandler
    public void onClose(InventoryCloseEvent event) {
        if (!(event.getInventory().getHolder() instanceof AtmMenuHolder holder)
                || !(event.getPlayer() instanceof Player player)
                || !AtmGuiService.acceptsCashInput(holder.view())
                || holder.completed()) {
            return;
        }
        // Completed is set before giving back, so a second close of the same holder cannot return
        // the buffer twice.
        holder.completed(true);
        InventoryUtil.giveOrDrop(player, gui.collectBuffer(event.getInventory()));
    }

    /**
     * Deposit, withdraw and transfer first need a card chosen through withCard. Refill needs
     * admin, robbery needs the holder to show it, and fines open with no card. Any other slot does
     * nothing.
     */
    private void main(Player player, AtmDefinition atm, AtmMenuHolder holder, int raw) {
        if (raw == AtmGuiService.DEPOSIT_SLOT) {
            withCard(player, account -> gui.openDeposit(player, atm, account));
        } else if (raw == AtmGuiService.WITHDRAW_SLOT) {
            withCard(player, account -> gui.openWithdraw(player, atm, account));
        } else if (raw == AtmGuiService.TRANSFER_SLOT) {
            // The transfer flow gets a callback that reopens this ATM's main menu, looking the ATM
            // up again by id.
            withCard(player, account -> bankGui.beginTransfer(player, account, () -> openMain(player, atm.id())));
        } else if (raw == AtmGuiService.REFILL_SLOT && admin(player)) {
            gui.openRefill(player, atm);
        } else if (raw == AtmGuiService.ROBBERY_SLOT && holder.robberyVisible()) {
            // The menu is closed before the robbery starts.
            player.closeInventory();
            robberies.start(player, atm);
        } else if (raw == AtmGuiService.FINE_SLOT) {
            fines.openList(player, atm);
        }
    }

    /**
     * Refill sends the buffer to the ATM with no account. Deposit and withdraw reload the holder's
     * account, and a missing account closes the menu with no message.
     */
    private void confirm(Player player, AtmDefinition atm, AtmMenuHolder holder, Inventory inventory) {
        OperationResult result;
        if (holder.view() == AtmMenuHolder.View.REFILL) {
            result = transactions.refill(atm, player, gui.collectBuffer(inventory));
        } else {
            Account account = accounts.findById(holder.accountId()).orElse(null);
            if (account == null) {
                player.closeInventory();
                return;
            }
            result = holder.view() == AtmMenuHolder.View.DEPOSIT
                    ? transactions.deposit(atm, account, player, gui.collectBuffer(inventory))
                    : transactions.withdraw(atm, account, player, holder.selectedItems());
        }
        messages.send(player, result.messageKey(), result.placeholders());
        sounds.play(player, result.success() ? "operation-success" : "operation-error");
        // Only success marks the holder completed, which makes onClose skip the buffer refund;
        // after a failure the view stays open, and its buffer is still returned on close.
        if (result.success()) {
            holder.completed(true);
            player.closeInventory();
        }
    }

    /**
     * The current menu closes before the card picker opens, and the chosen account is handed to
     * action.
     */
    private void withCard(Player player, Consumer<Account> action) {
        player.closeInventory();
        cards.open(player, action);
    }

    /**
     * If the ATM no longer exists, the inventory closes instead. The last argument is false here,
     * whereas AtmListener passes whether the main hand holds a crowbar.
     */
    private void openMain(Player player, UUID atmId) {
        atms.repository().find(atmId).ifPresentOrElse(
                atm -> gui.openMain(player, atm, admin(player), false),
                player::closeInventory
        );
    }

    /**
     * Same rule as AtmListener: a banker per BankRegistry, or the ATM admin permission.
     */
    private boolean admin(Player player) {
        return banks.isBanker(player) || player.hasPermission("banksystem.admin.atm");
    }
}
