package org.kxml.generator.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * <p>
 * An annotation for a java field (kxml collection)
 * </p>
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(value = { ElementType.FIELD })
public @interface Collection {

    /**
     * Will define a new alias (a constant string) which will identify the collection node triggering the mapping declaration
     * 
     * @return a constant string alias
     */
    String rootNodeAlias() default "";

    /**
     * If false, a collection tag/node will wrap each collection item.
     * 
     * @return true if you do not want to wrap collection items
     */
    boolean implicit() default false;

    /**
     * A list of allowed real types (not just Collection, Set or List, but also or instead ArrayList, LinkedList, etc).
     *
     * @return a list of supported types
     */
    Class[] realTypes() default { };

}
