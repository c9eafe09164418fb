// Stand-in for React Native's ReadableMap: a JS object handed to native code.
package com.facebook.react.bridge;

import java.util.HashMap;

public interface ReadableMap {
    /** Nested objects come out as HashMaps, arrays as ArrayLists, numbers as Doubles. */
    HashMap<String, Object> toHashMap();
}
