/*
 * Stand-in for React Native's runtime: the context views are made with, on top of the activity;
 * it shares the React context's activity, events and dispatcher.
 */
package com.facebook.react.uimanager;

import android.content.Context;

import com.facebook.react.bridge.ReactContext;

public class ThemedReactContext extends ReactContext {
    public ThemedReactContext(ReactContext reactContext, Context base) {
        super(base, reactContext);
    }
}
