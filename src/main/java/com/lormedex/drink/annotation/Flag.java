package com.lormedex.drink.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Specifies that this parameter is optional capturing a flag. Flags start with '-' using unix method of flags.
 * Parameters are also only optional. On required parameters it will silently ignore the flag meaning that any
 * {@link Flag} parameter must ALWAYS be optional
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.PARAMETER)
public @interface Flag {
    /**
     * The single character naming the flag, written after '-' on the command line, as in -f.
     */
    char value();
}
