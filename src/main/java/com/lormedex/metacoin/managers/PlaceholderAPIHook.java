/*
 * Serves PlaceholderAPI placeholders under the "gettoni" identifier: the requesting player's
 * balance and name from the user cache, and the name or balance at a given position in the top
 * list. The top list is refreshed by an asynchronous timer started in the constructor. The timer
 * asks the data source for the configured number of entries (load-top, default 10) and swaps the
 * whole map into a volatile field when the future completes. Requests only read that field and
 * show "-" until the first load has finished.
 */
package com.lormedex.metacoin.managers;

import com.lormedex.metacoin.Gettoni;
import com.lormedex.metacoin.db.UserInfo;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;
import java.util.Map;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.jetbrains.annotations.NotNull;

public class PlaceholderAPIHook extends PlaceholderExpansion {

    private final Gettoni plugin;
    /**
     * Keyed by position as returned by getTopPlayers and null before the first load. It is
     * replaced whole, never edited, and volatile so request threads see the newest map.
     */
    private volatile Map<Integer, UserInfo> topPlayers;

    public PlaceholderAPIHook(Gettoni plugin) {
        this.plugin = plugin;
        loadTopTask();
    }

    @NotNull
    @Override
    public String getIdentifier() {
        return "gettoni";
    }

    @Override
    public @NotNull String getAuthor() {
        return "SampleAuthor";
    }

    @Override
    public @NotNull String getVersion() {
        return "1.0.0";
    }

    @Override
    public boolean persist() {
        // Returning true keeps the expansion registered when PlaceholderAPI reloads.
        return true;
    }

    @Override
    public boolean canRegister() {
        return true;
    }

    @Override
    public String onRequest(OfflinePlayer player, String params) {
        // These placeholders read only the cache, so a player who is not loaded, or no player,
        // shows "-".
        switch (params) {
            case "gettoni", "name" -> {
                UserInfo userInfo = player == null ? null : plugin.getUserCache().getUserInfo(player.getUniqueId());
                if (userInfo == null) {
                    return "-";
                }
                // The inner switch repeats the key to pick the field; the balance is printed raw,
                // so 1500 shows as "1500.0".
                switch (params) {
                    case "gettoni" -> {
                        return String.valueOf(userInfo.getBalance());
                    }
                    case "name" -> {
                        return userInfo.getPlayer();
                    }
                }
            }
        }

        if (params.startsWith("top_name_")) {
            // A suffix that is not an integer shows "-".
            int position;
            try {
                // For example, "top_name_3" gives 3. Zero or negative numbers parse but show "-"
                // unless the map happens to hold that key.
                position = Integer.parseInt(params.replace("top_name_", ""));
            } catch (NumberFormatException e) {
                return "-";
            }
            int count = plugin.getConfig().getInt("load-top", 10);
            if (topPlayers == null) {
                return "-";
            }
            // load-top is read on every request, so positions above the current setting show "-"
            // even if the map still holds them from an earlier refresh.
            if (position > count) {
                return "-";
            }
            if (topPlayers.containsKey(position)) {
                return topPlayers.get(position).getPlayer();
            } else {
                return "-";
            }
        }

        if (params.startsWith("top_value_")) {
            int position;
            try {
                position = Integer.parseInt(params.replace("top_value_", ""));
            } catch (NumberFormatException e) {
                return "-";
            }
            int count = plugin.getConfig().getInt("load-top", 10);
            if (topPlayers == null) {
                return "-";
            }
            if (position > count) {
                return "-";
            }
            if (topPlayers.containsKey(position)) {
                double balance = topPlayers.get(position).getBalance();
                DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.getDefault());
                symbols.setGroupingSeparator(',');
                symbols.setDecimalSeparator('.');
                // This formats with comma grouping and no decimals, so 1234567.89 rounds to
                // "1,234,568".
                DecimalFormat decimalFormat = new DecimalFormat("#,##0", symbols);
                return decimalFormat.format(balance);
            } else {
                return "-";
            }
        }

        // Returning null tells PlaceholderAPI that this placeholder is not handled here.
        return null;
    }

    private void loadTopTask() {
        // The first run starts at once, and later runs repeat every 20*60*5 = 6000 ticks, five
        // minutes at 20 ticks per second.
        Bukkit.getScheduler().runTaskTimerAsynchronously(plugin, () -> plugin.getDataSource().getTopPlayers(plugin.getConfig().getInt("load-top", 10)).thenAccept(topPlayers -> {
            this.topPlayers = topPlayers;
        }), 0, 20 * 60 * 5);
    }
}
