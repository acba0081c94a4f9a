/*
 * Lets a banker open an account at a named bank for an online player. The bank id and the owner's
 * exact name are resolved first, then the sender must hold that bank's banker permission or the
 * bypass permission. AccountRepository creates the account, and BankItemFactory builds a card and
 * a vault item for it. Both items go to the banker, not the owner, by inventory or by a drop. A
 * message, a sound and an audit entry record the result.
 */
package ru.torrimex.bankSystem.command;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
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

public final class BankCreateCommand implements CommandExecutor, TabCompleter {

    private final BankRegistry banks;
    private final AccountRepository accounts;
    private final BankItemFactory itemFactory;
    private final MessageService messages;
    private final AuditService audit;
    private final SoundService sounds;

    public BankCreateCommand(
            BankRegistry banks,
            AccountRepository accounts,
            BankItemFactory itemFactory,
            MessageService messages,
            AuditService audit,
            SoundService sounds
    ) {
        this.banks = banks;
        this.accounts = accounts;
        this.itemFactory = itemFactory;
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
        // The sender must be a player because the created items are given to them and a sound is
        // played to them.
        if (!(sender instanceof Player banker)) {
            messages.send(sender, "errors.player-only");
            return true;
        }
        // Exactly two arguments are required: the bank id and the owner's name.
        if (args.length != 2) {
            messages.send(sender, "errors.usage-bankcreate");
            return true;
        }

        // An unknown bank id is rejected before any permission check, since the permission to test
        // comes from the bank definition.
        BankDefinition bank = banks.find(args[0]).orElse(null);
        if (bank == null) {
            messages.send(sender, "errors.bank-not-found", Map.of("bank", args[0]));
            return true;
        }
        // Unlike the PIN and delete commands, the general banksystem.admin permission alone does
        // not allow this.
        if (!banker.hasPermission(bank.bankerPermission()) && !banker.hasPermission("banksystem.admin.bypass")) {
            messages.send(sender, "errors.no-permission");
            return true;
        }

        // getPlayerExact needs a full name that matches and an online player, so offline owners
        // cannot get an account here.
        Player owner = Bukkit.getPlayerExact(args[1]);
        if (owner == null) {
            messages.send(sender, "errors.player-not-online", Map.of("player", args[1]));
            return true;
        }

        // Both the owner and the acting banker are passed to the repository, and the card and
        // vault are built from the finished account, so they carry its data.
        Account account = accounts.create(bank.id(), owner, banker);
        ItemStack card = itemFactory.createCard(account);
        ItemStack vault = itemFactory.createVault(account);
        // The two items are handed over in one call, with giveOrDrop deciding per item whether it
        // fits or is dropped.
        InventoryUtil.giveOrDrop(banker, List.of(card, vault));

        // The bank display name is run through color() before it is inserted into the message.
        messages.send(
                sender,
                "success.account-created",
                Map.of(
                        "player", owner.getName(),
                        "bank", messages.color(bank.displayName()),
                        "card", account.cardNumber()
                )
        );
        sounds.play(banker, "card-admin");
        // The audit line records both parties, the bank, the account id and the card number, so
        // the new card can be traced later.
        audit.log("account-created banker=" + banker.getName() + " owner=" + owner.getName()
                + " bank=" + bank.id() + " account=" + account.id() + " card=" + account.cardNumber());
        return true;
    }

    @Override
    public List<String> onTabComplete(
            @NotNull CommandSender sender,
            @NotNull Command command,
            @NotNull String alias,
            String[] args
    ) {
        // Suggests bank ids by the lowercased prefix, so ids stored with capitals would never
        // match.
        if (args.length == 1) {
            return banks.all().stream()
                    .map(BankDefinition::id)
                    .filter(id -> id.startsWith(args[0].toLowerCase()))
                    .toList();
        }
        // Owner names are matched case-insensitively against online players only, and suggestions
        // keep their original case.
        if (args.length == 2) {
            List<String> names = new ArrayList<>();
            for (Player player : Bukkit.getOnlinePlayers()) {
                if (player.getName().toLowerCase().startsWith(args[1].toLowerCase())) {
                    names.add(player.getName());
                }
            }
            return names;
        }
        return List.of();
    }
}
