/*
 * Writes a container's help as one chat message per sub-command, in the container's sorted order.
 */
package com.lormedex.drink.command;

import org.bukkit.command.CommandSender;

/**
 * The default help: one line per command, "/root name usage - description".
 */
public class DrinkHelpFormatter implements HelpFormatter {
    @Override
    public void sendHelpFor(CommandSender sender, DrinkCommandContainer container) {
        for (DrinkCommand command : container.getCommands().values()) {
            StringBuilder line = new StringBuilder("/").append(container.getName());
            for (String part : new String[]{command.name(), command.getUsage()}) {
                // Empty parts are skipped, so the "" command with no usage prints "/root -
                // description" with no double space. Example: "/probe flag [-s] <text> - A flag".
                if (!part.isEmpty()) {
                    line.append(' ').append(part);
                }
            }
            sender.sendMessage(line.append(" - ").append(command.description()).toString());
        }
    }
}
