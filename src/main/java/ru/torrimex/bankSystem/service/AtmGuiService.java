/*
 * Builds the ATM chest menus: a 27-slot main menu with action buttons, and 54-slot deposit, refill
 * and withdraw screens. On those screens slots 0-44 hold cash and the bottom row holds filler plus
 * back and confirm buttons. Each menu gets an AtmMenuHolder that records the view, the ATM id, the
 * account id and the robbery flag, and create hands the holder its inventory. Withdraw screens
 * list stacks from AtmTransactionService, keep each original in the holder by slot, and show a
 * decorated copy. collectBuffer reads what the player placed back out of the content area.
 */
package ru.torrimex.bankSystem.service;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

import ru.torrimex.bankSystem.gui.AtmMenuHolder;
import ru.torrimex.bankSystem.model.Account;
import ru.torrimex.bankSystem.model.AtmDefinition;
import ru.torrimex.bankSystem.util.InventoryUtil;

public final class AtmGuiService {

    /**
     * Slots 12-14, 18, 22 and 26 sit inside the 27-slot main menu, while 45 and 49 sit in the
     * bottom row of the 54-slot screens.
     */
    public static final int DEPOSIT_SLOT = 12;
    public static final int TRANSFER_SLOT = 13;
    public static final int WITHDRAW_SLOT = 14;
    public static final int REFILL_SLOT = 26;
    public static final int ROBBERY_SLOT = 18;
    public static final int FINE_SLOT = 22;
    public static final int BACK_SLOT = 45;
    public static final int CONFIRM_SLOT = 49;
    /**
     * This is the exclusive end of the content area: slots 0-44 carry items and 45-53 form the
     * control row, so BACK_SLOT takes the first control slot.
     */
    public static final int CONTENT_END = 45;

    private final MessageService messages;
    private final CurrencyMatcher currencies;
    private final AtmTransactionService transactions;
    private final PursuitIntegrationService pursuit;

    public AtmGuiService(
            MessageService messages,
            CurrencyMatcher currencies,
            AtmTransactionService transactions,
            PursuitIntegrationService pursuit
    ) {
        this.messages = messages;
        this.currencies = currencies;
        this.transactions = transactions;
        this.pursuit = pursuit;
    }

    /**
     * robberyReady is stored in the holder as well as deciding whether the robbery button appears.
     * The refill button needs admin, and the fine button needs the pursuit integration to be
     * available.
     */
    public void openMain(Player player, AtmDefinition atm, boolean admin, boolean robberyReady) {
        AtmMenuHolder holder = new AtmMenuHolder(AtmMenuHolder.View.MAIN, atm.id(), null, robberyReady);
        Inventory inventory = create(holder, 27, messages.text("gui.main-title"));
        // Filler covers every slot first, so the setItem calls below replace it only where a
        // button goes.
        fill(inventory);

        inventory.setItem(DEPOSIT_SLOT, button(Material.LIME_STAINED_GLASS_PANE, "gui.deposit-button"));
        inventory.setItem(TRANSFER_SLOT, button(Material.YELLOW_STAINED_GLASS_PANE, "gui.transfer-button"));
        inventory.setItem(WITHDRAW_SLOT, button(Material.RED_STAINED_GLASS_PANE, "gui.withdraw-button"));
        if (admin) {
            inventory.setItem(REFILL_SLOT, button(Material.BLUE_STAINED_GLASS_PANE, "gui.atm-refill-button"));
        }
        if (robberyReady) {
            inventory.setItem(ROBBERY_SLOT, button(Material.ORANGE_STAINED_GLASS_PANE, "gui.atm-robbery-button"));
        }
        if (pursuit.available()) {
            inventory.setItem(FINE_SLOT, button(Material.CYAN_STAINED_GLASS_PANE, "gui.fine-payment-button"));
        }

        player.openInventory(inventory);
    }

    /**
     * The account id is kept in the holder. Slots 0-44 stay empty for the player to place cash
     * into.
     */
    public void openDeposit(Player player, AtmDefinition atm, Account account) {
        AtmMenuHolder holder = new AtmMenuHolder(AtmMenuHolder.View.DEPOSIT, atm.id(), account.id(), false);
        Inventory inventory = create(holder, 54, messages.text("gui.deposit-title"));
        fillBottom(inventory);
        inventory.setItem(BACK_SLOT, button(Material.BARRIER, "gui.back-button"));
        inventory.setItem(CONFIRM_SLOT, button(Material.LIME_STAINED_GLASS_PANE, "gui.deposit-button"));
        player.openInventory(inventory);
    }

    public void openWithdraw(Player player, AtmDefinition atm, Account account) {
        List<ItemStack> funds = transactions.availableToWithdraw(atm, account);
        openSelection(player, atm, account, AtmMenuHolder.View.WITHDRAW, messages.text("gui.withdraw-title"), funds);
    }

    public void openRefill(Player player, AtmDefinition atm) {
        AtmMenuHolder holder = new AtmMenuHolder(AtmMenuHolder.View.REFILL, atm.id(), null, false);
        Inventory inventory = create(holder, 54, messages.text("gui.atm-refill-title"));
        fillBottom(inventory);
        inventory.setItem(BACK_SLOT, button(Material.BARRIER, "gui.back-button"));
        inventory.setItem(CONFIRM_SLOT, button(Material.BLUE_STAINED_GLASS_PANE, "gui.atm-refill-button"));
        player.openInventory(inventory);
    }

    /**
     * Returns clones of every non-empty stack in slots 0-44, in slot order. Filler and buttons in
     * the control row are never included, and changing the inventory later does not alter the
     * returned list.
     */
    public List<ItemStack> collectBuffer(Inventory inventory) {
        List<ItemStack> out = new ArrayList<>();

        for (int i = 0; i < CONTENT_END; i++) {
            ItemStack item = inventory.getItem(i);
            if (!InventoryUtil.empty(item)) {
                out.add(item.clone());
            }
        }

        return out;
    }

    public boolean currency(ItemStack stack) {
        return currencies.isCurrency(stack);
    }

    /**
     * Only the deposit and refill views take cash placed by the player. Withdraw screens present
     * items for the player to pick.
     */
    public static boolean acceptsCashInput(AtmMenuHolder.View view) {
        return view == AtmMenuHolder.View.DEPOSIT || view == AtmMenuHolder.View.REFILL;
    }

    /**
     * Works on a clone, so the source stack keeps no glint or hint. A selected item glows and gets
     * the deselect hint appended after any existing lore. An unselected one gets the select hint
     * and no glint.
     */
    public ItemStack selectionVisual(ItemStack source, boolean selected) {
        ItemStack out = source.clone();
        ItemMeta meta = out.getItemMeta();
        meta.setEnchantmentGlintOverride(selected);

        List<String> lore = meta.hasLore() && meta.getLore() != null ? new ArrayList<>(meta.getLore()) : new ArrayList<>();
        lore.add(messages.text(selected ? "gui.deselect-hint" : "gui.select-hint"));
        meta.setLore(lore);
        out.setItemMeta(meta);
        return out;
    }

    private void openSelection(
            Player player,
            AtmDefinition atm,
            Account account,
            AtmMenuHolder.View view,
            String title,
            List<ItemStack> source
    ) {
        // The account may be null, in which case the holder gets no account id.
        AtmMenuHolder holder = new AtmMenuHolder(view, atm.id(), account == null ? null : account.id(), false);
        Inventory inventory = create(holder, 54, title);

        int slot = 0;
        for (ItemStack stack : source) {
            // Anything past the 45 content slots is not shown; for example, 50 stacks display only
            // the first 45.
            if (slot >= CONTENT_END) {
                break;
            }

            // The holder keeps the unmodified stack for this slot, next to the decorated copy that
            // the player sees.
            holder.source(slot, stack);
            inventory.setItem(slot++, selectionVisual(stack, false));
        }

        // Runs after the content loop, so filler only lands on slots 45-53. The back and confirm
        // buttons then overwrite slots 45 and 49.
        fillBottom(inventory);
        inventory.setItem(BACK_SLOT, button(Material.BARRIER, "gui.back-button"));
        inventory.setItem(
                CONFIRM_SLOT,
                button(Material.LIME_STAINED_GLASS_PANE, view == AtmMenuHolder.View.REFILL ? "gui.atm-refill-button" : "gui.withdraw-button")
        );

        player.openInventory(inventory);
    }

    private Inventory create(AtmMenuHolder holder, int size, String title) {
        Inventory inventory = Bukkit.createInventory(holder, size, title);
        // The holder has to exist before Bukkit.createInventory, so it is given the finished
        // inventory afterwards.
        holder.inventory(inventory);
        return inventory;
    }

    private ItemStack button(Material material, String nameKey) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName(messages.text(nameKey));
        // Only stained glass panes glint, so the barrier back button stays plain.
        meta.setEnchantmentGlintOverride(material.name().endsWith("_STAINED_GLASS_PANE"));
        item.setItemMeta(meta);
        return item;
    }

    private ItemStack decoration(Material material, String nameKey) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName(messages.text(nameKey));
        meta.setEnchantmentGlintOverride(false);
        item.setItemMeta(meta);
        return item;
    }

    private void fill(Inventory inventory) {
        // One filler stack is built and reused for every slot.
        ItemStack filler = decoration(Material.GRAY_STAINED_GLASS_PANE, "gui.filler");
        for (int i = 0; i < inventory.getSize(); i++) {
            inventory.setItem(i, filler);
        }
    }

    private void fillBottom(Inventory inventory) {
        ItemStack filler = decoration(Material.GRAY_STAINED_GLASS_PANE, "gui.filler");
        for (int i = CONTENT_END; i < inventory.getSize(); i++) {
            inventory.setItem(i, filler);
        }
    }
}
