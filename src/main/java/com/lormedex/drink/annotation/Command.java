/*
 * Runtime method annotation the command service reads to turn a public method into a sub-command.
 */
package com.lormedex.drink.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a method as a command. The empty name marks the command run when the first argument names
 * no other command.
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Command {
    /**
     * Looked up lower-cased, so names differing only in case replace each other; the help shows
     * the name as written.
     */
    String name();

    String desc() default "";

    /**
     * Shown in the help; when empty, it is made from the parameters' argument descriptions.
     */
    String usage() default "";
}
