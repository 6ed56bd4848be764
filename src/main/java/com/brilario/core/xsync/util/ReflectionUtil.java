/*
 * Static helpers over one shared XStream FieldDictionary and one shared
 * PureJavaReflectionProvider. Callers can iterate a type's fields, look up a single field by name,
 * or collect the fields that carry a given annotation.
 */
package com.brilario.core.xsync.util;

import com.thoughtworks.xstream.converters.reflection.FieldDictionary;
import com.thoughtworks.xstream.converters.reflection.PureJavaReflectionProvider;

import java.lang.reflect.Field;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class ReflectionUtil {
    private static FieldDictionary fieldDictionary = new FieldDictionary();
    private static PureJavaReflectionProvider reflectionProvider = new PureJavaReflectionProvider();

    public static Iterator<Field> fieldIterator(Class type) {
        return fieldDictionary.fieldsFor(type);
    }

    public static Field getField(Class type, String name) {
        return reflectionProvider.getField(type, name);
    }

    /**
     * Walks the fields the dictionary reports for the type and keeps those where getAnnotation is
     * non-null, in iteration order. The list is empty when no field matches.
     */
    public static List<Field> fieldsWithAnnotation(Class type, Class annotationType) {
        List<Field> list = new LinkedList<>();
        Iterator<Field> iterator = fieldIterator(type);
        while (iterator.hasNext()) {
            Field field = iterator.next();
            if (field.getAnnotation(annotationType) != null) {
                list.add(field);
            }
        }
        return list;
    }
}
