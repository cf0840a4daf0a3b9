/*
 * Runtime method annotation naming the permission checked before a command runs.
 */
package com.lormedex.drink.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The permission a sender needs to run the command, checked by the service's
 * {@link com.lormedex.drink.command.DrinkAuthorizer}.
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Require {
    /**
     * Passed to CommandSender.hasPermission by the default authorizer.
     */
    String value();
}
