package org.kxml.generator.runtime;

/**
 * <p>
 * Interface to convert a string to a specific type.
 * </p>
 */
public interface SingleValueConverter<T> {
    /**
     * Use the given parameter to build a new <T> instance.
     *
     * @param param string value
     * @return o <code>T</code> object instance
     */
    T toValue(String param);
}
