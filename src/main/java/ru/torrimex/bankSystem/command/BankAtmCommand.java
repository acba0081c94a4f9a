/*
 * Implements an ATM command with create, remove and list subcommands, matched case-insensitively
 * against the first argument. create asks AtmService to make an ATM for the player when the sender
 * is a banker or holds the ATM admin permission, then writes an audit line. remove deletes the
 * nearest ATM within 5.0 and maps the result to a message key. list prints every stored ATM. An
 * unknown subcommand falls through to the usage message.
 */
package ru.torrimex.bankSystem.command;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

import ru.torrimex.bankSystem.model.AtmDefinition;
import ru.torrimex.bankSystem.service.AtmService;
import ru.torrimex.bankSystem.service.AuditService;
import ru.torrimex.bankSystem.service.BankRegistry;
import ru.torrimex.bankSystem.service.MessageService;

public final class BankAtmCommand implements CommandExecutor, TabCompleter {

    private final AtmService atms;
    private final MessageService messages;
    private final AuditService audit;
    private final BankRegistry banks;

    public BankAtmCommand(
            AtmService atms,
            MessageService messages,
            AuditService audit,
            BankRegistry banks
    ) {
        this.atms = atms;
        this.messages = messages;
        this.audit = audit;
        this.banks = banks;
    }

    @Override
    public boolean onCommand(
            @NotNull CommandSender sender,
            @NotNull Command command,
            @NotNull String label,
            String[] args
    ) {
        // One or two arguments are accepted overall; remove rejects a second argument, while
        // create and list ignore it.
        if (args.length < 1 || args.length > 2) {
            messages.send(sender, "errors.usage-bankatm");
            return true;
        }

        // create needs a Player because AtmService.create receives the player rather than a
        // location.
        if (args[0].equalsIgnoreCase("create")) {
            if (!(sender instanceof Player player)) {
                messages.send(sender, "errors.player-only");
                return true;
            }
            // Either banker status, as judged by BankRegistry, or the ATM admin permission is
            // enough; the general banksystem.admin permission is not checked on this path.
            if (!banks.isBanker(sender) && !sender.hasPermission("banksystem.admin.atm")) {
                messages.send(sender, "errors.no-permission");
                return true;
            }
            // An empty Optional means the ATM could not be placed, and the sender is told
            // machine-place-blocked.
            AtmDefinition atm = atms.create(player).orElse(null);
            if (atm == null) {
                messages.send(sender, "errors.machine-place-blocked");
                return true;
            }
            messages.send(sender, "success.atm-created");
            // The log is written only after a successful create and records the actor, the new ATM
            // id and its location key.
            audit.log("atm-created actor=" + sender.getName() + " atm=" + atm.id()
                    + " location=" + atm.location().asKey());
            return true;
        }

        if (args[0].equalsIgnoreCase("remove")) {
            if (args.length != 1) {
                messages.send(sender, "errors.usage-bankatm");
                return true;
            }
            if (!(sender instanceof Player player)) {
                messages.send(sender, "errors.player-only");
                return true;
            }
            // The result key is built from the enum name as in the admin command, so a constant
            // X_Y gives errors.atm-remove-x-y.
            AtmService.RemovalResult result = atms.removeNearest(player, 5.0);
            messages.send(
                    sender,
                    result == AtmService.RemovalResult.REMOVED
                            ? "success.atm-removed"
                            : "errors.atm-remove-" + result.name().toLowerCase(Locale.ROOT).replace('_', '-')
            );
            return true;
        }

        if (args[0].equalsIgnoreCase("list")) {
            // Either the ATM admin or the general admin permission allows listing, and there is no
            // player check, so the console can list.
            if (!sender.hasPermission("banksystem.admin.atm") && !sender.hasPermission("banksystem.admin")) {
                messages.send(sender, "errors.no-permission");
                return true;
            }
            // The prefix goes only on the header line. all() is called twice, once for the count
            // and once for the loop over the entries.
            sender.sendMessage(messages.text("prefix") + messages.text(
                    "success.atm-list-header",
                    Map.of("count", Integer.toString(atms.repository().all().size()))
            ));
            for (AtmDefinition atm : atms.repository().all()) {
                sender.sendMessage(messages.text(
                        "success.atm-list-entry",
                        Map.of("id", atm.id().toString(), "location", atm.location().asKey())
                ));
            }
            return true;
        }

        // Any other first argument, including an empty one, ends here.
        messages.send(sender, "errors.usage-bankatm");
        return true;
    }

    @Override
    public List<String> onTabComplete(
            @NotNull CommandSender sender,
            @NotNull Command command,
            @NotNull String alias,
            String[] args
    ) {
        // Suggests subcommands by lowercase prefix, so "Re" yields remove; later argument
        // positions get no suggestions.
        if (args.length == 1) {
            return List.of("create", "remove", "list").stream()
                    .filter(option -> option.startsWith(args[0].toLowerCase()))
                    .toList();
        }
        return List.of();
    }
}
