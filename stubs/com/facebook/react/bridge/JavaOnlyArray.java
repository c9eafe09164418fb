// Stand-in for React Native's JavaOnlyArray: a JS array held on the Java side.
package com.facebook.react.bridge;

import java.util.ArrayList;
import java.util.List;

/**
 * Only toArrayList is here; React Native's JavaOnlyArray also reads and writes items by index.
 */
public class JavaOnlyArray implements ReadableArray {
    final List<Object> values = new ArrayList<>();

    @Override
    public ArrayList<Object> toArrayList() {
        ArrayList<Object> list = new ArrayList<>();
        for (Object value : values) {
            list.add(WritableNativeMap.toJava(value));
        }
        return list;
    }
}
