/*
 * Reads values that arrive from JS with a type check, returning null instead of throwing when a
 * value is missing or has the wrong type.
 */
package co.ab180.airbridge.reactnative;

import java.util.Map;

/**
 * Typed reads of values that come from JS.
 */
final class Get {
    private Get() {
    }

    /** The map's value for the key when it is a T, else null (also for a null map). */
    static <T> T type(Class<T> type, Map<String, Object> map, String key) {
        return map == null ? null : type(type, map.get(key));
    }

    /**
     * The value when it is a T, else null. A Number is converted to the numeric class asked for,
     * since JS numbers arrive as Double.
     */
    static <T> T type(Class<T> type, Object value) {
        // Conversion runs only for a Number that is not already the requested class. For example,
        // 30.0 asked as Integer becomes 30, and 2.7 becomes 2, since intValue drops the fraction.
        // A Number asked as String is left unchanged, so isInstance fails and the result is null.
        if (value instanceof Number && !type.isInstance(value)) {
            Number number = (Number) value;
            if (type == Float.class) {
                value = number.floatValue();
            } else if (type == Double.class) {
                value = number.doubleValue();
            } else if (type == Integer.class) {
                value = number.intValue();
            } else if (type == Long.class) {
                value = number.longValue();
            }
        }
        return type.isInstance(value) ? type.cast(value) : null;
    }
}
