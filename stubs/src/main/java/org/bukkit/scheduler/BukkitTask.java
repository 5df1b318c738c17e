// Stand-in for the Bukkit server API, written for LastLocation; not the real Bukkit.
package org.bukkit.scheduler;

import org.bukkit.plugin.java.JavaPlugin;

public class BukkitTask {
    final int id;
    final JavaPlugin plugin;
    final Runnable task;
    final long period;
    long nextTick;

    BukkitTask(int id, JavaPlugin plugin, Runnable task, long nextTick, long period) {
        this.id = id;
        this.plugin = plugin;
        this.task = task;
        this.nextTick = nextTick;
        this.period = period;
    }

    public int getTaskId() {
        return id;
    }
}
