/*
 * Default permission check the service calls before it parses or runs any command.
 */
package com.lormedex.drink.command;

import javax.annotation.Nonnull;

import org.bukkit.command.CommandSender;

/**
 * Decides whether a sender may run a command. This default checks the command's permission and
 * tells a refused sender so; replace it with {@link com.lormedex.drink.CommandService#setAuthorizer}.
 */
public class DrinkAuthorizer {
    public boolean isAuthorized(@Nonnull CommandSender sender, @Nonnull DrinkCommand command) {
        // An empty permission means the method had no Require, so the command always passes.
        if (command.permission().isEmpty() || sender.hasPermission(command.permission())) {
            return true;
        }
        // The service does nothing more on false, so this message is the sender's only reply.
        sender.sendMessage("\u00a7cYou do not have permission to run this command.");
        return false;
    }
}
