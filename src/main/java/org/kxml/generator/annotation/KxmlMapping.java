package org.kxml.generator.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * <p>
 * KxMl mapping declaration for a model POJO.
 * </p>
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(value = ElementType.TYPE)
public @interface KxmlMapping {
    /**
     * Will define a new alias (a constant string) which will identify the element triggering the mapping declaration
     * 
     * @return a constant string alias
     */
    String alias() default "";

    /**
     * Allows to specify an alias type (class).
     * 
     * @return an alias Class
     */
    Class mapAs() default Class.class;
}
