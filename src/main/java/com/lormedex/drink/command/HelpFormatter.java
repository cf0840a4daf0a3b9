package com.lormedex.drink.command;

import org.bukkit.command.CommandSender;

/**
 * Used to format the help command output
 */
public interface HelpFormatter {
    /**
     * Sends help for a command
     * @param sender Sender to send help to
     * @param container Command container to send help for
     */
    void sendHelpFor(CommandSender sender, DrinkCommandContainer container);
}
