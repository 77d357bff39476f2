// Stand-in for the game server's plug-in API: the server's task clock. Tasks run only when the ticks advance,
// at the earliest on the next tick, never inside the call that schedules them.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.plugin.java.JavaPlugin;

public class BukkitScheduler {
    private final List<BukkitTask> tasks = new ArrayList<>();
    private long currentTick;

    public BukkitTask runTask(JavaPlugin plugin, Runnable action) {
        return schedule(action, 1, 0);
    }

    public BukkitTask runTaskLater(JavaPlugin plugin, Runnable action, long delay) {
        return schedule(action, delay, 0);
    }

    public BukkitTask runTaskTimer(JavaPlugin plugin, Runnable action, long delay, long period) {
        return schedule(action, delay, Math.max(1, period));
    }

    private BukkitTask schedule(Runnable action, long delay, long period) {
        BukkitTask task = new BukkitTask(action, currentTick + Math.max(1, delay), period);
        tasks.add(task);
        return task;
    }

    /** Advances one tick and runs every task that is due, in the order they were scheduled. */
    public void tick() {
        currentTick++;
        for (BukkitTask task : List.copyOf(tasks)) {
            if (task.isCancelled() || task.nextTick > currentTick) {
                continue;
            }
            if (task.period > 0) {
                task.nextTick += task.period;
            } else {
                task.cancel();
            }
            task.action.run();
        }
        tasks.removeIf(BukkitTask::isCancelled);
    }

    public void cancelTasks() {
        tasks.forEach(BukkitTask::cancel);
        tasks.clear();
    }
}
