/*
 * Lets a player pick one of the active bank accounts whose cards they carry, then passes that
 * account to a callback. With no card it reports an error. With one card the account is used at
 * once. With several, a chest menu is opened under a random token, and the callback waits in the
 * pending map under that token. A click in the menu removes and runs the callback; closing the
 * menu discards it. The open path hands the caller's action to PinSessionService.start, while
 * right-clicking a card starts a PIN session with no follow-up action.
 */
package ru.torrimex.bankSystem.service;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

import ru.torrimex.bankSystem.gui.CardSelectHolder;
import ru.torrimex.bankSystem.model.Account;
import ru.torrimex.bankSystem.repository.AccountRepository;

public final class CardSelectionService implements Listener {
    private final BankItemFactory items;
    private final AccountRepository accounts;
    private final PinSessionService pins;
    private final MessageService messages;
    private final SoundService sounds;
    /**
     * Callbacks are keyed by menu token, not by player, so a click in a menu whose token is
     * already gone finds no callback and gets the no-card message.
     */
    private final Map<UUID, Consumer<Account>> pending = new HashMap<>();

    public CardSelectionService(
            BankItemFactory items,
            AccountRepository accounts,
            PinSessionService pins,
            MessageService messages,
            SoundService sounds
    ) {
        this.items = items;
        this.accounts = accounts;
        this.pins = pins;
        this.messages = messages;
        this.sounds = sounds;
    }

    public void open(Player player, Consumer<Account> action) {
        // Choosing an account only starts the PIN session; the caller's action is handed to
        // pins.start rather than run here, so when it runs depends on that service.
        choose(player, account -> pins.start(player, account, () -> action.accept(account)));
    }

    public boolean hasCard(Player player, UUID accountId) {
        // Counts only cards in the player's inventory that resolve to an existing active account.
        return cards(player).containsKey(accountId);
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onUse(PlayerInteractEvent event) {
        // Because && binds tighter than ||, the isCancelled check applies only to block clicks:
        // air right-clicks with a card in the main hand pass whether or not the event was
        // cancelled, and block right-clicks pass only if no handler cancelled them.
        if (event.getHand() == EquipmentSlot.HAND && items.isCard(event.getItem())
                && (event.getAction() == Action.RIGHT_CLICK_AIR
                || event.getAction() == Action.RIGHT_CLICK_BLOCK && !event.isCancelled())) {
            // Unlike open, card use starts a PIN session without any follow-up action.
            choose(event.getPlayer(), account -> pins.start(event.getPlayer(), account));
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onClick(InventoryClickEvent event) {
        if (!(event.getInventory().getHolder() instanceof CardSelectHolder holder)
                || !(event.getWhoClicked() instanceof Player player)) return;
        // Every click in a card-select menu is cancelled, so cards shown there cannot be taken or
        // moved.
        event.setCancelled(true);
        UUID accountId = holder.account(event.getRawSlot());
        // Slots the holder has no account for return here and leave the menu open with its
        // callback still pending.
        if (accountId == null) return;
        // The callback is removed before closeInventory, so the close event that follows finds
        // nothing to discard, and a choice can be made only once per menu.
        Consumer<Account> chosen = pending.remove(holder.token());
        player.closeInventory();
        // The account is read again and must still be active, since it may have been closed while
        // the menu was open.
        Account account = accounts.findById(accountId).filter(Account::active).orElse(null);
        if (chosen == null || account == null) {
            messages.send(player, "errors.no-card");
            return;
        }
        sounds.play(player, "item-select");
        chosen.accept(account);
    }

    @EventHandler
    public void onClose(InventoryCloseEvent event) {
        // Closing the menu without choosing drops its callback, so the pending map does not keep
        // it.
        if (event.getInventory().getHolder() instanceof CardSelectHolder holder) pending.remove(holder.token());
    }

    private void choose(Player player, Consumer<Account> chosen) {
        Map<UUID, ItemStack> cards = cards(player);
        if (cards.isEmpty()) {
            messages.send(player, "errors.no-card");
            sounds.play(player, "card-pin-error");
            return;
        }
        if (cards.size() == 1) {
            // A single card skips the menu; the account is fetched again and, if missing, nothing
            // happens and no message is sent.
            accounts.findById(cards.keySet().iterator().next()).ifPresent(chosen);
            return;
        }
        CardSelectHolder holder = new CardSelectHolder(UUID.randomUUID());
        // The size rounds the card count up to whole rows of nine, capped at six rows: 10 cards
        // give (10+8)/9*9 = 18 slots, and 60 cards give 54, so the last six are not shown.
        Inventory inventory = Bukkit.createInventory(holder, Math.min(54, (cards.size() + 8) / 9 * 9),
                messages.text("gui.card-select-title"));
        // The holder keeps the inventory and the slot-to-account map that onClick reads.
        holder.inventory(inventory);
        int slot = 0;
        for (Map.Entry<UUID, ItemStack> card : cards.entrySet()) {
            if (slot >= inventory.getSize()) break;
            holder.put(slot, card.getKey());
            inventory.setItem(slot++, card.getValue());
        }
        player.openInventory(inventory);
        // The callback is stored under this menu's own token, so closing any earlier card menu
        // removes only that menu's callback.
        pending.put(holder.token(), chosen);
    }

    private Map<UUID, ItemStack> cards(Player player) {
        // LinkedHashMap keeps inventory order, so menu slots follow where the cards sit in the
        // player's inventory.
        Map<UUID, ItemStack> cards = new LinkedHashMap<>();
        for (ItemStack item : player.getInventory().getContents()) {
            if (!items.isCard(item)) continue;
            // Cards whose account is missing or inactive are skipped.
            accounts.findById(UUID.fromString(items.accountId(item))).filter(Account::active).ifPresent(account -> {
                ItemStack shown = item.clone();
                // The display copy has amount 1, so a stack of cards shows as one card;
                // putIfAbsent keeps only the first card found for each account.
                shown.setAmount(1);
                cards.putIfAbsent(account.id(), shown);
            });
        }
        return cards;
    }
}
