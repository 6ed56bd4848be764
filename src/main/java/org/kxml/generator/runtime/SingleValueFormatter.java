package org.kxml.generator.runtime;

/**
 * <p>
 * Interface to convert an object to a single string value.
 * </p>
 */
public interface SingleValueFormatter<T> {
    /**
     * Serialize <T> to string
     *
     * @param arg object
     * @return the serialized value
     */
    String format(T arg);
}
