/*
 * Collects a card PIN through chat and, when it is correct, runs a continuation; the default
 * continuation opens the main bank GUI. start records a Session per player, sends a clickable
 * prompt and schedules a timeout. onChat hides the player's chat line and passes the text to
 * handlePin on the main thread. Each wrong PIN uses up an attempt, and the last one ends the
 * session and sets a cooldown that makes start refuse. guiService must be set before the
 * one-argument start's continuation runs.
 */
package ru.torrimex.bankSystem.service;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.HoverEvent;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.java.JavaPlugin;

import ru.torrimex.bankSystem.gui.BankGuiService;
import ru.torrimex.bankSystem.model.Account;
import ru.torrimex.bankSystem.util.PinHasher;

public final class PinSessionService implements Listener {
    private final JavaPlugin plugin;
    private final MessageService messages;
    private final SoundService sounds;
    /**
     * A concurrent map, because onChat reads it from the asynchronous chat thread.
     */
    private final Map<UUID, Session> sessions = new ConcurrentHashMap<>();
    /**
     * Written in handlePin, which runs on the main thread. Expired entries remain but are ignored
     * because start compares them with the current time.
     */
    private final Map<UUID, Long> cooldownUntil = new HashMap<>();
    private BankGuiService guiService;

    public PinSessionService(JavaPlugin plugin, MessageService messages, SoundService sounds) {
        this.plugin = plugin; this.messages = messages; this.sounds = sounds;
    }

    public void guiService(BankGuiService guiService) { this.guiService = guiService; }

    public void start(Player player, Account account) { start(player, account, () -> guiService.openMain(player, account)); }

    public void start(Player player, Account account, Runnable continuation) {
        long now = System.currentTimeMillis();
        long cooldown = cooldownUntil.getOrDefault(player.getUniqueId(), 0L);
        // Remaining seconds are rounded up: 1500 ms left gives (1500 + 999) / 1000 = 2.
        if (cooldown > now) {
            messages.send(player, "errors.pin-cooldown",
                    Map.of("seconds", Long.toString((cooldown - now + 999L) / 1000L)));
            return;
        }
        int attempts = plugin.getConfig().getInt("pin.max-attempts", 3);
        Session session = new Session(account, attempts, continuation);
        // Replaces any earlier session for this player; the earlier session's timeout then finds a
        // different object and does nothing.
        sessions.put(player.getUniqueId(), session);
        sendPinPrompt(player);
        sounds.play(player, "card-pin-request");
        // Seconds are converted to server ticks at 20 per second, so the default of 30 gives 600.
        long timeoutTicks = plugin.getConfig().getLong("pin.input-timeout-seconds", 30L) * 20L;
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            // The identity check lets the timeout end only this exact session, not one that
            // succeeded, was cancelled, or was replaced in the meantime.
            if (sessions.get(player.getUniqueId()) == session) {
                sessions.remove(player.getUniqueId());
                messages.send(player, "errors.pin-timeout");
                sounds.play(player, "card-pin-error");
            }
        }, timeoutTicks);
    }

    /** Отменяет активный ввод PIN-кода без наказания игрока. */
    public boolean cancel(Player player) {
        // Ends the session without using an attempt or setting a cooldown.
        Session removed = sessions.remove(player.getUniqueId());
        if (removed == null) return false;
        messages.send(player, "pin.cancelled");
        sounds.play(player, "card-pin-cancel");
        return true;
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onChat(AsyncPlayerChatEvent event) {
        Session session = sessions.get(event.getPlayer().getUniqueId()); if (session == null) return;
        // Cancelling keeps the PIN out of public chat. Verification is deferred to the main thread
        // with runTask because this event is asynchronous.
        event.setCancelled(true); String pin = event.getMessage().trim();
        Bukkit.getScheduler().runTask(plugin, () -> handlePin(event.getPlayer(), session, pin));
    }

    /**
     * Only the session is dropped on quit; any cooldown stays in force.
     */
    @EventHandler public void onQuit(PlayerQuitEvent event) { sessions.remove(event.getPlayer().getUniqueId()); }

    private void handlePin(Player player, Session session, String pin) {
        // The session may have ended by timeout, cancel or quit between the chat event and this
        // task.
        if (!sessions.containsKey(player.getUniqueId())) return;
        if (PinHasher.verify(session.account.id(), pin, session.account.pinHash())) {
            // The session is removed before the continuation runs, so the continuation may start a
            // new one.
            sessions.remove(player.getUniqueId()); sounds.play(player, "card-pin-success"); session.continuation.run(); return;
        }
        session.attemptsLeft--; sounds.play(player, "card-pin-error");
        // With the default of 3 attempts, the third wrong PIN ends the session and applies the
        // 60-second default cooldown.
        if (session.attemptsLeft <= 0) {
            sessions.remove(player.getUniqueId());
            long cooldownMillis = plugin.getConfig().getLong("pin.cooldown-seconds", 60L) * 1000L;
            cooldownUntil.put(player.getUniqueId(), System.currentTimeMillis() + cooldownMillis);
            messages.send(player, "errors.pin-cooldown", Map.of("seconds", Long.toString(cooldownMillis / 1000L)));
        } else messages.send(player, "errors.pin-wrong", Map.of("attempts", Integer.toString(session.attemptsLeft)));
    }

    private void sendPinPrompt(Player player) {
        TextComponent message = new TextComponent(TextComponent.fromLegacyText(
                messages.color(messages.raw("prefix") + messages.raw("errors.pin-required") + " ")));
        TextComponent cancel = new TextComponent(TextComponent.fromLegacyText(
                messages.color(messages.raw("pin.cancel-button"))));
        // Clicking the cancel part makes the client run this command.
        cancel.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/bankpincancel"));
        BaseComponent[] hoverText = TextComponent.fromLegacyText(messages.color(messages.raw("pin.cancel-hover")));
        cancel.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, hoverText));
        message.addExtra(cancel);
        player.spigot().sendMessage(message);
    }

    private static final class Session {
        /**
         * attemptsLeft is mutable and changes only in handlePin.
         */
        private final Account account; private final Runnable continuation; private int attemptsLeft;
        private Session(Account account, int attemptsLeft, Runnable continuation) {
            this.account = account; this.attemptsLeft = attemptsLeft; this.continuation = continuation;
        }
    }
}
