/*
 * Holds the sender of one command run. The service builds one per run and passes it to every
 * modifier call.
 */
package com.lormedex.drink.command;

import org.bukkit.command.CommandSender;

/**
 * The context of one run of a command, handed to modifiers.
 */
public class CommandExecution {
    private final CommandSender sender;

    public CommandExecution(CommandSender sender) {
        this.sender = sender;
    }

    public CommandSender getSender() {
        return sender;
    }
}
