package com.lormedex.drink;

import com.lormedex.drink.command.DrinkAuthorizer;
import com.lormedex.drink.command.DrinkCommandContainer;
import com.lormedex.drink.modifier.DrinkModifier;
import com.lormedex.drink.parametric.binder.DrinkBinder;

import java.lang.annotation.Annotation;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * This is the core api for drink.
 *
 * @see Drink
 */
public interface CommandService {
    /**
     * Registers a new command
     *
     * @param instance An instance of the containing command
     * @param name     The name of the command
     * @param aliases  A list of names of aliases. Use null to indicate none
     * @return A command container for the registered command
     */
    DrinkCommandContainer register(
            @Nonnull final Object instance,
            @Nonnull final String name,
            @Nullable final String... aliases
    );

    /**
     * Registers a new subcommand
     *
     * @param parent         The {@link DrinkCommandContainer} for the parent
     * @param subcommandInstance An instance of the containing subcommand
     * @return A command container for the registered subcommand
     */
    DrinkCommandContainer registerSub(
            @Nonnull final DrinkCommandContainer parent,
            @Nonnull final Object subcommandInstance
    );

    /**
     * Registers all the commands to the server, and make them available for execution to players
     * This must be only done after all the commands have been registered
     *
     * @see CommandService#register(Object, String, String...)
     */
    void registerCommands();

    /**
     * Binds a custom variable class to a provider,
     * meaning that every method that has defined a parameter of the type {@code clazz}
     * will automatically use the provider to pass as the parameter
     *
     * @param clazz           The variable class
     * @return The binder
     */
    <T> DrinkBinder<T> bind(
            @Nonnull final Class<T> clazz
    );

    /**
     * Registers a modifier, meaning that for every defined parameter with the given annotation
     * it will pass the given argument into the modifier
     *
     * @param annotation Parameter annotation
     * @param clazz      Parameter class
     * @param modifier   Modifier's callback
     */
    <T> void registerModifier(
            @Nonnull final Class<? extends Annotation> annotation,
            @Nonnull final Class<T> clazz,
            @Nonnull final DrinkModifier<T> modifier
    );

    /**
     * @param name Command name/alias
     * @return The {@link DrinkCommandContainer} for the command matching {@code name},
     * or null if there isn't a command with a name that matches the given {@code name}.
     */
    @Nullable DrinkCommandContainer get(
            @Nonnull String name
    );

    /**
     * Sets the authorizer for this service.
     * @param authorizer new {@link DrinkAuthorizer}
     */
    void setAuthorizer(
            @Nonnull final DrinkAuthorizer authorizer
    );
}
