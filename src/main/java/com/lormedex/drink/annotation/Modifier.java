package com.lormedex.drink.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotates a parameter marked to be a modifier.
 * Modifier parameters get something with a predetermined type, and returns something
 * From moderate to extreme modifiers can be created using this method.
 * For a simple modifier please consider using {@link com.lormedex.drink.modifier.DrinkModifier}
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface Modifier {
}
