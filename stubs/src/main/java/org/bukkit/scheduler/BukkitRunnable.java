// Stand-in for Bukkit's BukkitRunnable (Bukkit/Paper API).
package org.bukkit.scheduler;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

public abstract class BukkitRunnable implements Runnable {
    public BukkitTask runTask(Plugin plugin) {
        // Each call schedules it again; Bukkit throws if this runnable is already scheduled.
        return Bukkit.getScheduler().runTask(plugin, this);
    }
}
