// Stand-in for Bukkit's PlayerJoinEvent (Bukkit/Paper API).
package org.bukkit.event.player;

import org.bukkit.entity.Player;

public class PlayerJoinEvent extends PlayerEvent {
    /**
     * Bukkit's constructor also takes a join message; this one has none.
     */
    public PlayerJoinEvent(Player player) {
        super(player);
    }
}
