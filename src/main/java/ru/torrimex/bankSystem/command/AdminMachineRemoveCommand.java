/*
 * Handles an admin command that removes the nearest machine of one type within a radius of 5.0
 * around the sending player. The type is fixed in the constructor, so each instance serves a
 * single type. ATMs go to AtmService and every other type goes to MerchantService. onCommand
 * checks the argument count, then permission, then that the sender is a player, and turns the
 * removal result into a message key.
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

import ru.torrimex.bankSystem.model.MachineType;
import ru.torrimex.bankSystem.service.AtmService;
import ru.torrimex.bankSystem.service.MerchantService;
import ru.torrimex.bankSystem.service.MessageService;

public final class AdminMachineRemoveCommand implements CommandExecutor, TabCompleter {
    /**
     * Decides which service performs the removal and which message-key family is used.
     */
    private final MachineType type;
    private final AtmService atms;
    private final MerchantService merchants;
    private final MessageService messages;

    public AdminMachineRemoveCommand(
            MachineType type,
            AtmService atms,
            MerchantService merchants,
            MessageService messages
    ) {
        this.type = type;
        this.atms = atms;
        this.merchants = merchants;
        this.messages = messages;
    }

    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label, String[] args) {
        // The argument count is checked before permission, so a non-admin who passes arguments
        // gets the usage message rather than no-permission.
        if (args.length != 0) {
            messages.send(sender, "errors.usage-admin-machine-remove", Map.of("command", label));
            return true;
        }
        if (!sender.hasPermission("banksystem.admin")) {
            messages.send(sender, "errors.no-permission");
            return true;
        }
        // Removal searches around the sender's position, so only a Player can be used and console
        // senders are rejected.
        if (!(sender instanceof Player player)) {
            messages.send(sender, "errors.player-only");
            return true;
        }
        if (type == MachineType.ATM) {
            AtmService.RemovalResult result = atms.adminRemoveNearest(player, 5.0);
            // A failed result becomes a key built from its enum name: a constant named X_Y maps to
            // errors.atm-remove-x-y, so each constant needs a matching message entry.
            messages.send(
                    sender,
                    result == AtmService.RemovalResult.REMOVED
                            ? "success.atm-admin-removed"
                            : "errors.atm-remove-" + result.name().toLowerCase(Locale.ROOT).replace('_', '-')
            );
            return true;
        }
        // Any type other than ATM is handed to MerchantService together with the type, using the
        // same 5.0 radius and the machine-remove key family.
        MerchantService.RemovalResult result = merchants.adminRemoveNearest(player, type, 5.0);
        messages.send(
                sender,
                result == MerchantService.RemovalResult.REMOVED
                        ? "success.machine-admin-removed"
                        : "errors.machine-remove-" + result.name().toLowerCase(Locale.ROOT).replace('_', '-')
        );
        return true;
    }

    @Override
    public List<String> onTabComplete(@NotNull CommandSender sender, @NotNull Command command, @NotNull String alias, String[] args) {
        // The command takes no arguments, so nothing is suggested.
        return List.of();
    }
}
