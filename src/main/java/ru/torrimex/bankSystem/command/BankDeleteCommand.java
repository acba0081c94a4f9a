/*
 * Deletes an account chosen by card number, together with any commission rules tied to it. The
 * account is found first, then the sender must hold admin, bypass or the banker permission of the
 * account's bank. Commission rules are removed through CommissionRepository before the account is
 * deleted, and the number removed decides whether a second message is sent. A sound for players
 * and an audit line follow.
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
import ru.torrimex.bankSystem.repository.CommissionRepository;
import ru.torrimex.bankSystem.service.AuditService;
import ru.torrimex.bankSystem.service.BankRegistry;
import ru.torrimex.bankSystem.service.MessageService;
import ru.torrimex.bankSystem.service.SoundService;

public final class BankDeleteCommand implements CommandExecutor, TabCompleter {

    private final AccountRepository accounts;
    private final BankRegistry banks;
    private final CommissionRepository commissions;
    private final MessageService messages;
    private final AuditService audit;
    private final SoundService sounds;

    public BankDeleteCommand(
            AccountRepository accounts,
            BankRegistry banks,
            CommissionRepository commissions,
            MessageService messages,
            AuditService audit,
            SoundService sounds
    ) {
        this.accounts = accounts;
        this.banks = banks;
        this.commissions = commissions;
        this.messages = messages;
        this.audit = audit;
        this.sounds = sounds;
    }

    @Override
    public boolean onCommand(
            @NotNull CommandSender sender,
            @NotNull Command command,
            @NotNull String label,
            String[] args
    ) {
        // Exactly one argument, the card number, is expected.
        if (args.length != 1) {
            messages.send(sender, "errors.usage-bankdelete");
            return true;
        }

        // The lookup comes before the permission check because the banker permission to test
        // depends on the account's bank.
        Account account = accounts.findByCard(args[0]).orElse(null);
        if (account == null) {
            messages.send(sender, "errors.account-not-found", Map.of("card", args[0]));
            return true;
        }
        BankDefinition bank = banks.find(account.bankId()).orElse(null);
        // Three ways to be allowed; if the bank no longer resolves, only the two admin permissions
        // still work.
        boolean allowed = sender.hasPermission("banksystem.admin")
                || sender.hasPermission("banksystem.admin.bypass")
                || (bank != null && sender.hasPermission(bank.bankerPermission()));
        if (!allowed) {
            messages.send(sender, "errors.no-permission");
            return true;
        }

        // Commission rules are removed first, keyed by the account id, and the returned count is
        // reused for the message and the audit field.
        int removedRules = commissions.removeByAccount(account.id());
        // After this the in-memory Account object is still read for its card number, id and bank
        // id in the messages and the audit line.
        accounts.delete(account);
        messages.send(sender, "success.account-deleted", Map.of("card", account.cardNumber()));
        // The extra line appears only when at least one rule was removed, so with 0 the sender
        // sees just the deletion message.
        if (removedRules > 0) {
            messages.send(sender, "success.commission-rules-removed", Map.of("count", Integer.toString(removedRules)));
        }
        if (sender instanceof Player player) {
            sounds.play(player, "card-admin");
        }
        // The audit line records the removed-rule count even when it is 0.
        audit.log("account-deleted actor=" + sender.getName() + " account=" + account.id()
                + " card=" + account.cardNumber() + " bank=" + account.bankId()
                + " commission-rules-removed=" + removedRules);
        return true;
    }

    @Override
    public List<String> onTabComplete(
            @NotNull CommandSender sender,
            @NotNull Command command,
            @NotNull String alias,
            String[] args
    ) {
        // Card numbers from every account are suggested by case-sensitive prefix, whatever the
        // sender's permissions.
        if (args.length == 1) {
            return accounts.all().stream()
                    .map(Account::cardNumber)
                    .filter(card -> card.startsWith(args[0]))
                    .toList();
        }
        return List.of();
    }
}
