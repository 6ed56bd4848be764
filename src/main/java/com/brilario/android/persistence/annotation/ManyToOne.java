/*
 * Declares a runtime-visible annotation with one optional element, the name of a foreign-key
 * column.
 */
package com.brilario.android.persistence.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface ManyToOne {
    String fkColumn() default "";
}
