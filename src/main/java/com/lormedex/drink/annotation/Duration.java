/*
 * Declares an empty marker annotation that carries the Classifier meta-annotation.
 */
package com.lormedex.drink.annotation;

@Classifier
public @interface Duration {
}
