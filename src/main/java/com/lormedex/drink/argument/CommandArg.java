/*
 * Immutable pair handed to DrinkProvider.provide for one parameter in one run.
 */
package com.lormedex.drink.argument;

import org.bukkit.command.CommandSender;

/**
 * The argument a provider turns into a value: the sender and the word typed for the parameter,
 * or null for a provider that consumes no word.
 */
public class CommandArg {
    private final CommandSender sender;
    /**
     * For a last argument it holds all remaining words joined by single spaces; for an OptArg
     * default, the default text.
     */
    private final String value;

    public CommandArg(CommandSender sender, String value) {
        this.sender = sender;
        this.value = value;
    }

    public CommandSender getSender() {
        return sender;
    }

    public String get() {
        return value;
    }
}
