// Stand-in for Bukkit's Listener marker interface (Bukkit/Paper API).
package org.bukkit.event;

public interface Listener {
}
