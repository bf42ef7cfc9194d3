/*
 * Stand-in for React Native's runtime: the Application that owns the app's ReactHost.
 */
package com.facebook.react;

public interface ReactApplication {
    ReactHost getReactHost();
}
