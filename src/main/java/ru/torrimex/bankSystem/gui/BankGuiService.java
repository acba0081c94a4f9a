/*
 * Builds the bank's chest menus for one account: a 27-slot main menu with three buttons, and
 * 54-slot menus for deposit, withdraw and a three-step transfer (pick a player, pick one of their
 * accounts, pick items). Each menu is created with a BankMenuHolder that records its menu type,
 * account ids and page. For the withdraw and transfer-item menus, the holder also keeps the
 * vault's currency items by slot. Slots 0–44 are the working area, and slots 45–53 form a filler
 * row that holds the back, confirm and page buttons. beginTransfer stores a per-player action that
 * the next openMain call runs once, in place of the main menu.
 */
package ru.torrimex.bankSystem.gui;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;

import ru.torrimex.bankSystem.model.Account;
import ru.torrimex.bankSystem.model.BankDefinition;
import ru.torrimex.bankSystem.model.CommissionQuote;
import ru.torrimex.bankSystem.repository.AccountRepository;
import ru.torrimex.bankSystem.service.BankRegistry;
import ru.torrimex.bankSystem.service.CommissionService;
import ru.torrimex.bankSystem.service.CurrencyMatcher;
import ru.torrimex.bankSystem.service.MessageService;
import ru.torrimex.bankSystem.service.VaultService;
import ru.torrimex.bankSystem.util.InventoryUtil;

public final class BankGuiService {
    /**
     * The three main-menu buttons sit in the middle row of the 27-slot menu, spaced two columns
     * apart.
     */
    public static final int MAIN_DEPOSIT_SLOT = 11;
    public static final int MAIN_TRANSFER_SLOT = 13;
    public static final int MAIN_WITHDRAW_SLOT = 15;
    /**
     * All control slots lie in the bottom row (45–53) of a 54-slot menu, which fillBottom covers
     * with filler before these buttons are placed over it.
     */
    public static final int BACK_SLOT = 45;
    public static final int CONFIRM_SLOT = 49;
    public static final int PREV_SLOT = 46;
    public static final int NEXT_SLOT = 53;

    /**
     * PAGE_SIZE, BUFFER_SLOTS and STORAGE_END are all 45, so one page of heads, the deposit buffer
     * and the copied vault items each fill exactly the top five rows above the control row.
     */
    public static final int PAGE_SIZE = 45;
    public static final int BUFFER_SLOTS = 45;
    public static final int STORAGE_START = 0;
    public static final int STORAGE_END = 45;

    private final MessageService messages;
    private final AccountRepository accounts;
    private final BankRegistry banks;
    private final CurrencyMatcher currencies;
    private final VaultService vaults;
    private final CommissionService commissions;
    /**
     * Keyed by player UUID; an entry stays until openMain removes and runs it, and a second
     * beginTransfer for the same player replaces the first.
     */
    private final Map<UUID, Runnable> returnActions = new HashMap<>();

    public BankGuiService(
        MessageService messages,
        AccountRepository accounts,
        BankRegistry banks,
        CurrencyMatcher currencies,
        VaultService vaults,
        CommissionService commissions
    ) {
        this.messages = messages;
        this.accounts = accounts;
        this.banks = banks;
        this.currencies = currencies;
        this.vaults = vaults;
        this.commissions = commissions;
    }

    public void openMain(Player player, Account account) {
        // A pending return action (set by beginTransfer) replaces the main menu once
        Runnable returnAction = returnActions.remove(player.getUniqueId());
        if (returnAction != null) {
            returnAction.run();
            return;
        }
        // The main menu has no target and no page, so those holder fields stay null and 0.
        BankMenuHolder holder = new BankMenuHolder(MenuType.MAIN, account.id(), null, null, 0);
        Inventory inventory = create(holder, 27, messages.text("gui.main-title"));
        // Filler goes into every slot first, so the three buttons overwrite it and no slot is left
        // empty.
        fill(inventory);
        inventory.setItem(MAIN_DEPOSIT_SLOT, button(Material.LIME_STAINED_GLASS_PANE, "gui.deposit-button"));
        inventory.setItem(MAIN_TRANSFER_SLOT, button(Material.YELLOW_STAINED_GLASS_PANE, "gui.transfer-button"));
        inventory.setItem(MAIN_WITHDRAW_SLOT, button(Material.RED_STAINED_GLASS_PANE, "gui.withdraw-button"));
        player.openInventory(inventory);
    }

    public void beginTransfer(Player player, Account account, Runnable returnAction) {
        // Stored before the player list opens, so the player's next openMain runs this action once
        // instead of showing the main menu.
        returnActions.put(player.getUniqueId(), returnAction);
        openTransferPlayers(player, account, 0);
    }

    public void openDeposit(Player player, Account account) {
        BankMenuHolder holder = new BankMenuHolder(MenuType.DEPOSIT, account.id(), null, null, 0);
        Inventory inventory = create(holder, 54, messages.text("gui.deposit-title"));
        // The top 45 slots stay empty so the player can drop items there; collectBuffer later
        // reads them back.
        fillBottom(inventory);
        inventory.setItem(BACK_SLOT, button(Material.RED_STAINED_GLASS_PANE, "gui.back-button"));
        inventory.setItem(CONFIRM_SLOT, button(Material.LIME_STAINED_GLASS_PANE, "gui.deposit-button"));
        player.openInventory(inventory);
    }

    public void openWithdraw(Player player, Account account) {
        BankMenuHolder holder = new BankMenuHolder(MenuType.WITHDRAW, account.id(), null, null, 0);
        Inventory inventory = create(holder, 54, messages.text("gui.withdraw-title"));
        // Vault items are written to slots 0–44 before fillBottom covers 45–53, so the two never
        // overlap.
        populateSourceItems(inventory, account);
        fillBottom(inventory);
        inventory.setItem(BACK_SLOT, button(Material.RED_STAINED_GLASS_PANE, "gui.back-button"));
        inventory.setItem(CONFIRM_SLOT, button(Material.LIME_STAINED_GLASS_PANE, "gui.withdraw-button"));
        player.openInventory(inventory);
    }

    public void openTransferPlayers(Player player, Account account, int page) {
        BankMenuHolder holder = new BankMenuHolder(MenuType.TRANSFER_PLAYERS, account.id(), null, null, page);
        Inventory inventory = create(holder, 54, messages.text("gui.transfer-players-title"));
        fillBottom(inventory);
        inventory.setItem(BACK_SLOT, button(Material.RED_STAINED_GLASS_PANE, "gui.back-button"));
        List<UUID> owners = accounts.transferOwners(account);
        // Page controls need the total count. For example, with 100 owners, page 1 gets both
        // buttons, because 90 < 100, while page 2 gets only the previous-page button.
        putPageControls(inventory, page, owners.size());
        // Page p shows owners p*45 to p*45+44. With 100 owners, page 2 starts at index 90 and
        // fills only slots 0–9.
        int start = page * PAGE_SIZE;
        for (int slot = 0; slot < PAGE_SIZE && start + slot < owners.size(); slot++) {
            UUID owner = owners.get(start + slot);
            OfflinePlayer offline = Bukkit.getOfflinePlayer(owner);
            ItemStack item = new ItemStack(Material.PLAYER_HEAD);
            SkullMeta meta = (SkullMeta) item.getItemMeta();
            meta.setOwningPlayer(offline);
            meta.setDisplayName(messages.text("gui.player-item", Map.of("player",
                offline.getName() == null ? owner.toString() : offline.getName())));
            item.setItemMeta(meta);
            inventory.setItem(slot, item);
        }
        player.openInventory(inventory);
    }

    public void openTransferAccounts(Player player, Account source, UUID targetOwner) {
        BankMenuHolder holder = new BankMenuHolder(MenuType.TRANSFER_ACCOUNTS, source.id(), targetOwner, null, 0);
        Inventory inventory = create(holder, 54, messages.text("gui.transfer-accounts-title"));
        fillBottom(inventory);
        inventory.setItem(BACK_SLOT, button(Material.RED_STAINED_GLASS_PANE, "gui.back-button"));
        List<Account> targetAccounts = accounts.transferTargetAccounts(targetOwner, source);
        // There is no paging here: only the first 45 target accounts are shown, each at the slot
        // equal to its list index.
        for (int i = 0; i < Math.min(PAGE_SIZE, targetAccounts.size()); i++) {
            Account account = targetAccounts.get(i);
            inventory.setItem(i, accountItem(account));
        }
        player.openInventory(inventory);
    }

    public void openTransferItems(Player player, Account source, Account target) {
        // This holder records the target owner and the target account id, which the items step
        // needs in order to quote the commission.
        BankMenuHolder holder = new BankMenuHolder(MenuType.TRANSFER_ITEMS, source.id(), target.ownerUuid(), target.id(), 0);
        Inventory inventory = create(holder, 54, messages.text("gui.transfer-items-title"));
        populateSourceItems(inventory, source);
        fillBottom(inventory);
        inventory.setItem(BACK_SLOT, button(Material.RED_STAINED_GLASS_PANE, "gui.back-button"));
        // Starts with an empty selection, so the confirm button first shows the quote for no
        // items.
        updateTransferConfirmation(inventory, source, target, List.of());
        player.openInventory(inventory);
    }

    /**
     * Builds a new confirm button whose lore shows the commission quote for the given selection,
     * and puts it in CONFIRM_SLOT in place of the old one; it can be called again after each
     * selection change to redraw the quote.
     */
    public void updateTransferConfirmation(Inventory inventory, Account source, Account target, List<ItemStack> selected) {
        CommissionQuote quote = commissions.quote(source, target, selected);
        ItemStack button = button(Material.LIME_STAINED_GLASS_PANE, "gui.confirm-button");
        ItemMeta meta = button.getItemMeta();
        meta.setLore(messages.list("gui.transfer-summary-lore", Map.of(
            "percent", Integer.toString(quote.percent()),
            "fee", Long.toString(quote.feeUnits()),
            "resource", quote.mainResourceId(),
            "recipient", Long.toString(quote.recipientUnits())
        )));
        button.setItemMeta(meta);
        inventory.setItem(CONFIRM_SLOT, button);
    }

    /**
     * Returns clones of the non-empty items in slots 0–44 in slot order and leaves the inventory
     * unchanged; if nothing was placed, the list is empty.
     */
    public List<ItemStack> collectBuffer(Inventory inventory) {
        List<ItemStack> items = new ArrayList<>();
        for (int i = 0; i < BUFFER_SLOTS; i++) {
            ItemStack item = inventory.getItem(i);
            if (!InventoryUtil.empty(item)) {
                items.add(item.clone());
            }
        }
        return items;
    }

    public boolean currency(ItemStack item) {
        return currencies.isCurrency(item);
    }

    /**
     * Works on a clone, so the source stack is unchanged; the copy gets a glint and the two marker
     * lines are added after any lore it already has.
     */
    public ItemStack selectedVisual(ItemStack source) {
        ItemStack selected = source.clone();
        ItemMeta meta = selected.getItemMeta();
        meta.setEnchantmentGlintOverride(true);
        appendLore(meta, "gui.selected-marker", "gui.deselect-hint");
        selected.setItemMeta(meta);
        return selected;
    }

    /**
     * Same as selectedVisual but with no glint and only the select hint added, so selected and
     * selectable stacks look different.
     */
    public ItemStack selectableVisual(ItemStack source) {
        ItemStack selectable = source.clone();
        ItemMeta meta = selectable.getItemMeta();
        appendLore(meta, "gui.select-hint");
        selectable.setItemMeta(meta);
        return selectable;
    }

    // Copies the account's currency items from its vault into the upper slots of the menu
    private void populateSourceItems(Inventory inventory, Account account) {
        Optional<VaultService.VaultAccess> access = vaults.open(account);
        // Without vault access, the menu keeps an empty work area and the holder has no source
        // items.
        if (access.isEmpty()) {
            return;
        }
        // The try-with-resources block closes the vault access when the loop ends and also on the
        // early return below.
        try (VaultService.VaultAccess vault = access.get()) {
            int slot = 0;
            // The holder is the one that create linked to this inventory, so the cast holds for
            // menus built by this class.
            BankMenuHolder holder = (BankMenuHolder) inventory.getHolder();
            for (ItemStack item : vault.inventory().getStorageContents()) {
                // At most 45 currency items are shown; any further ones in the vault are left out
                // of the menu.
                if (slot >= STORAGE_END) {
                    return;
                }
                // Non-currency items are skipped and the slot counter advances only on a match.
                // This packs the matches to the front: currency at vault slots 3 and 10 lands in
                // menu slots 0 and 1.
                if (!InventoryUtil.empty(item) && currencies.isCurrency(item)) {
                    // The holder keeps a copy of the plain vault item, while the menu shows the
                    // copy that carries the select hint.
                    holder.registerSourceItem(slot, item);
                    inventory.setItem(slot++, selectableVisual(item));
                }
            }
        }
    }

    private void appendLore(ItemMeta meta, String... messagePaths) {
        // A new mutable list is built from the current lore, or an empty one if the item has none,
        // so the hint lines can be added to it.
        List<String> lore = meta.hasLore() && meta.getLore() != null
            ? new ArrayList<>(meta.getLore())
            : new ArrayList<>();
        for (String messagePath : messagePaths) {
            lore.add(messages.text(messagePath));
        }
        meta.setLore(lore);
    }

    private Inventory create(BankMenuHolder holder, int size, String title) {
        Inventory inventory = Bukkit.createInventory(holder, size, title);
        // Links the holder back to its inventory so that getInventory returns this menu.
        holder.inventory(inventory);
        return inventory;
    }

    private ItemStack accountItem(Account account) {
        ItemStack item = new ItemStack(Material.CHEST);
        ItemMeta meta = item.getItemMeta();
        // For a bank id that is not registered, a placeholder definition is built from the
        // account's bank id so the item still gets a name.
        BankDefinition bank = banks.find(account.bankId())
            .orElse(new BankDefinition(account.bankId(), account.bankId(), ""));
        meta.setDisplayName(messages.text("gui.account-item", Map.of(
            "bank", messages.color(bank.displayName()),
            "card", account.cardNumber()
        )));
        item.setItemMeta(meta);
        return item;
    }

    private ItemStack button(Material material, String namePath) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName(messages.text(namePath));
        // Buttons glint while decoration panes do not, which sets clickable slots apart from
        // filler.
        meta.setEnchantmentGlintOverride(true);
        item.setItemMeta(meta);
        return item;
    }

    private void fill(Inventory inventory) {
        ItemStack filler = decoration(Material.GRAY_STAINED_GLASS_PANE, "gui.filler");
        for (int i = 0; i < inventory.getSize(); i++) {
            inventory.setItem(i, filler);
        }
    }

    private void fillBottom(Inventory inventory) {
        ItemStack filler = decoration(Material.GRAY_STAINED_GLASS_PANE, "gui.filler");
        for (int i = STORAGE_END; i < inventory.getSize(); i++) {
            inventory.setItem(i, filler);
        }
    }

    private ItemStack decoration(Material material, String namePath) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName(messages.text(namePath));
        item.setItemMeta(meta);
        return item;
    }


    private void putPageControls(Inventory inventory, int page, int totalItems) {
        // The previous-page button appears only after page 0.
        if (page > 0) {
            inventory.setItem(PREV_SLOT, button(Material.YELLOW_STAINED_GLASS_PANE, "gui.prev-page"));
        }
        // The next-page button appears only if items remain past this page. With exactly 45
        // owners, page 0 checks 45 < 45, which is false, so no next button is added.
        if ((page + 1) * PAGE_SIZE < totalItems) {
            inventory.setItem(NEXT_SLOT, button(Material.YELLOW_STAINED_GLASS_PANE, "gui.next-page"));
        }
    }
}
