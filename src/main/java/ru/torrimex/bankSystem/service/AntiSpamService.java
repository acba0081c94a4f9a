/*
 * Throttles how often each player may interact, using one cooldown read once from config. accept
 * both checks a player's deadline and stamps a new one, forget drops one player's entry, and the
 * enabled setter clears every entry and saves the new flag to config.
 */
package ru.torrimex.bankSystem.service;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.plugin.java.JavaPlugin;

public final class AntiSpamService {

    private final JavaPlugin plugin;
    private final Map<UUID, Long> interactionCooldowns = new HashMap<>();
    private final long interactionCooldownNanos;
    private boolean enabled;

    public AntiSpamService(JavaPlugin plugin) {
        this.plugin = plugin;
        this.enabled = plugin.getConfig().getBoolean("anti-spam.enabled", true);
        // The configured value is clamped to 100..60000 ms, so 10 becomes 100 ms and 90000 becomes
        // 60000 ms. The default is 1000 ms.
        long millis = Math.min(60_000L, Math.max(100L, plugin.getConfig().getLong("cash-register.interaction-cooldown-milliseconds", 1_000L)));
        this.interactionCooldownNanos = millis * 1_000_000L;
    }

    public boolean accept(UUID playerId) {
        if (!enabled) {
            return true;
        }

        long now = System.nanoTime();
        Long until = interactionCooldowns.get(playerId);

        // A rejected call leaves the stored deadline as it is, so only accepted calls restart the
        // window.
        if (until != null && until > now) {
            return false;
        }

        interactionCooldowns.put(playerId, now + interactionCooldownNanos);
        return true;
    }

    public void forget(UUID playerId) {
        interactionCooldowns.remove(playerId);
    }

    public boolean enabled() {
        return enabled;
    }

    public void enabled(boolean value) {
        this.enabled = value;
        interactionCooldowns.clear();
        plugin.getConfig().set("anti-spam.enabled", value);
        plugin.saveConfig();
    }
}
