// Stand-in for Bukkit's Event (Bukkit/Paper API).
package org.bukkit.event;

/**
 * Unlike Bukkit's Event, there is no getHandlers method or HandlerList here.
 */
public abstract class Event {
}
