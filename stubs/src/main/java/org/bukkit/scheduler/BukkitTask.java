// Stand-in for the game server's plug-in API: a scheduled task, once or repeating, until cancelled.
package org.bukkit.scheduler;

public class BukkitTask {
    final Runnable action;
    final long period;
    long nextTick;
    private boolean cancelled;

    BukkitTask(Runnable action, long nextTick, long period) {
        this.action = action;
        this.nextTick = nextTick;
        this.period = period;
    }

    public void cancel() {
        cancelled = true;
    }

    public boolean isCancelled() {
        return cancelled;
    }
}
