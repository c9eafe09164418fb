// Stand-in for React Native's Arguments: makes JS values for native code. JS has only
// doubles for numbers, so every number becomes a Double.
package com.facebook.react.bridge;

import java.util.List;
import java.util.Map;

public class Arguments {
    public static WritableMap createMap() {
        return new WritableNativeMap();
    }

    public static WritableNativeMap makeNativeMap(Map<String, Object> map) {
        if (map == null) return null;
        WritableNativeMap nativeMap = new WritableNativeMap();
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            nativeMap.values.put(entry.getKey(), fromJs(entry.getValue(), Object.class));
        }
        return nativeMap;
    }

    /**
     * This gives a JavaOnlyArray, where React Native's makeNativeArray gives a
     * WritableNativeArray.
     */
    public static JavaOnlyArray makeNativeArray(List<?> list) {
        if (list == null) return null;
        JavaOnlyArray array = new JavaOnlyArray();
        for (Object value : list) {
            array.values.add(fromJs(value, Object.class));
        }
        return array;
    }

    /** Converts a JS value to the type that a native parameter takes. */
    @SuppressWarnings("unchecked")
    public static Object fromJs(Object value, Class<?> type) {
        if (value instanceof Map) return makeNativeMap((Map<String, Object>) value);
        if (value instanceof List) return makeNativeArray((List<?>) value);
        if (!(value instanceof Number)) return value;
        Number number = (Number) value;
        if (type == int.class || type == Integer.class) return number.intValue();
        if (type == float.class || type == Float.class) return number.floatValue();
        return number.doubleValue();
    }
}
