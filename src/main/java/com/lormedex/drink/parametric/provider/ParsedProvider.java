/*
 * Provider for simple word types. It hands the typed word to a parsing function and turns a parse
 * failure into a message naming the description, which also names the argument in usage lines.
 */
package com.lormedex.drink.parametric.provider;

import com.lormedex.drink.argument.CommandArg;
import com.lormedex.drink.exception.CommandExitMessage;
import com.lormedex.drink.parametric.DrinkProvider;

import java.lang.annotation.Annotation;
import java.util.List;
import java.util.function.Function;

import javax.annotation.Nonnull;

/**
 * Built-in provider that parses one word; a word the parser refuses stops the command with a
 * message naming it.
 *
 * @param <T> Parsed type
 */
public class ParsedProvider<T> extends DrinkProvider<T> {
    private final String description;
    private final Function<String, T> parser;

    /**
     * @param parser Throws IllegalArgumentException for a word that does not parse
     */
    public ParsedProvider(String description, Function<String, T> parser) {
        this.description = description;
        this.parser = parser;
    }

    public static boolean parseBoolean(String word) {
        // Case-insensitive: TRUE and False parse; anything else, such as "yes", throws so provide
        // reports it.
        return switch (word.toLowerCase()) {
            case "true" -> true;
            case "false" -> false;
            default -> throw new IllegalArgumentException(word);
        };
    }

    @Override
    public boolean doesConsumeArgument() {
        return true;
    }

    @Override
    public T provide(@Nonnull CommandArg arg, @Nonnull List<? extends Annotation> annotations) throws CommandExitMessage {
        try {
            return parser.apply(arg.get());
        } catch (IllegalArgumentException e) {
            throw new CommandExitMessage("\u00a7c'" + arg.get() + "' is not a valid " + description + ".");
        }
    }

    @Override
    public String argumentDescription() {
        return description;
    }
}
