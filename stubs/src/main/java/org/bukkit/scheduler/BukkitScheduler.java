// Stand-in for the Bukkit server API, written for LastLocation; not the real Bukkit.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Sync tasks run on the server thread at their tick; async tasks run at once on other threads.
 */
public class BukkitScheduler {
    private final List<BukkitTask> tasks = new ArrayList<>();
    private final ExecutorService async = Executors.newCachedThreadPool();
    private long currentTick;
    private int lastId;

    /**
     * Accepts disabled plugins; Bukkit throws when a disabled plugin schedules a task.
     */
    private synchronized BukkitTask add(JavaPlugin plugin, Runnable task, long delay, long period) {
        BukkitTask t = new BukkitTask(++lastId, plugin, task, currentTick + Math.max(1, delay), period);
        tasks.add(t);
        return t;
    }

    public BukkitTask runTask(JavaPlugin plugin, Runnable task) {
        return add(plugin, task, 0, 0);
    }

    public BukkitTask runTaskLater(JavaPlugin plugin, Runnable task, long delay) {
        return add(plugin, task, delay, 0);
    }

    public BukkitTask runTaskTimer(JavaPlugin plugin, Runnable task, long delay, long period) {
        return add(plugin, task, delay, Math.max(1, period));
    }

    public BukkitTask runTaskAsynchronously(JavaPlugin plugin, Runnable task) {
        BukkitTask t;
        synchronized (this) {
            t = new BukkitTask(++lastId, plugin, task, currentTick, 0);
        }
        async.execute(() -> run(t));
        return t;
    }

    public synchronized void cancelTask(int id) {
        tasks.removeIf(t -> t.id == id);
    }

    public synchronized void cancelTasks(JavaPlugin plugin) {
        tasks.removeIf(t -> t.plugin == plugin);
    }

    /**
     * Advances time by one tick and runs the sync tasks that are due.
     */
    public void tick() {
        List<BukkitTask> due = new ArrayList<>();
        synchronized (this) {
            currentTick++;
            for (BukkitTask t : new ArrayList<>(tasks)) {
                if (t.nextTick > currentTick) continue;
                due.add(t);
                if (t.period > 0) t.nextTick += t.period;
                else tasks.remove(t);
            }
        }
        due.forEach(this::run);
    }

    private void run(BukkitTask t) {
        try {
            t.task.run();
        } catch (RuntimeException e) {
            Bukkit.getServer().print("Task " + t.id + " failed: " + e);
        }
    }

    /**
     * Waits for the async work already started, then takes no more.
     */
    public void shutdown() throws InterruptedException {
        async.shutdown();
        async.awaitTermination(30, TimeUnit.SECONDS);
    }
}
