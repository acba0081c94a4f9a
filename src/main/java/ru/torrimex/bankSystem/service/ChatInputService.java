/*
 * Captures a player's next chat line as the answer to a prompt. ask stores one handler per player,
 * and that player's next chat message is cancelled and consumed. The handler then runs on the main
 * server thread with the trimmed text. Quitting discards any waiting handler.
 */
package ru.torrimex.bankSystem.service;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.java.JavaPlugin;

public final class ChatInputService implements Listener {
    private final JavaPlugin plugin;
    private final MessageService messages;
    /**
     * A concurrent map is used because chat events arrive on async threads while ask and onQuit
     * run on the main thread.
     */
    private final Map<UUID, Consumer<String>> pending = new ConcurrentHashMap<>();

    public ChatInputService(JavaPlugin plugin, MessageService messages) {
        this.plugin = plugin;
        this.messages = messages;
    }

    public void ask(Player player, String promptPath, Consumer<String> handler) {
        // A new ask replaces any earlier handler for the same player, so only the latest prompt
        // gets the answer.
        pending.put(player.getUniqueId(), handler);
        messages.send(player, promptPath);
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onChat(AsyncPlayerChatEvent event) {
        // Removing the handler makes each one fire once; players with nothing pending chat
        // normally.
        Consumer<String> handler = pending.remove(event.getPlayer().getUniqueId());
        if (handler == null) return;
        event.setCancelled(true);
        String line = event.getMessage().trim();
        // The handler is scheduled onto the main thread, because chat is handled off it.
        Bukkit.getScheduler().runTask(plugin, () -> handler.accept(line));
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        pending.remove(event.getPlayer().getUniqueId());
    }
}
