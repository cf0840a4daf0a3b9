// Stand-in for Bukkit's OfflinePlayer (Bukkit/Paper API).
package org.bukkit;

import java.util.UUID;

public interface OfflinePlayer {
    String getName();

    UUID getUniqueId();
}
