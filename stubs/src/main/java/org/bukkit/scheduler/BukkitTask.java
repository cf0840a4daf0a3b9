// Stand-in for Bukkit's BukkitTask (Bukkit/Paper API): the handle of a scheduled task; no caller uses a member of it.
package org.bukkit.scheduler;

/**
 * Bukkit's BukkitTask has getTaskId and cancel; this one has no members.
 */
public interface BukkitTask {
}
