/*
 * Declares a runtime-visible annotation whose name and columns have no defaults and must always be
 * given, while unique is false unless set.
 */
package com.brilario.android.persistence.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface Index {
    boolean unique() default false;
    String name();
    String[] columns();
}
