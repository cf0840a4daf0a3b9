/*
 * Fluent step returned by CommandService.bind that records a provider for one type.
 */
package com.lormedex.drink.parametric.binder;

import com.lormedex.drink.DrinkCommandService;
import com.lormedex.drink.parametric.DrinkProvider;

import javax.annotation.Nonnull;

/**
 * Binds a parameter type to the provider of its values.
 *
 * @param <T> Bound type
 */
public class DrinkBinder<T> {
    private final DrinkCommandService service;
    private final Class<T> type;

    public DrinkBinder(@Nonnull DrinkCommandService service, @Nonnull Class<T> type) {
        this.service = service;
        this.type = type;
    }

    public void toProvider(@Nonnull DrinkProvider<T> provider) {
        // No classifier: only parameters of exactly this type that carry no classifier annotation
        // use it, and it replaces any earlier binding for them.
        service.bindProvider(type, null, provider);
    }
}
