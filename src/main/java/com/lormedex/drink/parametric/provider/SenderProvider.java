/*
 * Provider that fills a parameter with the sender itself, without a typed word, and stops the
 * command when the sender is of another type.
 */
package com.lormedex.drink.parametric.provider;

import com.lormedex.drink.argument.CommandArg;
import com.lormedex.drink.exception.CommandExitMessage;
import com.lormedex.drink.parametric.DrinkProvider;

import java.lang.annotation.Annotation;
import java.util.List;

import javax.annotation.Nonnull;

import org.bukkit.command.CommandSender;

/**
 * Built-in provider for {@link com.lormedex.drink.annotation.Sender} parameters: gives the sender,
 * and refuses a sender that is not of the parameter's type, such as the console for a Player.
 *
 * @param <T> Sender type
 */
public class SenderProvider<T extends CommandSender> extends DrinkProvider<T> {
    private final Class<T> type;

    public SenderProvider(Class<T> type) {
        this.type = type;
    }

    @Override
    public boolean doesConsumeArgument() {
        // No word is consumed, so a sender parameter never takes a positional word and never shows
        // in usage or tab completion.
        return false;
    }

    @Override
    public T provide(@Nonnull CommandArg arg, @Nonnull List<? extends Annotation> annotations) throws CommandExitMessage {
        if (!type.isInstance(arg.getSender())) {
            // Example: the console running a command with a Player parameter gets "Only a player
            // can run this command.".
            throw new CommandExitMessage("\u00a7cOnly a " + type.getSimpleName().toLowerCase() + " can run this command.");
        }
        return type.cast(arg.getSender());
    }

    @Override
    public String argumentDescription() {
        // Only the lower-case simple type name; usage lines never show it, since non-positional
        // parameters are filtered out.
        return type.getSimpleName().toLowerCase();
    }
}
