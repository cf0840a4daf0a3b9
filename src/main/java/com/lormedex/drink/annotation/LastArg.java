package com.lormedex.drink.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotates an argument marked to be the last within an undertemined amount of arguments.
 * This will work of course when there are not named arguments, since they could interfere and do not work correctly.
 **/
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface LastArg {
}
