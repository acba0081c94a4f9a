/*
 * Gives the sending player one ATM machine item built by BankItemFactory. It refuses any
 * arguments, console senders, and players who are neither ATM admins nor bankers of a configured
 * bank. The item goes through InventoryUtil.giveOrDrop, so a full inventory does not stop it being
 * given.
 */
package ru.torrimex.bankSystem.command;

import java.util.List;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.jetbrains.annotations.NotNull;

import ru.torrimex.bankSystem.model.MachineType;
import ru.torrimex.bankSystem.service.BankItemFactory;
import ru.torrimex.bankSystem.service.MessageService;
import ru.torrimex.bankSystem.util.InventoryUtil;

public final class BankAtmModelCommand implements CommandExecutor, TabCompleter {
    private final JavaPlugin plugin;
    private final BankItemFactory items;
    private final MessageService messages;

    public BankAtmModelCommand(JavaPlugin plugin, BankItemFactory items, MessageService messages) {
        this.plugin = plugin;
        this.items = items;
        this.messages = messages;
    }

    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label, String[] args) {
        // Any argument at all is a usage error; this check comes before the player and permission
        // checks.
        if (args.length != 0) {
            messages.send(sender, "errors.usage-bankatmmodel");
            return true;
        }
        if (!(sender instanceof Player player)) {
            messages.send(sender, "errors.player-only");
            return true;
        }
        if (!allowed(player)) {
            messages.send(sender, "errors.no-permission");
            return true;
        }
        InventoryUtil.giveOrDrop(player, List.of(items.createMachineItem(plugin, MachineType.ATM)));
        messages.send(sender, "success.machine-item-given");
        return true;
    }

    @Override
    public List<String> onTabComplete(@NotNull CommandSender sender, @NotNull Command command, @NotNull String alias, String[] args) {
        return List.of();
    }

    /**
     * Any of the three admin permissions passes at once; otherwise the player must hold the banker
     * permission of at least one bank listed under the banks config section.
     */
    private boolean allowed(Player player) {
        if (player.hasPermission("banksystem.admin.atm") || player.hasPermission("banksystem.admin")
                || player.hasPermission("banksystem.admin.bypass")) {
            return true;
        }
        // The config is read on every call, so edited bank entries take effect without rebuilding
        // the command. A missing banks section leaves only the admin permissions.
        ConfigurationSection banks = plugin.getConfig().getConfigurationSection("banks");
        // Each bank's banker-permission is trimmed, and when unset it defaults to
        // banksystem.banker. plus the id, so a bank keyed gold checks banksystem.banker.gold.
        return banks != null && banks.getKeys(false).stream().anyMatch(id -> player.hasPermission(
                banks.getString(id + ".banker-permission", "banksystem.banker." + id).trim()));
    }
}
