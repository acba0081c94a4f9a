/*
 * Drives the 54-slot chest menus of merchant machines for buyers and owners, with slots 0-44 for
 * content and the bottom row for controls. Each menu carries a MerchantMenuHolder that records its
 * view and what each slot maps to: an offer, product, currency or cash stack. onClick looks the
 * merchant up again and dispatches by view. Owners set prices through a chat prompt, pick a
 * currency from their own inventory, link a card account through CardSelectionService, and link
 * blocks by right-clicking after a prompt, tracked in pendingLinks. Only the stock-deposit view
 * accepts placed items, and what is left in it is given back on close.
 */
package ru.torrimex.bankSystem.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

import ru.torrimex.bankSystem.gui.MerchantMenuHolder;
import ru.torrimex.bankSystem.gui.MerchantMenuHolder.View;
import ru.torrimex.bankSystem.model.Account;
import ru.torrimex.bankSystem.model.MachineType;
import ru.torrimex.bankSystem.model.MerchantDefinition;
import ru.torrimex.bankSystem.model.MerchantOffer;
import ru.torrimex.bankSystem.model.OperationResult;
import ru.torrimex.bankSystem.repository.AccountRepository;
import ru.torrimex.bankSystem.storage.StorageService;
import ru.torrimex.bankSystem.util.InventoryUtil;

public final class MerchantGuiService implements Listener {
    /**
     * Content occupies raw slots below CONTENT_END; the fixed button slots below all sit in the
     * bottom row, 45 to 53.
     */
    public static final int CONTENT_END = 45;
    public static final int BACK_SLOT = 45;
    public static final int CURRENCY_SLOT = 46;
    public static final int ACCOUNT_SLOT = 47;
    public static final int PRODUCT_LINK_SLOT = 48;
    public static final int ACTION_SLOT = 49;
    public static final int CASH_LINK_SLOT = 50;
    /**
     * The customer multiplier doubles on each click of the action button, then wraps: 1, 2, 4, 8,
     * 16, 32, 64, 1.
     */
    private static final int MAX_MULTIPLIER = 64;

    private final MerchantService merchants;
    private final MerchantTransactionService transactions;
    private final CardSelectionService cards;
    private final ChatInputService chat;
    private final CurrencyMatcher currencies;
    private final AccountRepository accounts;
    private final MessageService messages;
    private final SoundService sounds;
    /**
     * Owners waiting to right-click a block for a product or cash link, one entry per player,
     * removed when used or on quit.
     */
    private final Map<UUID, PendingLink> pendingLinks = new HashMap<>();

    public MerchantGuiService(MerchantService merchants, MerchantTransactionService transactions,
                              CardSelectionService cards, ChatInputService chat, CurrencyMatcher currencies,
                              AccountRepository accounts, MessageService messages, SoundService sounds) {
        this.merchants = merchants;
        this.transactions = transactions;
        this.cards = cards;
        this.chat = chat;
        this.currencies = currencies;
        this.accounts = accounts;
        this.messages = messages;
        this.sounds = sounds;
    }

    public void openCustomer(Player player, MerchantDefinition merchant) {
        openCustomer(player, merchant, 1);
    }

    private void openCustomer(Player player, MerchantDefinition merchant, int multiplier) {
        MerchantMenuHolder holder = new MerchantMenuHolder(merchant.id(), View.CUSTOMER);
        Inventory inventory = create(holder, "gui.merchant-customer-title");
        int slot = 0;
        for (MerchantOffer offer : merchant.offers()) {
            // Offers beyond the 45 content slots are not shown.
            if (slot >= CONTENT_END) break;
            holder.offer(slot, offer.id());
            inventory.setItem(slot++, offerItem(merchant, offer, multiplier, "gui.merchant-offer-lore"));
        }
        fillBottom(inventory);
        ItemStack button = button(Material.YELLOW_STAINED_GLASS_PANE, "gui.merchant-multiplier-button",
                Map.of("multiplier", Integer.toString(multiplier)));
        // The multiplier lives only in the action button's stack size, which clickCustomer reads
        // back to know the current amount.
        button.setAmount(multiplier);
        inventory.setItem(ACTION_SLOT, button);
        player.openInventory(inventory);
    }

    public void openManagement(Player player, MerchantDefinition merchant) {
        MerchantMenuHolder holder = new MerchantMenuHolder(merchant.id(), View.MANAGE);
        Inventory inventory = create(holder, "gui.merchant-manage-title");
        List<MerchantOffer> offers = merchant.offers();
        int slot = 0;
        for (MerchantOffer offer : offers) {
            if (slot >= CONTENT_END) break;
            holder.offer(slot, offer.id());
            inventory.setItem(slot++, offerItem(merchant, offer, 1, "gui.merchant-manage-offer-lore"));
        }
        List<ItemStack> products = new ArrayList<>();
        // Try-with-resources closes the product storage access after reading; if the merchant has
        // no product storage, the resource is null and there is nothing to close.
        try (StorageService.StorageAccess product = merchants.openProduct(merchant).orElse(null)) {
            if (product != null) {
                for (ItemStack item : product.port().contents()) {
                    // A storage item is listed only if no offer already sells a similar item and
                    // no similar item is already listed, so each distinct unsold product appears
                    // once.
                    if (InventoryUtil.empty(item) || offers.stream().anyMatch(offer -> offer.item().isSimilar(item))
                            || products.stream().anyMatch(known -> known.isSimilar(item))) continue;
                    products.add(item.clone());
                }
            }
        }
        // Products take the slots after the offers and are dropped once the content slots run out.
        for (ItemStack product : products) {
            if (slot >= CONTENT_END) break;
            holder.product(slot, product);
            inventory.setItem(slot++, withLore(product, messages.list("gui.merchant-product-lore", Map.of())));
        }
        fillBottom(inventory);
        inventory.setItem(CURRENCY_SLOT, button(Material.YELLOW_STAINED_GLASS_PANE, "gui.merchant-currency-button",
                Map.of("currency", currencyName(merchant.currencyId()))));
        // Cash registers get account, product-link, cash-withdraw and cash-link controls; other
        // machine types get the stock deposit button at the action slot.
        if (merchant.type() == MachineType.CASH_REGISTER) {
            // Shows - when no account is linked or the linked account no longer exists.
            String card = merchant.linkedAccountId() == null ? "-"
                    : accounts.findById(merchant.linkedAccountId()).map(Account::cardNumber).orElse("-");
            inventory.setItem(ACCOUNT_SLOT, button(Material.CYAN_STAINED_GLASS_PANE, "gui.merchant-account-button",
                    Map.of("card", card)));
            inventory.setItem(PRODUCT_LINK_SLOT, button(Material.CHEST, "gui.merchant-product-link-button", Map.of()));
            inventory.setItem(ACTION_SLOT, button(Material.LIME_STAINED_GLASS_PANE, "gui.merchant-cash-button", Map.of()));
            inventory.setItem(CASH_LINK_SLOT, button(Material.BARREL, "gui.merchant-cash-link-button",
                    Map.of("count", Integer.toString(merchant.cashExtensions().size()))));
        } else {
            inventory.setItem(ACTION_SLOT, button(Material.LIME_STAINED_GLASS_PANE, "gui.merchant-stock-button", Map.of()));
        }
        player.openInventory(inventory);
    }

    private void openCurrency(Player player, MerchantDefinition merchant) {
        MerchantMenuHolder holder = new MerchantMenuHolder(merchant.id(), View.CURRENCY);
        Inventory inventory = create(holder, "gui.merchant-currency-title");
        Set<String> shown = new HashSet<>();
        int slot = 0;
        for (ItemStack item : player.getInventory().getStorageContents()) {
            if (slot >= CONTENT_END) break;
            // Only currencies the owner carries are offered, one slot per currency id through the
            // shown set; the merchant's current currency is drawn with a glint.
            if (InventoryUtil.empty(item) || !currencies.isCurrency(item) || !shown.add(currencies.id(item))) continue;
            ItemStack display = item.clone();
            display.setAmount(1);
            holder.currency(slot, currencies.id(item));
            inventory.setItem(slot++, visual(display, currencies.id(item).equals(merchant.currencyId()), "gui.select-hint"));
        }
        fillBottom(inventory);
        inventory.setItem(BACK_SLOT, button(Material.BARRIER, "gui.back-button", Map.of()));
        player.openInventory(inventory);
    }

    private void openCash(Player player, MerchantDefinition merchant) {
        MerchantMenuHolder holder = new MerchantMenuHolder(merchant.id(), View.CASH_WITHDRAW);
        Inventory inventory = create(holder, "gui.merchant-cash-title");
        int slot = 0;
        // Each cash stack the merchant can pay out gets a slot, and the holder keeps the source
        // stack so selection can be toggled.
        for (ItemStack item : merchants.availableCash(merchant)) {
            if (slot >= CONTENT_END) break;
            holder.cashSource(slot, item);
            inventory.setItem(slot++, visual(item, false, "gui.select-hint"));
        }
        fillBottom(inventory);
        inventory.setItem(BACK_SLOT, button(Material.BARRIER, "gui.back-button", Map.of()));
        inventory.setItem(ACTION_SLOT, button(Material.LIME_STAINED_GLASS_PANE, "gui.withdraw-button", Map.of()));
        player.openInventory(inventory);
    }

    /**
     * Opens an empty content area that the owner fills from their own inventory before pressing
     * deposit.
     */
    private void openStock(Player player, MerchantDefinition merchant) {
        MerchantMenuHolder holder = new MerchantMenuHolder(merchant.id(), View.VENDING_STOCK_DEPOSIT);
        Inventory inventory = create(holder, "gui.merchant-stock-title");
        fillBottom(inventory);
        inventory.setItem(BACK_SLOT, button(Material.BARRIER, "gui.back-button", Map.of()));
        inventory.setItem(ACTION_SLOT, button(Material.LIME_STAINED_GLASS_PANE, "gui.deposit-button", Map.of()));
        player.openInventory(inventory);
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onClick(InventoryClickEvent event) {
        if (!(event.getInventory().getHolder() instanceof MerchantMenuHolder holder)
                || !(event.getWhoClicked() instanceof Player player)) return;
        int raw = event.getRawSlot();
        // In the deposit view, clicks in the content slots and in the player's own inventory (raw
        // slots at or past the menu size) stay uncancelled so items can move in and out; only the
        // control row is handled.
        if (holder.view() == View.VENDING_STOCK_DEPOSIT && (raw < CONTENT_END || raw >= event.getInventory().getSize())) {
            return;
        }
        event.setCancelled(true);
        // The merchant is looked up on every click, so a merchant removed while the menu was open
        // closes it instead of acting on old data.
        MerchantDefinition merchant = merchants.repository().find(holder.merchantId()).orElse(null);
        if (merchant == null) {
            player.closeInventory();
            return;
        }
        switch (holder.view()) {
            case CUSTOMER -> clickCustomer(player, merchant, holder, raw, event.isRightClick());
            case MANAGE -> clickManage(player, merchant, holder, raw, event.isRightClick());
            case CURRENCY -> clickCurrency(player, merchant, holder, raw);
            case CASH_WITHDRAW -> clickCash(player, merchant, holder, raw);
            case VENDING_STOCK_DEPOSIT -> clickStock(player, merchant, holder, raw);
        }
    }

    @EventHandler
    public void onClose(InventoryCloseEvent event) {
        // Only an unfinished deposit view returns items, and the completed flag keeps the return
        // from happening twice.
        if (!(event.getInventory().getHolder() instanceof MerchantMenuHolder holder)
                || holder.view() != View.VENDING_STOCK_DEPOSIT || holder.completed()
                || !(event.getPlayer() instanceof Player player)) return;
        holder.completed(true);
        // The items still in the content slots go to InventoryUtil.giveOrDrop for the player; a
        // successful deposit has already emptied those slots.
        InventoryUtil.giveOrDrop(player, buffer(event.getInventory()));
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onInteract(PlayerInteractEvent event) {
        // LOWEST priority lets this handler claim and cancel the block click before later handlers
        // act on it.
        if (event.getHand() != EquipmentSlot.HAND || event.getAction() != Action.RIGHT_CLICK_BLOCK
                || event.getClickedBlock() == null) return;
        // The pending link is removed at once, so the first block right-click uses it up, whatever
        // the result.
        PendingLink pending = pendingLinks.remove(event.getPlayer().getUniqueId());
        if (pending == null) return;
        event.setCancelled(true);
        MerchantDefinition merchant = merchants.repository().find(pending.merchantId()).orElse(null);
        if (merchant == null) return;
        MerchantService.LinkResult result = pending.product()
                ? merchants.linkProduct(merchant, event.getClickedBlock())
                : merchants.toggleCashExtension(merchant, event.getClickedBlock());
        // LINKED and UNLINKED count as success; any other result is an error. The message key
        // comes from the enum name, so UNLINKED gives success.merchant-link-unlinked, and a result
        // X_Y would give errors.merchant-link-x-y.
        boolean linked = result == MerchantService.LinkResult.LINKED || result == MerchantService.LinkResult.UNLINKED;
        messages.send(event.getPlayer(), (linked ? "success." : "errors.") + "merchant-link-"
                + result.name().toLowerCase(Locale.ROOT).replace('_', '-'));
        if (linked) sounds.play(event.getPlayer(), "operation-success");
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        pendingLinks.remove(event.getPlayer().getUniqueId());
    }

    private void clickCustomer(Player player, MerchantDefinition merchant, MerchantMenuHolder holder, int raw,
                               boolean card) {
        // Reads the multiplier back from the action button's stack size set in openCustomer.
        int multiplier = holder.getInventory().getItem(ACTION_SLOT).getAmount();
        if (raw == ACTION_SLOT) {
            sounds.play(player, "item-select");
            // Past 64 the multiplier resets to 1; reopening rebuilds every offer's lore with the
            // new amounts.
            openCustomer(player, merchant, multiplier >= MAX_MULTIPLIER ? 1 : multiplier * 2);
            return;
        }
        MerchantOffer offer = offer(merchant, holder.offer(raw));
        if (offer == null) return;
        // A left click pays cash and reopens the menu to refresh stock and amounts; a right click
        // closes it and pays by card after card selection and the PIN step.
        if (!card) {
            tell(player, transactions.purchaseCash(merchant, offer, multiplier, player));
            openCustomer(player, merchant, multiplier);
            return;
        }
        player.closeInventory();
        // The purchase runs later in the callback, using the merchant and offer as they were at
        // click time.
        cards.open(player, account -> tell(player, transactions.purchaseCard(merchant, offer, multiplier, player, account)));
    }

    private void clickManage(Player player, MerchantDefinition merchant, MerchantMenuHolder holder, int raw,
                             boolean remove) {
        MerchantOffer offer = offer(merchant, holder.offer(raw));
        // Offer slots are checked first: a right click removes the offer, and a left click on an
        // offer or unsold product asks for a price; only then are the control buttons tested.
        if (offer != null && remove) {
            merchants.removeOffer(merchant, offer.id());
            messages.send(player, "success.merchant-offer-removed");
            sounds.play(player, "operation-success");
            openManagement(player, merchant);
        } else if (offer != null || holder.product(raw) != null) {
            askPrice(player, merchant, offer != null ? offer.item() : holder.product(raw));
        } else if (raw == CURRENCY_SLOT) {
            openCurrency(player, merchant);
        } else if (raw == ACTION_SLOT) {
            if (merchant.type() == MachineType.CASH_REGISTER) openCash(player, merchant);
            else openStock(player, merchant);
        } else if (merchant.type() == MachineType.CASH_REGISTER && raw == ACCOUNT_SLOT) {
            player.closeInventory();
            // The merchant is fetched again inside the callback, since it may be gone by the time
            // the card is chosen.
            cards.open(player, account -> {
                MerchantDefinition current = merchants.repository().find(merchant.id()).orElse(null);
                if (current == null) return;
                merchants.linkedAccount(current, account.id());
                messages.send(player, "success.merchant-account-linked", Map.of("card", account.cardNumber()));
                sounds.play(player, "operation-success");
            });
        } else if (merchant.type() == MachineType.CASH_REGISTER && (raw == PRODUCT_LINK_SLOT || raw == CASH_LINK_SLOT)) {
            player.closeInventory();
            // true means the next block right-click links product storage, false means it toggles
            // a cash extension.
            pendingLinks.put(player.getUniqueId(), new PendingLink(merchant.id(), raw == PRODUCT_LINK_SLOT));
            messages.send(player, raw == PRODUCT_LINK_SLOT ? "merchant.product-link-prompt" : "merchant.cash-link-prompt");
        }
    }

    private void askPrice(Player player, MerchantDefinition merchant, ItemStack product) {
        // The menu is closed so the player can type; both valid and invalid replies reopen the
        // management menu afterwards.
        player.closeInventory();
        chat.ask(player, "merchant.price-prompt", line -> {
            // The reply may come much later, so the merchant is read again and the handler stops
            // if it was removed.
            MerchantDefinition current = merchants.repository().find(merchant.id()).orElse(null);
            if (current == null) return;
            long price;
            try {
                price = Long.parseLong(line.trim());
            } catch (NumberFormatException exception) {
                // Non-numeric text and values too large for a long map to 0, so they join zero and
                // negatives in the invalid branch: abc, 0 and -5 fail, and 12 saves a price of 12.
                price = 0L;
            }
            if (price < 1L) {
                messages.send(player, "errors.invalid-price");
            } else {
                merchants.upsertOffer(current, product, price);
                messages.send(player, "success.merchant-offer-saved", Map.of("price", Long.toString(price),
                        "currency", currencyName(current.currencyId())));
                sounds.play(player, "operation-success");
            }
            openManagement(player, current);
        });
    }

    private void clickCurrency(Player player, MerchantDefinition merchant, MerchantMenuHolder holder, int raw) {
        String id = holder.currency(raw);
        // Back is tested before the currency mapping, so slot 45 always returns to management.
        if (raw == BACK_SLOT) {
            openManagement(player, merchant);
        } else if (id != null) {
            merchants.currency(merchant, id);
            messages.send(player, "success.merchant-currency-set", Map.of("currency", currencyName(id)));
            sounds.play(player, "operation-success");
            openManagement(player, merchant);
        }
    }

    private void clickCash(Player player, MerchantDefinition merchant, MerchantMenuHolder holder, int raw) {
        if (raw == BACK_SLOT) {
            openManagement(player, merchant);
        } else if (raw == ACTION_SLOT) {
            // Withdraws the stacks toggled so far; on success the menu is rebuilt from the
            // remaining cash, which also clears the selection, while a failure leaves the
            // selection in place.
            OperationResult result = merchants.withdrawCash(merchant, player, holder.selectedCash());
            tell(player, result);
            if (result.success()) openCash(player, merchant);
        } else if (holder.cashSource(raw) != null) {
            // Only the toggled slot is redrawn, switching glint and hint text.
            holder.toggleCash(raw);
            holder.getInventory().setItem(raw, visual(holder.cashSource(raw), holder.cashSelected(raw),
                    holder.cashSelected(raw) ? "gui.deselect-hint" : "gui.select-hint"));
            sounds.play(player, "item-select");
        }
    }

    private void clickStock(Player player, MerchantDefinition merchant, MerchantMenuHolder holder, int raw) {
        if (raw == BACK_SLOT) {
            openManagement(player, merchant);
        } else if (raw == ACTION_SLOT) {
            // The deposit receives clones of the content slots; on success the real slots are
            // emptied, so closing the menu does not return the deposited items too.
            OperationResult result = merchants.depositVendingStock(merchant, player, buffer(holder.getInventory()));
            if (result.success()) {
                for (int i = 0; i < CONTENT_END; i++) holder.getInventory().setItem(i, null);
            }
            tell(player, result);
        }
    }

    private void tell(Player player, OperationResult result) {
        messages.send(player, result.messageKey(), result.placeholders());
        if (result.success()) sounds.play(player, "operation-success");
    }

    private MerchantOffer offer(MerchantDefinition merchant, UUID id) {
        // Returns null for slots without an offer, and for an offer removed since the menu was
        // built.
        return id == null ? null : merchant.offers().stream().filter(offer -> offer.id().equals(id)).findFirst().orElse(null);
    }

    private ItemStack offerItem(MerchantDefinition merchant, MerchantOffer offer, int multiplier, String lorePath) {
        // Amounts and price scale with the multiplier: a bundle of 16 priced 5 shown at x4 reads
        // 64 for 20. The bundle size is widened to long before multiplying, and stock is shown
        // unscaled.
        return withLore(offer.item(), messages.list(lorePath, Map.of(
                "amount", Long.toString((long) offer.bundleAmount() * multiplier),
                "price", Long.toString(offer.price() * multiplier),
                "currency", currencyName(merchant.currencyId()),
                "stock", Long.toString(transactions.stock(merchant, offer)))));
    }

    private String currencyName(String id) {
        // Merchants without a currency show -.
        return id == null ? "-" : currencies.displayName(id);
    }

    private List<ItemStack> buffer(Inventory inventory) {
        List<ItemStack> items = new ArrayList<>();
        for (int i = 0; i < CONTENT_END; i++) {
            ItemStack item = inventory.getItem(i);
            // Items are cloned, so later clearing of the menu slots does not change the list.
            if (!InventoryUtil.empty(item)) items.add(item.clone());
        }
        return items;
    }

    private ItemStack visual(ItemStack source, boolean selected, String hintPath) {
        ItemStack item = withLore(source, List.of(messages.text(hintPath)));
        ItemMeta meta = item.getItemMeta();
        // The glint override marks a selection without adding a real enchantment.
        meta.setEnchantmentGlintOverride(selected);
        item.setItemMeta(meta);
        return item;
    }

    private ItemStack withLore(ItemStack source, List<String> lines) {
        ItemStack item = source.clone();
        ItemMeta meta = item.getItemMeta();
        // Lines are appended to any existing lore on a clone, leaving the source item unchanged.
        List<String> lore = meta.hasLore() && meta.getLore() != null ? new ArrayList<>(meta.getLore()) : new ArrayList<>();
        lore.addAll(lines);
        meta.setLore(lore);
        item.setItemMeta(meta);
        return item;
    }

    private Inventory create(MerchantMenuHolder holder, String titlePath) {
        Inventory inventory = Bukkit.createInventory(holder, 54, messages.text(titlePath));
        // The holder keeps the inventory so click handlers can read and rewrite slots, such as the
        // multiplier button and cash toggles.
        holder.inventory(inventory);
        return inventory;
    }

    private ItemStack button(Material material, String namePath, Map<String, String> placeholders) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName(messages.text(namePath, placeholders));
        item.setItemMeta(meta);
        return item;
    }

    private void fillBottom(Inventory inventory) {
        ItemStack filler = button(Material.GRAY_STAINED_GLASS_PANE, "gui.filler", Map.of());
        // Fills the whole bottom row with filler; callers set their buttons afterwards, so
        // fillBottom must run before them or it would cover them.
        for (int i = CONTENT_END; i < inventory.getSize(); i++) inventory.setItem(i, filler);
    }

    /**
     * Which merchant a pending block link is for, and whether it targets product storage (true) or
     * cash extensions (false).
     */
    private record PendingLink(UUID merchantId, boolean product) {
    }
}
