/*
 * Stand-in for React Native's runtime: the host of one React instance. No JS engine runs here.
 * start makes the one ReactApplicationContext and asks every package for its native modules and
 * view managers, kept by getName for the host's part (the JS side, played by the example and the
 * tests). The activity's resume and pause set and clear the context's current activity.
 */
package com.facebook.react;

import android.app.Activity;
import android.content.Context;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.uimanager.SimpleViewManager;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ReactHost {
    private final Context context;
    private final List<ReactPackage> packages;
    private final Map<String, ReactContextBaseJavaModule> nativeModules = new LinkedHashMap<>();
    private final Map<String, SimpleViewManager<?>> viewManagers = new LinkedHashMap<>();
    private ReactApplicationContext reactContext;

    public ReactHost(Context context, List<ReactPackage> packages) {
        this.context = context;
        this.packages = packages;
    }

    public synchronized void start() {
        if (reactContext != null) return;
        reactContext = new ReactApplicationContext(context);
        for (ReactPackage reactPackage : packages) {
            for (ReactContextBaseJavaModule module : reactPackage.createNativeModules(reactContext)) {
                nativeModules.put(module.getName(), module);
            }
            for (SimpleViewManager<?> manager : reactPackage.createViewManagers(reactContext)) {
                viewManagers.put(manager.getName(), manager);
            }
        }
    }

    public ReactContext getCurrentReactContext() {
        return reactContext;
    }

    public Map<String, ReactContextBaseJavaModule> getNativeModules() {
        return nativeModules;
    }

    public Map<String, SimpleViewManager<?>> getViewManagers() {
        return viewManagers;
    }

    public void onHostResume(Activity activity) {
        start();
        reactContext.onHostResume(activity);
    }

    public void onHostPause(Activity activity) {
        reactContext.onHostPause();
    }
}
