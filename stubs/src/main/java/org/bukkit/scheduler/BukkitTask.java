// Stand-in for the Bukkit server API: a scheduled task.
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

/**
 * Offers only isCancelled and cancel, not Bukkit's getTaskId or getOwner.
 */
public final class BukkitTask {
    final int id;
    final Plugin owner;
    final Runnable task;
    final long dueTick;
    private boolean cancelled;

    BukkitTask(int id, Plugin owner, Runnable task, long dueTick) {
        this.id = id;
        this.owner = owner;
        this.task = task;
        this.dueTick = dueTick;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public void cancel() {
        cancelled = true;
    }
}
