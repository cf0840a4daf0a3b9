/*
 * Keeps the user cache in step with who is online. On join it looks the player up in the data
 * source asynchronously, creates a zero-balance entry for a first-time player and rewrites the
 * stored name when it differs, then caches the record. On quit it drops the cached entry.
 * Constructing the listener also schedules a one-off load of every player already online, so
 * players present when the plugin enables are cached too.
 */
package com.lormedex.metacoin.events;

import com.lormedex.metacoin.Gettoni;
import com.lormedex.metacoin.db.DataSource;
import com.lormedex.metacoin.db.UserInfo;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

public class PlayerJoinListener implements Listener {

    private final Gettoni plugin;

    public PlayerJoinListener(Gettoni plugin) {
        this.plugin = plugin;
        loadOnlineUsers();
    }

    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        loadUser(event.getPlayer());
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        plugin.getUserCache().unloadUser(event.getPlayer().getUniqueId());
    }

    private void loadUser(Player player) {
        DataSource dataSource = plugin.getDataSource();
        try {
            // The callback runs when the lookup's future completes; a null result means there is
            // no stored record for this UUID.
            dataSource.getUserInfo(player.getUniqueId()).thenAccept(userInfo -> {
                plugin.getLogger().warning("Loading player " + player.getUniqueId() + "(" + player.getName() + ") from dataSource: " + (userInfo == null ? "not found" : "found"));
                if (userInfo == null) {
                    plugin.getLogger().info("Player " + player.getUniqueId() + "(" + player.getName() + ") not found in dataSource, creating new entry");
                    // New players start at a balance of 0, and this same object is the one that
                    // gets cached below.
                    userInfo = new UserInfo(player.getName(), player.getUniqueId(), 0);
                    dataSource.createUserInfo(userInfo.getUuid(), userInfo.getPlayer(), userInfo.getBalance());
                }

                // The comparison ignores case, so a change only in letter case (for example
                // "steve" to "Steve") keeps the stored name; any other change writes a new record
                // that keeps the balance.
                if (!userInfo.getPlayer().equalsIgnoreCase(player.getName())) {
                    String oldName = userInfo.getPlayer();
                    userInfo = new UserInfo(player.getName(), player.getUniqueId(), userInfo.getBalance());
                    dataSource.updateUserInfo(userInfo);
                    plugin.getLogger().warning("Player " + player.getUniqueId() + "(" + player.getName() + ") name changed, updating entry from " + oldName + " to " + player.getName());
                }

                // A player who quit before the load ended is not cached.
                if (Bukkit.getOnlinePlayers().contains(player)) {
                    plugin.getUserCache().addUserInfo(userInfo);
                }
            }).exceptionally(e -> {
                plugin.getLogger().severe("Could not load player " + player.getUniqueId() + "(" + player.getName() + ") from dataSource");
                plugin.getLogger().severe("Error message: " + e.getMessage());
                // Returning null ends the chain, so the failure is only logged and the player
                // stays uncached.
                return null;
            });
        } catch (Exception e) {
            plugin.getLogger().severe("Could not load player " + player.getUniqueId() + "(" + player.getName() + ") from dataSource");
            plugin.getLogger().severe("Error message: " + e.getMessage());
        }
    }

    private void loadOnlineUsers() {
        // Delays by 20 ticks, about one second on a server running at 20 ticks per second.
        plugin.getServer().getScheduler().runTaskLater(plugin, () -> Bukkit.getOnlinePlayers().forEach(this::loadUser), 20L);
    }


}
