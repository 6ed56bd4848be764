/*
 * Converts XML text values to boxed and primitive numbers, booleans and byte arrays, and formats
 * those values back to strings, with byte arrays carried as Base64 text. The boxed parse methods
 * map null or empty input to null. Most primitive ones pass the string straight to the JDK parser,
 * which throws NumberFormatException on both. It also reads which type a converter class is
 * declared for, through its generic interfaces.
 */
package org.kxml.generator.runtime;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.LinkedList;
import java.util.List;

/**
 * <p>
 * Utility methods for type conversion.
 * </p>
 */
public class TypeUtils {

    /**
     * The empty-string test runs first and cannot throw, so null and "" both yield null; any other
     * non-numeric text throws NumberFormatException.
     */
    public static Long toLong(String s){
        if("".equals(s) || s == null)
            return null;
        return Long.parseLong(s);
    }

    public static long toPrimitiveLong(String s){
        return Long.parseLong(s);
    }

    public static Integer toInteger(String s){
        if("".equals(s) || s == null)
            return null;
        return Integer.parseInt(s);
    }

    public static int toPrimitiveInteger(String s){
        return Integer.parseInt(s);
    }

    public static Short toShort(String s){
        if("".equals(s) || s == null)
            return null;
        return Short.parseShort(s);
    }

    /**
     * Parses within the short range, so "40000" throws, but the result is widened to int.
     */
    public static int toPrimitiveShort(String s){
        return Short.parseShort(s);
    }

    public static Float toFloat(String s){
        if("".equals(s) || s == null)
            return null;
        return Float.parseFloat(s);
    }

    public static float toPrimitiveFloat(String s){
        return Float.parseFloat(s);
    }

    public static Boolean toBoolean(String s){
        if("".equals(s) || s == null)
            return null;
        return Boolean.parseBoolean(s);
    }

    /**
     * Unlike the other primitive parsers this never throws: null and "" give false, and
     * Boolean.parseBoolean is true only for "true" in any letter case, so "yes" also gives false.
     */
    public static boolean toPrimitiveBoolean(String s){
        if("".equals(s) || s == null)
            return false;
        return Boolean.parseBoolean(s);
    }

    public static Byte toByte(String s){
        if("".equals(s) || s == null)
            return null;
        return Byte.parseByte(s);
    }

    public static byte toPrimitiveByte(String s){
        return Byte.parseByte(s);
    }

    /**
     * Decodes the Base64 text, then boxes each byte one by one into a new array of the same
     * length.
     */
    public static Byte[] toByteArray(String s){
        if("".equals(s) || s == null)
            return null;
        byte[] b = Base64.decode(s);
        Byte[] toReturn = new Byte[b.length];
        for(int i = 0; i < b.length; i++)
            toReturn[i] = b[i];
        return toReturn;
    }

    public static byte[] toPrimitiveByteArray(String s){
        return Base64.decode(s);
    }
    public static Double toDouble(String s){
        if("".equals(s) || s == null)
            return null;
        return Double.parseDouble(s);
    }

    public static double toPrimitiveDouble(String s){
        return Double.parseDouble(s);
    }

    /**
     * Looks only at interfaces the class itself declares, not those of its superclasses, and
     * collects the single type argument of each parameterized one. A class implementing
     * SingleValueConverter<Date> yields {Date.class}, and an empty array results when none match.
     */
    public static Class[] singleValueConverterTypes(Class clazz){
        List<Class> classes = new LinkedList<Class>();
        Type[] types = clazz.getGenericInterfaces();
        for(Type type : types){
            if(type instanceof ParameterizedType){
                ParameterizedType pt = (ParameterizedType)type;
                if(((Class)pt.getRawType()).isAssignableFrom(clazz)){
                    if(pt.getActualTypeArguments().length != 1)
                        throw new RuntimeException("Undefined generic type parameter");
                    classes.add((Class)pt.getActualTypeArguments()[0]);
                }
            }
        }
        return classes.toArray(new Class[classes.size()]);
    }

    /**
     * Each format overload calls toString on its argument, so callers must pass a non-null value.
     */
    public static String format(Long l){
        return l.toString();
    }
    public static String format(Integer i){
        return i.toString();
    }
    public static String format(Short i){
        return i.toString();
    }
    public static String format(Byte b){
        return b.toString();
    }
    public static String format(Double d){
        return d.toString();
    }
    public static String format(Float f){
        return f.toString();
    }
    public static String format(Boolean b){
        return b.toString();
    }
    public static String format(Byte[] b){
        byte[] _b = new byte[b.length];
        for(int i=0; i<b.length; i++)
            _b[i] = b[i];
        return new String(Base64.encode(_b));
    }
    public static String format(byte[] b){
        return new String(Base64.encode(b));
    }
}
