package org.kxml.generator.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * <p>
 * An annotation for a java field/type (kxml SingleTag)
 * </p>
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.FIELD})
public @interface SingleValueTag {
    /**
     * Will define a new alias (a constant string) which will identify the single value tag triggering the mapping declaration
     *
     * @return a constant string alias
     */
    String alias() default "";
}
