/*
 * Shows an ATM menu that lists a player's unpaid fines and then a second menu where the player
 * picks currency stacks from a chosen account vault worth exactly the fine amount. The list menu
 * leads through card selection into the selection menu. The confirm button reserves the fine with
 * the pursuit provider, removes the chosen items from the vault in one inventory transaction and
 * only then completes the reservation. After payment, a configured percentage is paid into the
 * oldest account of each online police player. The holders carry all per-menu state between
 * clicks.
 */
package ru.torrimex.bankSystem.service;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.java.JavaPlugin;

import ru.torrimex.bankSystem.api.FineRecord;
import ru.torrimex.bankSystem.api.FineReservation;
import ru.torrimex.bankSystem.gui.FineListHolder;
import ru.torrimex.bankSystem.gui.FinePaymentHolder;
import ru.torrimex.bankSystem.model.Account;
import ru.torrimex.bankSystem.model.AtmDefinition;
import ru.torrimex.bankSystem.repository.AccountRepository;
import ru.torrimex.bankSystem.storage.BukkitInventoryPort;
import ru.torrimex.bankSystem.storage.InventoryPort;
import ru.torrimex.bankSystem.storage.InventoryTransaction;

/**
 * Both menus are 54-slot inventories: slots 0–44 hold content and the bottom row 45–53 is filled
 * with panes, with the back and confirm buttons placed over it.
 */
public final class FinePaymentService implements Listener {
    private static final int BACK_SLOT = 45;
    /**
     * Exclusive upper bound of the content area, so at most 45 fines or currency stacks are shown;
     * the rest are silently left out.
     */
    private static final int CONTENT_END = 45;
    private static final int CONFIRM_SLOT = 49;

    private final JavaPlugin plugin;
    private final PursuitIntegrationService pursuit;
    private final AtmService atms;
    private final AccountRepository accounts;
    private final VaultService vaults;
    private final CurrencyMatcher currencies;
    private final CommissionService commissions;
    private final CardSelectionService cards;
    private final SoundService sounds;
    private final AuditService audit;

    public FinePaymentService(
            JavaPlugin plugin,
            PursuitIntegrationService pursuit,
            AtmService atms,
            AccountRepository accounts,
            VaultService vaults,
            CurrencyMatcher currencies,
            CommissionService commissions,
            CardSelectionService cards,
            SoundService sounds,
            AuditService audit
    ) {
        this.plugin = plugin;
        this.pursuit = pursuit;
        this.atms = atms;
        this.accounts = accounts;
        this.vaults = vaults;
        this.currencies = currencies;
        this.commissions = commissions;
        this.cards = cards;
        this.sounds = sounds;
        this.audit = audit;
    }

    public void openList(Player player, AtmDefinition atm) {
        if (!pursuit.available()) {
            player.sendMessage(color("&cСистема штрафов недоступна."));
            return;
        }
        // The whole list is rebuilt on every call, so reopening it after a payment or a rejected
        // click shows the provider's current state.
        List<FineRecord> fines = pursuit.fines(player.getUniqueId());
        FineListHolder holder = new FineListHolder(atm.id());
        Inventory inventory = Bukkit.createInventory(holder, 54, color("&8Оплата штрафов"));
        holder.inventory(inventory);
        fillBottom(inventory);
        inventory.setItem(BACK_SLOT, button(Material.BARRIER, "&cНазад", List.of()));
        int slot = 0;
        for (FineRecord fine : fines) {
            if (slot >= CONTENT_END) break;
            inventory.setItem(slot, button(
                    Material.PAPER,
                    "&eШтраф. Номер " + fine.id(),
                    List.of(
                            color("&7Сумма: &f" + fine.amount()),
                            color("&7Причина: &f" + fine.reason()),
                            color("&aНажмите для оплаты")
                    )
            ));
            // The holder maps each display slot to its fine id, so a click can be resolved without
            // reading the item's name.
            holder.fine(slot++, fine.id());
        }
        if (fines.isEmpty()) {
            // Slot 22 sits in the middle of the content area and is never used by a fine here,
            // since this branch runs only when there are none.
            inventory.setItem(22, button(
                    Material.LIME_STAINED_GLASS_PANE,
                    "&aНеоплаченных штрафов нет",
                    List.of()
            ));
        }
        player.openInventory(inventory);
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onClick(InventoryClickEvent event) {
        // Clicks by non-players are neither handled nor cancelled.
        if (!(event.getWhoClicked() instanceof Player player)) return;
        if (event.getInventory().getHolder() instanceof FineListHolder holder) {
            // Cancelled first so no item can be taken out of or moved into the menu, whatever
            // branch follows.
            event.setCancelled(true);
            AtmDefinition atm = atms.repository().find(holder.atmId()).orElse(null);
            if (atm == null) {
                player.closeInventory();
                return;
            }
            if (event.getRawSlot() == BACK_SLOT) {
                player.closeInventory();
                return;
            }
            // Null for empty slots and for the bottom row, so those clicks do nothing.
            String fineId = holder.fine(event.getRawSlot());
            if (fineId == null) return;
            // Fines are fetched again instead of trusting the list menu, so a fine paid or removed
            // since the menu opened is refused and the list is redrawn.
            FineRecord fine = pursuit.fines(player.getUniqueId()).stream()
                    .filter(value -> value.id().equalsIgnoreCase(fineId))
                    .findFirst()
                    .orElse(null);
            if (fine == null) {
                player.sendMessage(color("&cЭтот штраф недоступен для оплаты."));
                openList(player, atm);
                return;
            }
            // The fine is captured now; the amount shown in the next menu is this snapshot, and it
            // is checked again against the reservation in pay.
            cards.open(player, account -> openSelection(player, atm, account, fine));
            return;
        }
        if (event.getInventory().getHolder() instanceof FinePaymentHolder holder) {
            event.setCancelled(true);
            AtmDefinition atm = atms.repository().find(holder.atmId()).orElse(null);
            Account account = accounts.findById(holder.accountId()).orElse(null);
            if (atm == null || account == null) {
                player.closeInventory();
                return;
            }
            int raw = event.getRawSlot();
            if (raw == BACK_SLOT) {
                openList(player, atm);
                return;
            }
            if (raw == CONFIRM_SLOT) {
                pay(player, holder, account, atm);
                return;
            }
            ItemStack source = holder.source(raw);
            if (source == null) return;
            // Clicking a selected stack clears it; clicking an unselected one selects part or all
            // of it, but only while the total is still short. With a fine of 100 and 64 already
            // chosen, remaining is 36.
            if (holder.selected(raw) != null) {
                holder.deselect(raw);
            } else {
                long remaining = holder.amount() - holder.selectedAmount();
                if (remaining <= 0) return;
                ItemStack selected = source.clone();
                // The count taken from the stack is decided by FinePaymentRules from the amount
                // already chosen, the fine amount and the stack size.
                selected.setAmount(FinePaymentRules.selectedFromStack(
                        holder.selectedAmount(),
                        holder.amount(),
                        source.getAmount()
                ));
                holder.select(raw, selected);
            }
            // Only the clicked slot and the confirm button are redrawn; other slots keep their
            // state.
            renderSlot(event.getInventory(), holder, raw);
            renderConfirm(event.getInventory(), holder);
            sounds.play(player, "item-select");
            return;
        }
    }

    private void openSelection(Player player, AtmDefinition atm, Account account, FineRecord fine) {
        FinePaymentHolder holder = new FinePaymentHolder(atm.id(), account.id(), fine.id(), fine.amount());
        Inventory inventory = Bukkit.createInventory(holder, 54, color("&8Штраф №" + fine.id() + " - " + fine.amount()));
        holder.inventory(inventory);
        // A null resource is allowed in try-with-resources and is simply not closed, so the null
        // check inside covers a vault that cannot be opened; in that case no menu is shown.
        try (VaultService.VaultAccess access = vaults.open(account).orElse(null)) {
            if (access == null) {
                player.sendMessage(color("&cСчёт недоступен."));
                return;
            }
            int slot = 0;
            // Non-currency items are skipped and the display slots are packed from 0, so a display
            // slot does not match the vault slot. Payment removes by item similarity, not by slot,
            // so this mismatch does not matter there.
            for (ItemStack item : access.inventory().getStorageContents()) {
                if (slot >= CONTENT_END) break;
                if (!currencies.isCurrency(item)) continue;
                holder.source(slot, item);
                renderSlot(inventory, holder, slot++);
            }
        }
        fillBottom(inventory);
        inventory.setItem(BACK_SLOT, button(Material.BARRIER, "&cНазад", List.of()));
        renderConfirm(inventory, holder);
        player.openInventory(inventory);
    }

    private void pay(Player player, FinePaymentHolder holder, Account account, AtmDefinition atm) {
        // Only an exact match is accepted; selecting more than the fine is refused just like
        // selecting less.
        if (holder.selectedAmount() != holder.amount()) {
            player.sendMessage(color("&cВыберите валюту ровно на сумму " + holder.amount() + "."));
            return;
        }
        // Checked again at confirm time because the card or account may have changed while the
        // menu was open.
        if (!cards.hasCard(player, account.id()) || !account.active()) {
            player.sendMessage(color("&cКарта или счёт больше недоступны."));
            return;
        }
        // The fine is reserved before any items are removed, and every failure path below that
        // returns before completion cancels this token.
        FineReservation reservation = pursuit.reserve(player.getUniqueId(), holder.fineId()).orElse(null);
        // A fine whose amount changed since the menu opened is refused even if the reservation
        // succeeded.
        if (reservation == null || reservation.fine().amount() != holder.amount()) {
            player.sendMessage(color("&cЭтот штраф недоступен для оплаты."));
            openList(player, atm);
            return;
        }
        try (VaultService.VaultAccess access = vaults.open(account).orElse(null)) {
            if (access == null) {
                pursuit.cancel(reservation.token());
                return;
            }
            // Every selected item is removed through the same port and the same transaction, and
            // nothing is committed unless all removals succeed.
            InventoryPort port = new BukkitInventoryPort("fine-payer:" + account.id(), access.inventory());
            InventoryTransaction transaction = new InventoryTransaction();
            for (ItemStack selected : holder.selectedItems()) {
                if (!transaction.removeSimilar(List.of(port), selected, selected.getAmount())) {
                    pursuit.cancel(reservation.token());
                    player.sendMessage(color("&cВыбранные средства недоступны. Выберите валюту заново."));
                    // Reopens selection with the reserved fine data and a fresh read of the vault,
                    // clearing the player's old choices.
                    openSelection(player, atm, account, reservation.fine());
                    return;
                }
            }
            transaction.commit();
        } catch (RuntimeException exception) {
            pursuit.cancel(reservation.token());
            plugin.getLogger().severe("Fine payment failed: " + exception.getMessage());
            player.sendMessage(color("&cНе удалось провести оплату."));
            return;
        }
        // Reached only after the commit, so the items have already left the vault; this path logs
        // and informs the player but does not cancel the reservation.
        if (!pursuit.complete(reservation.token(), account.id())) {
            plugin.getLogger().severe("Fine " + holder.fineId() + " was debited but provider confirmation failed.");
            player.sendMessage(color("&cНе удалось завершить оплату. Обратитесь к администратору."));
            return;
        }
        // Police payout runs only after the fine is confirmed, and its result only feeds the audit
        // line.
        int paidPolice = payPolice(holder.amount());
        audit.log("fine-paid player=" + player.getName() + " fine=" + holder.fineId()
                + " amount=" + holder.amount() + " account=" + account.id()
                + " police-paid=" + paidPolice);
        player.sendMessage(color("&aШтраф оплачен. Номер: &f" + holder.fineId()));
        sounds.play(player, "operation-success");
        openList(player, atm);
    }

    private int payPolice(long fineAmount) {
        // Negative configured percentages are raised to 0; the default is 10.
        int percent = Math.max(0, plugin.getConfig().getInt("fine-payments.police-percent", 10));
        long amount = FinePaymentRules.policePayout(fineAmount, percent);
        if (amount <= 0 || !commissions.available()) return 0;
        // One salary item list of the full payout amount is built once and added to every paid
        // officer, so each online officer receives the whole amount rather than a share.
        List<ItemStack> salary = commissions.createMainResource(amount);
        int paid = 0;
        for (UUID policeId : pursuit.onlinePolice()) {
            Player police = Bukkit.getPlayer(policeId);
            // The officer's account with the smallest createdAt, that is the oldest one, receives
            // the payout.
            Account account = accounts.all().stream()
                    .filter(value -> value.ownerUuid().equals(policeId))
                    .min(Comparator.comparingLong(Account::createdAt))
                    .orElse(null);
            if (account == null || !account.active()) {
                if (police != null) police.sendMessage(color("&cВыплата пропущена: основной счёт неактивен."));
                audit.log("fine-police-payout-skipped player=" + policeId + " reason=account");
                continue;
            }
            try (VaultService.VaultAccess access = vaults.open(account).orElse(null)) {
                // A vault that cannot be opened is skipped with no message and no audit entry.
                if (access == null) continue;
                InventoryPort port = new BukkitInventoryPort("police-salary:" + account.id(), access.inventory());
                InventoryTransaction transaction = new InventoryTransaction();
                if (!transaction.add(List.of(port), salary)) {
                    if (police != null) police.sendMessage(color("&cВыплата пропущена: хранилище заполнено."));
                    audit.log("fine-police-payout-skipped player=" + policeId + " reason=full");
                    continue;
                }
                transaction.commit();
                paid++;
                if (police != null) police.sendMessage(color("&aВыплата полиции: " + amount
                        + " " + currencies.displayName(commissions.mainResourceId())));
            } catch (RuntimeException exception) {
                audit.log("fine-police-payout-failed player=" + policeId + " error=" + exception.getMessage());
            }
        }
        // Counts only officers whose transaction committed.
        return paid;
    }

    private void renderSlot(Inventory inventory, FinePaymentHolder holder, int slot) {
        ItemStack source = holder.source(slot);
        if (source == null) return;
        ItemStack display = source.clone();
        ItemStack selected = holder.selected(slot);
        ItemMeta meta = display.getItemMeta();
        List<String> lore = new ArrayList<>();
        lore.add(color(selected == null ? "&7Выбрано: &f0" : "&aВыбрано: &f" + selected.getAmount()));
        lore.add(color(selected == null ? "&eНажмите, чтобы выбрать" : "&eНажмите, чтобы отменить"));
        meta.setLore(lore);
        // The enchantment glint marks selected stacks in addition to the lore.
        meta.setEnchantmentGlintOverride(selected != null);
        display.setItemMeta(meta);
        inventory.setItem(slot, display);
    }

    private void renderConfirm(Inventory inventory, FinePaymentHolder holder) {
        // Green when the chosen total equals the fine exactly; otherwise red with a progress label
        // such as 36/100.
        boolean ready = holder.selectedAmount() == holder.amount();
        inventory.setItem(CONFIRM_SLOT, button(
                ready ? Material.LIME_STAINED_GLASS_PANE : Material.RED_STAINED_GLASS_PANE,
                ready ? "&aОплатить" : "&cВыбрано " + holder.selectedAmount() + "/" + holder.amount(),
                List.of()
        ));
    }

    private void fillBottom(Inventory inventory) {
        ItemStack filler = button(Material.GRAY_STAINED_GLASS_PANE, " ", List.of());
        for (int i = CONTENT_END; i < inventory.getSize(); i++) inventory.setItem(i, filler);
    }

    private ItemStack button(Material material, String name, List<String> lore) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName(color(name));
        meta.setLore(lore);
        item.setItemMeta(meta);
        return item;
    }

    private static String color(String text) {
        return ChatColor.translateAlternateColorCodes('&', text);
    }
}
