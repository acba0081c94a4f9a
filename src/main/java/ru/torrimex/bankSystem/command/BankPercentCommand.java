/*
 * Sets or removes a percentage commission rule between two different banks, taking four arguments:
 * source bank, card number, target bank and percent. Checks run in a fixed order: argument count,
 * both banks found, banks differ, sender permission, then a percent from 0 to 100. A percent of 0
 * needs "-" as the card and deletes the rule. Any other percent needs the commission service to be
 * available, a card on a source-bank account and a vault that opens, and then stores a rule naming
 * that account. Every path replies and returns true, and each change also plays a sound and writes
 * an audit line.
 */
package ru.torrimex.bankSystem.command;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

import ru.torrimex.bankSystem.model.Account;
import ru.torrimex.bankSystem.model.BankDefinition;
import ru.torrimex.bankSystem.model.CommissionRule;
import ru.torrimex.bankSystem.repository.AccountRepository;
import ru.torrimex.bankSystem.service.AuditService;
import ru.torrimex.bankSystem.service.BankRegistry;
import ru.torrimex.bankSystem.service.CommissionService;
import ru.torrimex.bankSystem.service.MessageService;
import ru.torrimex.bankSystem.service.SoundService;
import ru.torrimex.bankSystem.service.VaultService;

public final class BankPercentCommand implements CommandExecutor, TabCompleter {
    private final BankRegistry banks;
    private final AccountRepository accounts;
    private final CommissionService commissions;
    private final VaultService vaults;
    private final MessageService messages;
    private final AuditService audit;
    private final SoundService sounds;

    public BankPercentCommand(BankRegistry banks, AccountRepository accounts, CommissionService commissions, VaultService vaults, MessageService messages, AuditService audit, SoundService sounds) {
        this.banks = banks;
        this.accounts = accounts;
        this.commissions = commissions;
        this.vaults = vaults;
        this.messages = messages;
        this.audit = audit;
        this.sounds = sounds;
    }

    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label, String[] args) {
        // Every failure path sends its own message and returns true, so Bukkit never prints the
        // command's registered usage text.
        if (args.length != 4) { messages.send(sender, "errors.usage-bankpercent"); return true; }
        // Both banks are looked up first, so a missing source is reported before a missing target.
        BankDefinition source = banks.find(args[0]).orElse(null);
        BankDefinition target = banks.find(args[2]).orElse(null);
        if (source == null) { messages.send(sender, "errors.bank-not-found", Map.of("bank", args[0])); return true; }
        if (target == null) { messages.send(sender, "errors.bank-not-found", Map.of("bank", args[2])); return true; }
        if (source.id().equals(target.id())) { messages.send(sender, "errors.commission-same-bank"); return true; }
        // Only the source bank's banker permission or the admin bypass is checked; the target bank
        // needs no permission.
        if (!sender.hasPermission(source.bankerPermission()) && !sender.hasPermission("banksystem.admin.bypass")) { messages.send(sender, "errors.no-permission"); return true; }
        int percent;
        // Input such as "5%" or "1.5" fails parsing and gets the same message as an out-of-range
        // value.
        try { percent = Integer.parseInt(args[3]); } catch (NumberFormatException exception) { messages.send(sender, "errors.invalid-percent"); return true; }
        if (percent < 0 || percent > 100) { messages.send(sender, "errors.invalid-percent"); return true; }
        // Zero means removal: "a - b 0" deletes the a-to-b rule, while "a 1234 b 0" is refused.
        if (percent == 0) {
            if (!args[1].equals("-")) { messages.send(sender, "errors.usage-bankpercent-remove"); return true; }
            // Removal runs before the availability check below, so rules can be deleted while the
            // commission resource is unavailable; success is reported without checking that a rule
            // existed.
            commissions.repository().remove(source.id(), target.id());
            messages.send(sender, "success.commission-removed", Map.of("source", source.id(), "target", target.id()));
            play(sender);
            audit.log("commission-removed actor=" + sender.getName() + " source=" + source.id() + " target=" + target.id());
            return true;
        }
        if (!commissions.available()) { messages.send(sender, "errors.commission-resource-unavailable"); return true; }
        Account account = accounts.findByCard(args[1]).orElse(null);
        if (account == null) { messages.send(sender, "errors.account-not-found", Map.of("card", args[1])); return true; }
        // The rule records this account's id, so the card must belong to the source bank, compared
        // ignoring case.
        if (!account.bankId().equalsIgnoreCase(source.id())) { messages.send(sender, "errors.commission-account-bank"); return true; }
        // The vault is opened only to check that it is reachable.
        Optional<VaultService.VaultAccess> access = vaults.open(account);
        if (access.isEmpty()) { messages.send(sender, "errors.commission-vault-unavailable"); return true; }
        access.get().close();
        // Looked up before the put so the audit line can say whether an existing rule was replaced
        // or a new one created.
        boolean replace = commissions.repository().find(source.id(), target.id()).isPresent();
        CommissionRule rule = new CommissionRule(source.id(), target.id(), account.id(), percent);
        commissions.repository().put(rule);
        // The reply shows display names and the card number, while the audit line records ids.
        messages.send(sender, "success.commission-set", Map.of("source", source.displayName(), "target", target.displayName(), "card", account.cardNumber(), "percent", Integer.toString(percent)));
        play(sender);
        audit.log((replace ? "commission-replaced" : "commission-created") + " actor=" + sender.getName() + " source=" + source.id() + " target=" + target.id() + " account=" + account.id() + " percent=" + percent);
        return true;
    }

    @Override
    public List<String> onTabComplete(@NotNull CommandSender sender, @NotNull Command command, @NotNull String alias, String[] args) {
        // The first argument offers only banks the sender could use as source.
        if (args.length == 1) return banks.all().stream().filter(bank -> sender.hasPermission(bank.bankerPermission()) || sender.hasPermission("banksystem.admin.bypass")).map(BankDefinition::id).filter(id -> startsWith(id, args[0])).toList();
        if (args.length == 2) {
            String bankId = args[0].toLowerCase(Locale.ROOT);
            // The second argument lists cards of accounts in the bank typed first, with no
            // permission filter.
            List<String> cards = accounts.all().stream().filter(account -> account.bankId().equalsIgnoreCase(bankId)).map(Account::cardNumber).filter(card -> startsWith(card, args[1])).toList();
            // "-" is offered first when the typed text is empty or "-".
            if (startsWith("-", args[1])) return Stream.concat(Stream.of("-"), cards.stream()).toList();
            return cards;
        }
        if (args.length == 3) return banks.all().stream().map(BankDefinition::id).filter(id -> !id.equalsIgnoreCase(args[0])).filter(id -> startsWith(id, args[2])).toList();
        // The fourth argument matches by plain prefix, so "1" yields 1, 10 and 100.
        if (args.length == 4) return List.of("0", "1", "5", "10", "25", "50", "100").stream().filter(value -> value.startsWith(args[3])).toList();
        return List.of();
    }

    /**
     * Prefix test ignoring case, using the root locale so the result does not depend on the
     * server's language.
     */
    private boolean startsWith(String value, String prefix) {
        return value.toLowerCase(Locale.ROOT).startsWith(prefix.toLowerCase(Locale.ROOT));
    }

    /**
     * Console and other non-player senders get no sound.
     */
    private void play(CommandSender sender) {
        if (sender instanceof Player player) sounds.play(player, "card-admin");
    }
}
