/*
 * Converts loosely typed script values into the Boolean, Double or String that a caller asks for,
 * optionally falling back to a default.
 */
package com.solvavo.api.util;

public class CommonUtil {
    public static final int TYPE_BOOLEAN = 0;
    public static final int TYPE_DOUBLE = 1;
    public static final int TYPE_STRING = 2;

    /**
     * The value as a Boolean (type 0), Double (1) or String (2), converted where it can be: a
     * numeric String to Double, a number to String. Anything else gives null.
     */
    public static Object convertValue(Object value, int type) {
        switch (type) {
            case TYPE_BOOLEAN:
                // Only a real Boolean counts; a String such as "true" gives null.
                return value instanceof Boolean ? value : null;
            case TYPE_DOUBLE:
                if (value instanceof Double) return value;
                if (value instanceof Number) return ((Number) value).doubleValue();
                if (value instanceof String) {
                    try {
                        // Surrounding spaces are trimmed, so " 10 " gives 10.0; text such as
                        // "north" throws, and the conversion gives null.
                        return Double.valueOf(((String) value).trim());
                    } catch (NumberFormatException e) {
                        return null;
                    }
                }
                return null;
            case TYPE_STRING:
                if (value instanceof String) return value;
                // Whole doubles lose the fraction, so 7.0 gives "7" and not "7.0". Infinities skip
                // this branch and fall through to toString.
                if (value instanceof Double && (Double) value == Math.rint((Double) value)
                        && !Double.isInfinite((Double) value)) {
                    return String.valueOf(((Double) value).longValue());
                }
                if (value instanceof Number) return value.toString();
                return null;
        }
        // An unknown type code gives null.
        return null;
    }

    /** As convertValue, with defaultValue where that gives null. */
    public static Object convertValue(Object value, int type, Object defaultValue) {
        Object converted = convertValue(value, type);
        return converted != null ? converted : defaultValue;
    }
}
