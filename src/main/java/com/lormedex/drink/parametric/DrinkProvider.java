/*
 * Base class for everything that fills a command parameter. The service resolves one provider per
 * parameter at registration. It then calls provide once per run, with the parameter's word when
 * the provider consumes one and null otherwise.
 */
package com.lormedex.drink.parametric;

import com.lormedex.drink.argument.CommandArg;
import com.lormedex.drink.exception.CommandExitMessage;

import java.lang.annotation.Annotation;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.bukkit.command.CommandSender;

/**
 * Turns a command argument into a parameter value of type T.
 *
 * @param <T> Provided type
 */
public abstract class DrinkProvider<T> {
    /**
     * @return false when the value comes from the sender alone and takes no word
     */
    public abstract boolean doesConsumeArgument();

    /**
     * @return true to run the commands that use this provider off the main thread
     */
    public boolean isAsync() {
        // One provider returning true moves the whole run of every command that uses it off the
        // main thread, the other parameters and the method call included.
        return false;
    }

    /**
     * @param arg         The sender and the word typed
     * @param annotations The parameter's annotations
     * @return The value, or null when none matches
     * @throws CommandExitMessage To stop the command with a message
     */
    @Nullable
    public abstract T provide(@Nonnull CommandArg arg, @Nonnull List<? extends Annotation> annotations) throws CommandExitMessage;

    /**
     * @return The name of the argument in generated usage lines
     */
    public abstract String argumentDescription();

    /**
     * @return The completions offered for the word being typed
     */
    public List<String> getSuggestions(CommandSender sender, @Nonnull String prefix) {
        // Tab completion asks only the providers of positional parameters; by default they offer
        // nothing.
        return List.of();
    }
}
