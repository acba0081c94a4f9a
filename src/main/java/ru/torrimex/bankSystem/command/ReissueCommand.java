/*
 * Gives a player a new card item or a new vault item for an existing account, chosen by a flag
 * fixed at construction, so one class can serve two commands. It takes one card number, finds the
 * account and its bank, and needs either the admin bypass or that bank's banker permission.
 * Reissuing a vault first clears the account's vault location, unblocks it and saves the
 * repository. Both paths pass the item to InventoryUtil.giveOrDrop, reply, play a sound and write
 * an audit line.
 */
package ru.torrimex.bankSystem.command;

import java.util.List;
import java.util.Map;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

import ru.torrimex.bankSystem.model.Account;
import ru.torrimex.bankSystem.model.BankDefinition;
import ru.torrimex.bankSystem.repository.AccountRepository;
import ru.torrimex.bankSystem.service.AuditService;
import ru.torrimex.bankSystem.service.BankItemFactory;
import ru.torrimex.bankSystem.service.BankRegistry;
import ru.torrimex.bankSystem.service.MessageService;
import ru.torrimex.bankSystem.service.SoundService;
import ru.torrimex.bankSystem.util.InventoryUtil;

public final class ReissueCommand implements CommandExecutor, TabCompleter {
    /**
     * True makes this instance reissue cards; false makes it reissue vaults.
     */
    private final boolean card;
    private final AccountRepository accounts;
    private final BankRegistry banks;
    private final BankItemFactory itemFactory;
    private final MessageService messages;
    private final AuditService audit;
    private final SoundService sounds;

    public ReissueCommand(boolean card, AccountRepository accounts, BankRegistry banks, BankItemFactory itemFactory, MessageService messages, AuditService audit, SoundService sounds) {
        this.card = card;
        this.accounts = accounts;
        this.banks = banks;
        this.itemFactory = itemFactory;
        this.messages = messages;
        this.audit = audit;
        this.sounds = sounds;
    }

    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label, String[] args) {
        // Only players can receive the item, so other senders are refused before the arguments are
        // checked.
        if (!(sender instanceof Player player)) { messages.send(sender, "errors.player-only"); return true; }
        // The usage message is filled with the label actually typed, so it fits whichever command
        // this instance serves.
        if (args.length != 1) { messages.send(sender, "errors.usage-reissue", Map.of("command", label)); return true; }
        Account account = accounts.findByCard(args[0]).orElse(null);
        if (account == null) { messages.send(sender, "errors.account-not-found", Map.of("card", args[0])); return true; }
        BankDefinition bank = banks.find(account.bankId()).orElse(null);
        // && binds tighter than ||, so the bypass alone is enough; otherwise the bank must be
        // registered and the sender must hold its banker permission.
        boolean allowed = sender.hasPermission("banksystem.admin.bypass") || bank != null && sender.hasPermission(bank.bankerPermission());
        if (!allowed) { messages.send(sender, "errors.no-permission"); return true; }
        if (card) {
            // The card path does not change or save the account.
            InventoryUtil.giveOrDrop(player, List.of(itemFactory.createCard(account)));
            messages.send(sender, "success.card-reissued", Map.of("card", account.cardNumber()));
            sounds.play(player, "card-admin");
            audit.log("card-reissued actor=" + sender.getName() + " account=" + account.id());
        } else {
            // The account is reset and saved before the vault item is created and handed out.
            account.vaultLocation(null);
            account.blocked(false);
            accounts.save();
            InventoryUtil.giveOrDrop(player, List.of(itemFactory.createVault(account)));
            messages.send(sender, "success.vault-reissued", Map.of("card", account.cardNumber()));
            sounds.play(player, "card-admin");
            audit.log("vault-reissued actor=" + sender.getName() + " account=" + account.id());
        }
        return true;
    }

    @Override
    public List<String> onTabComplete(@NotNull CommandSender sender, @NotNull Command command, @NotNull String alias, String[] args) {
        // Offers every card number by case-sensitive prefix, with no permission filter.
        if (args.length == 1) return accounts.all().stream().map(Account::cardNumber).filter(card -> card.startsWith(args[0])).toList();
        return List.of();
    }
}
