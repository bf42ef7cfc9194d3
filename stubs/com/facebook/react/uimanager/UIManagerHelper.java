/*
 * Stand-in for React Native's runtime: finds where a view's events go. All views here live on one
 * root, which has no surface id.
 */
package com.facebook.react.uimanager;

import android.content.Context;

import com.facebook.react.bridge.ReactContext;
import com.facebook.react.uimanager.events.EventDispatcher;

public final class UIManagerHelper {
    private UIManagerHelper() {
    }

    public static EventDispatcher getEventDispatcherForReactTag(ReactContext context, int reactTag) {
        return context.getEventDispatcher();
    }

    public static int getSurfaceId(Context context) {
        return -1;
    }
}
