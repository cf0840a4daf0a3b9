// Stand-in for Bukkit's PlayerQuitEvent (Bukkit/Paper API).
package org.bukkit.event.player;

import org.bukkit.entity.Player;

public class PlayerQuitEvent extends PlayerEvent {
    /**
     * Bukkit's constructor also takes a quit message; this one has none.
     */
    public PlayerQuitEvent(Player player) {
        super(player);
    }
}
