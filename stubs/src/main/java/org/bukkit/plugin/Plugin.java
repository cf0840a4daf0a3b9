// Stand-in for Bukkit's Plugin interface (Bukkit/Paper API).
package org.bukkit.plugin;

public interface Plugin {
    String getName();
}
