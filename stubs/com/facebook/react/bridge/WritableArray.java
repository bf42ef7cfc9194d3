/*
 * Stand-in for React Native's runtime: a JS array built by native code.
 */
package com.facebook.react.bridge;

public interface WritableArray extends ReadableArray {
    void pushMap(ReadableMap map);

    void pushString(String value);
}
