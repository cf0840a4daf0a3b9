/*
 * Static helper for message text; the private constructor prevents instances.
 */
package com.lormedex.metacoin.utils;

import org.bukkit.ChatColor;

public final class StringFormatter {

    private StringFormatter() {
    }

    /**
     * Turns the '&' colour codes written in messages.yml into the server's '§' codes.
     */
    public static String translate(String text) {
        // Only an '&' followed by a valid colour or format character is converted; any other '&'
        // stays.
        return ChatColor.translateAlternateColorCodes('&', text);
    }
}
