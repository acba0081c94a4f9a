/*
 * Runs a timed click minigame: the player sees a grid of panes and must click every highlighted
 * one before a timeout. Each session gets a random id stored in its menu holder and in two maps,
 * one by session id and one from the player to that session, so a player has at most one session.
 * Every ending (success, timeout, closing the menu, quitting, or plugin shutdown) goes through
 * finish, which removes the session first so only the first ending reaches the caller's callback.
 */
package ru.torrimex.bankSystem.service;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.java.JavaPlugin;

import ru.torrimex.bankSystem.api.HackChallenge;
import ru.torrimex.bankSystem.api.HackOutcome;
import ru.torrimex.bankSystem.gui.HackMenuHolder;

public final class HackMinigameService implements Listener {
    private final JavaPlugin plugin;
    private final SoundService sounds;
    private final Map<UUID, Session> byId = new HashMap<>();
    private final Map<UUID, UUID> byPlayer = new HashMap<>();
    /**
     * Set by shutdown so that no new sessions start and close events caused by shutdown are
     * ignored.
     */
    private boolean disabling;

    public HackMinigameService(JavaPlugin plugin, SoundService sounds) {
        this.plugin = plugin;
        this.sounds = sounds;
    }

    public boolean start(Player player, HackChallenge challenge, Consumer<HackOutcome> callback) {
        if (disabling || !player.isOnline() || byPlayer.containsKey(player.getUniqueId())) return false;
        // Precondition: panels must not exceed rows × 9, otherwise subList throws. Taking the
        // first panels entries of a shuffled list picks distinct random slots.
        int slots = challenge.rows() * 9;
        List<Integer> shuffled = new ArrayList<>();
        for (int i = 0; i < slots; i++) shuffled.add(i);
        Collections.shuffle(shuffled);
        Set<Integer> active = new HashSet<>(shuffled.subList(0, challenge.panels()));
        UUID sessionId = UUID.randomUUID();
        HackMenuHolder holder = new HackMenuHolder(sessionId, player.getUniqueId(), active);
        Inventory inventory = Bukkit.createInventory(holder, slots, challenge.title());
        holder.inventory(inventory);
        ItemStack red = pane(Material.RED_STAINED_GLASS_PANE, challenge.activeItemName());
        ItemStack filler = pane(Material.BLACK_STAINED_GLASS_PANE, " ");
        for (int slot = 0; slot < slots; slot++) {
            inventory.setItem(slot, active.contains(slot) ? red : filler);
        }
        Session session = new Session(sessionId, player.getUniqueId(), challenge.completeItemName(), callback);
        byId.put(sessionId, session);
        byPlayer.put(player.getUniqueId(), sessionId);
        player.openInventory(inventory);
        // Timeout in seconds converted to ticks at 20 per second, so 30 seconds gives 600. The
        // task is never cancelled; if the session already ended, finish finds nothing and returns.
        Bukkit.getScheduler().runTaskLater(plugin,
                () -> finish(sessionId, HackOutcome.FAILED, true),
                challenge.timeoutSeconds() * 20L);
        return true;
    }

    public void shutdown() {
        disabling = true;
        // Iterates over a copy because finish removes entries from byId during the loop.
        for (UUID id : List.copyOf(byId.keySet())) finish(id, HackOutcome.CANCELLED, true);
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onClick(InventoryClickEvent event) {
        if (!(event.getInventory().getHolder() instanceof HackMenuHolder holder)) return;
        event.setCancelled(true);
        // Clicks from anyone other than the session's player are cancelled but otherwise ignored.
        if (!(event.getWhoClicked() instanceof Player player) || !player.getUniqueId().equals(holder.playerId())) {
            return;
        }
        Session session = byId.get(holder.sessionId());
        if (session == null) return;
        int slot = event.getRawSlot();
        // Out-of-range slots are rejected, and the holder decides whether a click counts; only a
        // counted click turns the pane green.
        if (slot < 0 || slot >= event.getInventory().getSize() || !holder.click(slot)) return;
        event.getInventory().setItem(slot, pane(Material.LIME_STAINED_GLASS_PANE, session.completeItemName()));
        sounds.play(player, "robbery-panel");
        if (!holder.complete()) return;
        finish(holder.sessionId(), HackOutcome.SUCCESS, false);
        // Closing a menu inside its own click event is unsafe, so the view closes on the next tick.
        Bukkit.getScheduler().runTask(plugin, () -> {
            if (player.getOpenInventory().getTopInventory().getHolder() == holder) player.closeInventory();
        });
    }

    @EventHandler
    public void onClose(InventoryCloseEvent event) {
        if (disabling || !(event.getInventory().getHolder() instanceof HackMenuHolder holder)) return;
        // finish removes the session before closing the menu, so the close event raised by that
        // closeInventory finds no session here and does not report a second outcome.
        if (byId.containsKey(holder.sessionId())) finish(holder.sessionId(), HackOutcome.FAILED, false);
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        UUID id = byPlayer.get(event.getPlayer().getUniqueId());
        if (id != null) finish(id, HackOutcome.FAILED, false);
    }

    private void finish(UUID id, HackOutcome outcome, boolean close) {
        Session session = byId.remove(id);
        if (session == null) return;
        // Removes the player mapping only if it still points to this session.
        byPlayer.remove(session.playerId(), id);
        Player player = Bukkit.getPlayer(session.playerId());
        // Closes the view only when the player's open menu belongs to this same session, leaving
        // any other open inventory alone.
        if (close && player != null
                && player.getOpenInventory().getTopInventory().getHolder() instanceof HackMenuHolder holder
                && holder.sessionId().equals(id)) {
            player.closeInventory();
        }
        // A throwing callback is logged instead of escaping, so the shutdown loop and event
        // handling continue.
        try {
            session.callback().accept(outcome);
        } catch (RuntimeException exception) {
            plugin.getLogger().severe("Hack callback failed: " + exception.getMessage());
        }
    }

    private static ItemStack pane(Material material, String name) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName(name);
        item.setItemMeta(meta);
        return item;
    }

    private record Session(UUID id, UUID playerId, String completeItemName,
                           Consumer<HackOutcome> callback) {
    }
}
