/*
 * Stand-in for React Native's runtime: connects a ReactActivity to the application's ReactHost.
 * No JS bundle runs here, so the main component is not loaded.
 */
package com.facebook.react;

import android.os.Bundle;

public class ReactActivityDelegate {
    private final ReactActivity activity;

    public ReactActivityDelegate(ReactActivity activity, String mainComponentName) {
        this.activity = activity;
    }

    public ReactHost getReactHost() {
        return ((ReactApplication) activity.getApplication()).getReactHost();
    }

    public void onCreate(Bundle savedInstanceState) {
        getReactHost().start();
    }

    public void onResume() {
        getReactHost().onHostResume(activity);
    }

    public void onPause() {
        getReactHost().onHostPause(activity);
    }
}
