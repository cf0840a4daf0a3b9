// Stand-in for PlaceholderAPI's PlaceholderExpansion: an expansion registers under its identifier.
package me.clip.placeholderapi.expansion;

import me.clip.placeholderapi.PlaceholderAPI;

import org.bukkit.OfflinePlayer;

public abstract class PlaceholderExpansion {

    public abstract String getIdentifier();

    public abstract String getAuthor();

    public abstract String getVersion();

    public boolean persist() {
        return false;
    }

    public boolean canRegister() {
        return true;
    }

    public String onRequest(OfflinePlayer player, String params) {
        // Gives null here; PlaceholderAPI's own class passes the request on to
        // onPlaceholderRequest.
        return null;
    }

    public boolean register() {
        return canRegister() && PlaceholderAPI.registerExpansion(this);
    }

    public void unregister() {
        PlaceholderAPI.unregisterExpansion(this);
    }
}
