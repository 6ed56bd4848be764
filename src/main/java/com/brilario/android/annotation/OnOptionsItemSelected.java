/*
 * Marks the method for an options menu item; an item without such a method is left unhandled.
 */
package com.brilario.android.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface OnOptionsItemSelected {
	int value();
}
