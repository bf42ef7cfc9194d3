/*
 * Stand-in for React Native's runtime (the host that loads this code): what a package hands the
 * host, its native modules and its view managers.
 */
package com.facebook.react;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.uimanager.SimpleViewManager;

import java.util.List;

public interface ReactPackage {
    List<ReactContextBaseJavaModule> createNativeModules(ReactApplicationContext reactContext);

    List<SimpleViewManager<?>> createViewManagers(ReactApplicationContext reactContext);
}
