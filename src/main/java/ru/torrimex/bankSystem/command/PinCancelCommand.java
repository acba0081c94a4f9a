/*
 * Lets a player end their PIN session through PinSessionService.cancel and refuses console
 * senders. The command replies with an error only when cancel returns false, meaning there was no
 * session to end.
 */
package ru.torrimex.bankSystem.command;

import java.util.List;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

import ru.torrimex.bankSystem.service.MessageService;
import ru.torrimex.bankSystem.service.PinSessionService;

public final class PinCancelCommand implements CommandExecutor, TabCompleter {
    private final PinSessionService pinSessions;
    private final MessageService messages;

    public PinCancelCommand(PinSessionService pinSessions, MessageService messages) {
        this.pinSessions = pinSessions;
        this.messages = messages;
    }

    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label, String[] args) {
        if (!(sender instanceof Player player)) {
            messages.send(sender, "errors.player-only");
            return true;
        }
        // A successful cancel sends no message from this command, and any arguments are ignored.
        if (!pinSessions.cancel(player)) {
            messages.send(sender, "errors.pin-no-session");
        }
        return true;
    }

    @Override
    public List<String> onTabComplete(@NotNull CommandSender sender, @NotNull Command command, @NotNull String alias, String[] args) {
        // Never suggests any arguments.
        return List.of();
    }
}
