/*
 * Handles a machine command bound to one MachineType. With no argument it gives a permitted player
 * that type's machine item. With "remove" it asks MerchantService to remove the nearest machine of
 * the type within 5.0 and returns the item when that works. Other outcomes are reported under a
 * message key built from the RemovalResult name.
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
import org.bukkit.plugin.java.JavaPlugin;
import org.jetbrains.annotations.NotNull;

import ru.torrimex.bankSystem.model.MachineType;
import ru.torrimex.bankSystem.service.BankItemFactory;
import ru.torrimex.bankSystem.service.MerchantService;
import ru.torrimex.bankSystem.service.MessageService;
import ru.torrimex.bankSystem.util.InventoryUtil;

public final class MerchantCommand implements CommandExecutor, TabCompleter {
    private final JavaPlugin plugin;
    private final MachineType type;
    private final MerchantService merchants;
    private final BankItemFactory items;
    private final MessageService messages;

    public MerchantCommand(JavaPlugin plugin, MachineType type, MerchantService merchants, BankItemFactory items,
                           MessageService messages) {
        this.plugin = plugin;
        this.type = type;
        this.merchants = merchants;
        this.items = items;
        this.messages = messages;
    }

    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label, String[] args) {
        // The usage message gets the label, so it names the alias the player actually typed.
        if (args.length > 1 || (args.length == 1 && !args[0].equalsIgnoreCase("remove"))) {
            messages.send(sender, "errors.usage-machine", Map.of("command", label));
            return true;
        }
        if (!(sender instanceof Player player)) {
            messages.send(sender, "errors.player-only");
            return true;
        }
        // The remove path makes no admin check here; whether removal happens is decided inside
        // removeNearest and reported through its result.
        if (args.length == 1) {
            MerchantService.RemovalResult result = merchants.removeNearest(player, type, 5.0);
            if (result == MerchantService.RemovalResult.REMOVED) {
                // The item goes back only on REMOVED, so a failed removal never hands out a
                // machine item.
                InventoryUtil.giveOrDrop(player, List.of(items.createMachineItem(plugin, type)));
                messages.send(sender, "success.machine-removed");
            } else {
                // The constant name is lowercased and underscores become hyphens, so a constant
                // named A_B would map to errors.machine-remove-a-b; each non-REMOVED constant
                // needs a matching message key.
                messages.send(sender, "errors.machine-remove-" + result.name().toLowerCase(Locale.ROOT).replace('_', '-'));
            }
            return true;
        }
        // Permission to take a fresh item is decided per machine type by MerchantService.admin.
        if (!merchants.admin(player, type)) {
            messages.send(sender, "errors.no-permission");
            return true;
        }
        InventoryUtil.giveOrDrop(player, List.of(items.createMachineItem(plugin, type)));
        messages.send(sender, "success.machine-item-given");
        return true;
    }

    @Override
    public List<String> onTabComplete(@NotNull CommandSender sender, @NotNull Command command, @NotNull String alias, String[] args) {
        // Suggests remove only while the typed text is a prefix of it; an empty argument matches.
        if (args.length == 1 && "remove".startsWith(args[0].toLowerCase(Locale.ROOT))) {
            return List.of("remove");
        }
        return List.of();
    }
}
