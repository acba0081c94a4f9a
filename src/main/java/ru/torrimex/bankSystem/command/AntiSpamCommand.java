/*
 * Handles a command that reports or switches the anti-spam flag held by AntiSpamService. Arguments
 * are checked first and the admin permission second. With "on" or "off" the flag is set and the
 * change is written to the audit log, and every accepted call ends by telling the sender the
 * current state.
 */
package ru.torrimex.bankSystem.command;

import java.util.List;
import java.util.Locale;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.jetbrains.annotations.NotNull;

import ru.torrimex.bankSystem.service.AntiSpamService;
import ru.torrimex.bankSystem.service.AuditService;
import ru.torrimex.bankSystem.service.MessageService;

public final class AntiSpamCommand implements CommandExecutor, TabCompleter {
    private final AntiSpamService antiSpam;
    private final MessageService messages;
    private final AuditService audit;

    public AntiSpamCommand(AntiSpamService antiSpam, MessageService messages, AuditService audit) {
        this.antiSpam = antiSpam;
        this.messages = messages;
        this.audit = audit;
    }

    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label, String[] args) {
        // More than one argument, or one argument other than on or off in any case, gets the usage
        // message before permission is checked, so even a sender without permission sees usage for
        // malformed input.
        if (args.length > 1 || (args.length == 1 && !List.of("on", "off").contains(args[0].toLowerCase(Locale.ROOT)))) {
            messages.send(sender, "errors.usage-bankantispam");
            return true;
        }
        if (!sender.hasPermission("banksystem.admin")) {
            messages.send(sender, "errors.no-permission");
            return true;
        }
        if (args.length == 1) {
            antiSpam.enabled(args[0].equalsIgnoreCase("on"));
            // The logged value is read back from the service after setting, not taken from the
            // argument.
            audit.log("anti-spam actor=" + sender.getName() + " enabled=" + antiSpam.enabled());
        }
        // With no argument nothing changes, and the command only reports the current state.
        messages.send(sender, antiSpam.enabled() ? "success.antispam-enabled" : "success.antispam-disabled");
        return true;
    }

    @Override
    public List<String> onTabComplete(@NotNull CommandSender sender, @NotNull Command command, @NotNull String alias, String[] args) {
        if (args.length == 1) {
            // Offers on and off filtered by the lowercased text typed so far; an empty argument
            // matches both.
            return List.of("on", "off").stream().filter(option -> option.startsWith(args[0].toLowerCase(Locale.ROOT))).toList();
        }
        return List.of();
    }
}
