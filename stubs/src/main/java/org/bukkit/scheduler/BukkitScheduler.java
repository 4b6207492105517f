// Stand-in for Paper's API (see README.md): tasks run on the console's thread, when their tick has come.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.plugin.java.JavaPlugin;

public class BukkitScheduler {

    private record Task(long due, Runnable task) {
    }

    private final List<Task> tasks = new ArrayList<>();
    private long currentTick;

    /** Runs the task once the current console line is done. */
    public void runTask(JavaPlugin plugin, Runnable task) {
        runTaskLater(plugin, task, 0);
    }

    public void runTaskLater(JavaPlugin plugin, Runnable task, long delay) {
        tasks.add(new Task(currentTick + delay, task));
    }

    /** Runs every task that is due, in the order they were scheduled, with those that they schedule. */
    public void runDue() {
        for (Task next = due(); next != null; next = due()) {
            tasks.remove(next);
            next.task().run();
        }
    }

    public void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            currentTick++;
            runDue();
        }
    }

    private Task due() {
        return tasks.stream().filter(t -> t.due() <= currentTick).findFirst().orElse(null);
    }
}
