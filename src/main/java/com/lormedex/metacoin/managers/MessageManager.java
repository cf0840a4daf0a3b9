/*
 * Builds player-facing text from the message configuration. get looks up a key, puts the
 * configured prefix in front, fills in the placeholders and passes the result through
 * StringFormatter.translate. The currency name and symbol come from the main plugin config and
 * fall back to defaults when missing.
 */
package com.lormedex.metacoin.managers;

import com.lormedex.metacoin.Gettoni;
import com.lormedex.metacoin.utils.StringFormatter;

import org.bukkit.configuration.file.FileConfiguration;

public class MessageManager {

    private final Gettoni plugin;
    private final FileConfiguration messages;
    private final MessageConfig messageConfig;

    public void reload() {
        messageConfig.createMessageConfig();
    }

    public MessageManager(Gettoni plugin) {
        this.plugin = plugin;
        this.messageConfig = new MessageConfig(plugin);
        messageConfig.createMessageConfig();
        this.messages = messageConfig.getMessageConfig();
    }

    public String get(String key, String player, String amount) {
        // A missing key or prefix is concatenated as the text "null" rather than failing.
        return StringFormatter.translate(format(getPrefix() + messages.getString(key), player, amount));
    }

    public String getPrefix() {
        return messages.getString("prefix");
    }

    /**
     * For example, "{player} got {amount}" with "p1" and "5.0" becomes "p1 got 5.0"; placeholders
     * with no match are left untouched.
     */
    public String format(String message, String player, String amount) {
        return message.replace("{player}", player)
                .replace("{amount}", amount)
                .replace("{currency-name}", getCurrencyName())
                .replace("{currency-symbol}", getCurrencySymbol());
    }

    public String getCurrencyName() {
        // When the key is absent, "gettoni" is used, and "&6G" is used for the symbol below.
        return plugin.getConfig().getString("currency-name") == null ? "gettoni" : plugin.getConfig().getString("currency-name");
    }

    public String getCurrencySymbol() {
        return plugin.getConfig().getString("currency-symbol") == null ? "&6G" : plugin.getConfig().getString("currency-symbol");
    }
}
