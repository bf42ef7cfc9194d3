/*
 * Stand-in for React Native's runtime: on a device this loads React Native's native libraries.
 * This stand-in has none to load.
 */
package com.facebook.react;

import android.content.Context;

public final class ReactNativeApplicationEntryPoint {
    private ReactNativeApplicationEntryPoint() {
    }

    public static void loadReactNative(Context context) {
    }
}
