/*
 * Stand-in for React Native's runtime: in a real build autolinking generates this list of the
 * third-party packages the app depends on. This app links none here.
 */
package com.facebook.react;

import android.app.Application;

import java.util.ArrayList;

public class PackageList {
    public PackageList(Application application) {
    }

    public ArrayList<ReactPackage> getPackages() {
        return new ArrayList<>();
    }
}
