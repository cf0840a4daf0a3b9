package com.lormedex.drink.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotates an argument marked to contain the entire text of the arguments.
 * This works basically as a more refined version {@link LastArg} marked argument.
 * The string provided by this argument will never be null but might be empty.
 * <p>
 * If the tokenized list of args has a size of at least 1/2 some arguments before this parameter,
 * those will just be subtracted from the beginning of the text. This means, that if we have what to match
 * the named arguments, then this will just absorb all the arguments on that regard independent of the position.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.PARAMETER)
@Classifier
@LastArg
public @interface Text {
}
