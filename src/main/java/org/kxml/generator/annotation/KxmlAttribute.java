package org.kxml.generator.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * <p>
 * An annotation for a java field (kxml attribute on a tag)
 * </p>
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.FIELD})
public @interface KxmlAttribute {
    /**
     * Will define a new alias (a constant string) which will identify the attribute triggering the mapping declaration
     *
     * @return a constant string alias
     */
    String alias() default "";

    /**
     * If true, then the attribute is mandatory all the time.
     *
     * @return true if mandatory
     */
    boolean required() default false;
}
