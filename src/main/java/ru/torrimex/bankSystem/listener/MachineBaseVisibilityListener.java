/*
 * Refreshes which machine bases are hidden from a player after a join, a world change or a
 * teleport, using MachineVisualService.refreshHiddenBases. The refresh runs at MONITOR priority
 * and is scheduled, so it comes after other handlers of the event.
 */
package ru.torrimex.bankSystem.listener;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.plugin.java.JavaPlugin;

import ru.torrimex.bankSystem.service.MachineVisualService;

public final class MachineBaseVisibilityListener implements Listener {
    private final JavaPlugin plugin;
    private final MachineVisualService visuals;

    public MachineBaseVisibilityListener(JavaPlugin plugin, MachineVisualService visuals) {
        this.plugin = plugin;
        this.visuals = visuals;
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoin(PlayerJoinEvent event) {
        refreshLater(event.getPlayer());
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onWorldChange(PlayerChangedWorldEvent event) {
        refreshLater(event.getPlayer());
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onTeleport(PlayerTeleportEvent event) {
        // Cancelled teleports are skipped through ignoreCancelled, so only a real move triggers a
        // refresh.
        refreshLater(event.getPlayer());
    }

    private void refreshLater(Player player) {
        // runTask runs on a later server tick, after the event has finished. The online check
        // skips players who left before it ran.
        plugin.getServer().getScheduler().runTask(plugin, () -> {
            if (player.isOnline()) visuals.refreshHiddenBases(player);
        });
    }
}
