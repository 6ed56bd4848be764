package org.kxml.generator.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * <p>
 * An annotation for a java field (kxml structure).
 * </p>
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(value = {ElementType.FIELD})
public @interface KxmlStructure {
    /**
     * Will define a new alias (a constant string) which will identify the structure node triggering the mapping declaration
     *
     * @return a constant string alias
     */
    String alias() default "";


    /**
     * Instead of the raw field type, allows to specify some specialized override.
     *
     * @return list of effective classes
     */
    Class[] realTypes() default {};
}
