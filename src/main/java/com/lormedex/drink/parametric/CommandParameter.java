/*
 * Immutable description of one method parameter, built at registration; run uses it to decide
 * where the value comes from.
 */
package com.lormedex.drink.parametric;

import com.lormedex.drink.annotation.Flag;
import com.lormedex.drink.annotation.OptArg;

import java.lang.annotation.Annotation;
import java.util.List;

import javax.annotation.Nullable;

/**
 * One parameter of a command method, with the provider bound to its type and classifier.
 *
 * @param optional The parameter's {@link OptArg}, or null when it is required
 * @param flag     The parameter's {@link Flag}, or null
 * @param lastArg  True when an annotation marked {@link com.lormedex.drink.annotation.LastArg}
 *                 makes it take all the remaining words
 */
public record CommandParameter(
        Class<?> type,
        List<Annotation> annotations,
        DrinkProvider<?> provider,
        @Nullable OptArg optional,
        @Nullable Flag flag,
        boolean lastArg
) {
    /**
     * @return True when the parameter takes positional words
     */
    public boolean isPositional() {
        // A flag is never positional even though its boolean provider takes a word. A provider
        // that takes no word, such as the sender one, fills its parameter without consuming one.
        // Neither kind counts in usage lines, the leftover-word check or tab completion.
        return flag == null && provider.doesConsumeArgument();
    }
}
