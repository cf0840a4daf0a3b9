/*
 * Immutable description of one command method, built at registration. It is used to invoke the
 * method, to check its permission and to print help.
 */
package com.lormedex.drink.command;

import com.lormedex.drink.parametric.CommandParameter;

import java.lang.reflect.Method;
import java.util.List;
import java.util.stream.Collectors;

/**
 * One {@link com.lormedex.drink.annotation.Command} method and its parameters.
 *
 * @param permission The {@link com.lormedex.drink.annotation.Require} value, or "" for none
 */
public record DrinkCommand(
        String name,
        String description,
        String usage,
        String permission,
        Object instance,
        Method method,
        List<CommandParameter> parameters
) {
    /**
     * @return The usage given in the annotation, or one made from the parameters: &lt;required&gt;,
     * [optional] and [-flag]
     */
    public String getUsage() {
        // Example: flag(@Sender, @Flag('s') boolean, String) gives "[-s] <text>". The sender
        // parameter takes no word and is left out. opt(@Sender, @OptArg int, @OptArg boolean)
        // gives "[integer] [true/false]". Flags keep their parameter position among the arguments.
        if (!usage.isEmpty()) {
            return usage;
        }
        return parameters.stream()
                .filter(p -> p.flag() != null || p.isPositional())
                .map(p -> p.flag() != null ? "[-" + p.flag().value() + "]"
                        : p.optional() != null ? "[" + p.provider().argumentDescription() + "]"
                        : "<" + p.provider().argumentDescription() + ">")
                .collect(Collectors.joining(" "));
    }
}
