// Stand-in for the Bukkit server API: runs tasks when the server ticks (20 ticks a second).
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

public final class BukkitScheduler {
    private final List<BukkitTask> pending = new ArrayList<>();
    private long currentTick;
    private int nextId = 1;

    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return runTaskLater(plugin, task, 0L);
    }

    /**
     * Schedules even for a plug-in that is not enabled, where Bukkit throws.
     */
    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        BukkitTask scheduled = new BukkitTask(nextId++, plugin, task, currentTick + Math.max(1L, delay));
        pending.add(scheduled);
        return scheduled;
    }

    public void cancelTasks(Plugin plugin) {
        pending.stream().filter(task -> task.owner == plugin).forEach(BukkitTask::cancel);
    }

    public void tick() {
        currentTick++;
        List<BukkitTask> due = pending.stream().filter(task -> task.dueTick <= currentTick)
                .sorted(Comparator.comparingLong((BukkitTask task) -> task.dueTick).thenComparingInt(task -> task.id))
                .toList();
        pending.removeAll(due);
        pending.removeIf(BukkitTask::isCancelled);
        for (BukkitTask task : due) {
            if (task.isCancelled()) {
                continue;
            }
            // Catches only runtime exceptions, so an Error escapes tick, whereas Bukkit logs any
            // Throwable from a task.
            try {
                task.task.run();
            } catch (RuntimeException exception) {
                Bukkit.getLogger().log(Level.WARNING, "Task #" + task.id + " for " + task.owner.getName()
                        + " generated an exception", exception);
            }
        }
    }
}
