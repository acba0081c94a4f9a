/*
 * Sets a card's PIN on behalf of a banker or an admin with the bypass permission. The account is
 * looked up by card number, then permission is checked against that account's bank, then the PIN
 * is validated with PinHasher against the configured length. Only then is the hash stored on the
 * account and the repository saved. The sender gets a message, and players also get a sound, and
 * an audit line is written.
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
import ru.torrimex.bankSystem.service.BankRegistry;
import ru.torrimex.bankSystem.service.MessageService;
import ru.torrimex.bankSystem.service.SoundService;
import ru.torrimex.bankSystem.util.PinHasher;

public final class BankCardCodeCommand implements CommandExecutor, TabCompleter {

    private final AccountRepository accounts;
    private final BankRegistry banks;
    private final MessageService messages;
    private final AuditService audit;
    private final SoundService sounds;
    /**
     * Exact PIN length required by PinHasher.validPin, fixed at construction.
     */
    private final int pinLength;

    public BankCardCodeCommand(
            AccountRepository accounts,
            BankRegistry banks,
            MessageService messages,
            AuditService audit,
            SoundService sounds,
            int pinLength
    ) {
        this.accounts = accounts;
        this.banks = banks;
        this.messages = messages;
        this.audit = audit;
        this.sounds = sounds;
        this.pinLength = pinLength;
    }

    @Override
    public boolean onCommand(
            @NotNull CommandSender sender,
            @NotNull Command command,
            @NotNull String label,
            String[] args
    ) {
        if (args.length != 2) {
            messages.send(sender, "errors.usage-bankcardcode");
            return true;
        }

        // The lookup comes before the permission check because the required permission depends on
        // the account's bank.
        Account account = accounts.findByCard(args[0]).orElse(null);
        if (account == null) {
            messages.send(sender, "errors.account-not-found", Map.of("card", args[0]));
            return true;
        }
        BankDefinition bank = banks.find(account.bankId()).orElse(null);
        // The bypass permission works even when the account's bank no longer resolves; otherwise
        // the sender needs that bank's banker permission, so a missing bank denies everyone
        // without bypass.
        boolean allowed = sender.hasPermission("banksystem.admin.bypass")
                || (bank != null && sender.hasPermission(bank.bankerPermission()));
        if (!allowed) {
            messages.send(sender, "errors.no-permission");
            return true;
        }
        // The PIN is validated only after authorization, so an unauthorized sender never reaches
        // this message.
        if (!PinHasher.validPin(args[1], pinLength)) {
            messages.send(sender, "errors.invalid-pin");
            return true;
        }
        // This method stores only the hash computed from the account id and the PIN; the raw PIN
        // is not kept on the account.
        account.pinHash(PinHasher.hash(account.id(), args[1]));
        // The account is changed in place, so save() is called with no argument afterwards to
        // persist it.
        accounts.save();
        messages.send(sender, "success.pin-set", Map.of("card", account.cardNumber()));
        // The console can run this command too, so the sound plays only for player senders.
        if (sender instanceof Player player) {
            sounds.play(player, "card-admin");
        }
        // The audit line holds the actor and account id and, in this method, never the PIN.
        audit.log("pin-set actor=" + sender.getName() + " account=" + account.id());
        return true;
    }

    @Override
    public List<String> onTabComplete(
            @NotNull CommandSender sender,
            @NotNull Command command,
            @NotNull String alias,
            String[] args
    ) {
        // Suggests card numbers from every account by case-sensitive prefix, whatever the sender's
        // permissions.
        if (args.length == 1) {
            return accounts.all().stream()
                    .map(Account::cardNumber)
                    .filter(card -> card.startsWith(args[0]))
                    .toList();
        }
        return List.of();
    }
}
