/*
 * Stand-in for React Native's runtime: a JS object kept in a plain Java map. toString gives its
 * JSON.
 */
package com.facebook.react.bridge;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

public class JavaOnlyMap implements WritableMap {
    private final Map<String, Object> backingMap = new LinkedHashMap<>();

    /** Nested maps become JavaOnlyMaps, as JS objects reach native code. */
    @SuppressWarnings("unchecked")
    public static JavaOnlyMap from(Map<String, ?> map) {
        JavaOnlyMap result = new JavaOnlyMap();
        map.forEach((key, value) -> result.backingMap.put(key,
                value instanceof Map ? from((Map<String, ?>) value) : value));
        return result;
    }

    @Override
    public boolean hasKey(String name) {
        return backingMap.containsKey(name);
    }

    @Override
    public String getString(String name) {
        return (String) backingMap.get(name);
    }

    @Override
    public HashMap<String, Object> toHashMap() {
        HashMap<String, Object> result = new LinkedHashMap<>();
        backingMap.forEach((key, value) -> result.put(key, value instanceof ReadableMap
                ? ((ReadableMap) value).toHashMap()
                : value instanceof ReadableArray ? ((ReadableArray) value).toArrayList() : value));
        return result;
    }

    @Override
    public void putString(String key, String value) {
        backingMap.put(key, value);
    }

    @Override
    public void putInt(String key, int value) {
        backingMap.put(key, value);
    }

    @Override
    public void putDouble(String key, double value) {
        backingMap.put(key, value);
    }

    @Override
    public String toString() {
        // Gives JSON text in this stub, unlike React Native's JavaOnlyMap, whose toString prints
        // the backing map as a Java map.
        return new JSONObject(toHashMap()).toString();
    }
}
