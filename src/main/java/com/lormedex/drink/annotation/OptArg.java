package com.lormedex.drink.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotates an argument marked to be optional within a serie of args.
 * Anything marked with this type is expected to be on the last positions.
 */
@Target(ElementType.PARAMETER)
@Retention(RetentionPolicy.RUNTIME)
public @interface OptArg {
    /**
     * Annotation members cannot be null, so an empty string is the default when none is given.
     */
    String value() default "";
}
