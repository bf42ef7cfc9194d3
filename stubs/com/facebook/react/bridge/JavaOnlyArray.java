/*
 * Stand-in for React Native's runtime: a JS array kept in a plain Java list. toString gives its
 * JSON.
 */
package com.facebook.react.bridge;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;

public class JavaOnlyArray implements WritableArray {
    private final List<Object> backingList = new ArrayList<>();

    public static JavaOnlyArray of(Object... values) {
        JavaOnlyArray result = new JavaOnlyArray();
        result.backingList.addAll(Arrays.asList(values));
        return result;
    }

    @Override
    public int size() {
        return backingList.size();
    }

    @Override
    public String getString(int index) {
        return (String) backingList.get(index);
    }

    @Override
    public ArrayList<Object> toArrayList() {
        ArrayList<Object> result = new ArrayList<>();
        for (Object value : backingList) {
            result.add(value instanceof ReadableMap ? ((ReadableMap) value).toHashMap() : value);
        }
        return result;
    }

    @Override
    public void pushMap(ReadableMap map) {
        backingList.add(map);
    }

    @Override
    public void pushString(String value) {
        backingList.add(value);
    }

    @Override
    public String toString() {
        // Gives JSON text in this stub, unlike React Native's JavaOnlyArray, whose toString prints
        // the backing list as a Java list.
        return new JSONArray(toArrayList()).toString();
    }
}
