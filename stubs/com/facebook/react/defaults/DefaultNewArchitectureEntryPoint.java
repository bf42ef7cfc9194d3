/*
 * Stand-in for React Native's runtime: whether the new architecture (Fabric) renders the views.
 */
package com.facebook.react.defaults;

public final class DefaultNewArchitectureEntryPoint {
    private DefaultNewArchitectureEntryPoint() {
    }

    public static boolean getFabricEnabled() {
        return true;
    }
}
