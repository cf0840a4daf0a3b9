package com.lormedex.drink.modifier;

import com.lormedex.drink.command.CommandExecution;
import com.lormedex.drink.exception.CommandExitMessage;
import com.lormedex.drink.parametric.CommandParameter;

import java.util.Optional;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Modifiers exists as a method to somehow, get an object and produce an output from it.
 * To be considered of different nature than a regular dependency, argument order can be tweaked to get
 * arguments at specific positions.
 *
 * @param <T> Modifier type
 */
public interface DrinkModifier<T> {
    /**
     * Modifies the given object.
     * @param executionContext Execution context
     * @param parameter Target parameter of the modifier
     * @param object Current object
     * @return Optional that can contain the modified object
     * @throws CommandExitMessage To send messages instead
     */
    Optional<T> modify(
            @Nonnull final CommandExecution executionContext,
            @Nonnull final CommandParameter parameter,
            @Nullable final T object
    ) throws CommandExitMessage;
}
