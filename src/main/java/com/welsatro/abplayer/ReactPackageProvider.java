/*
 * Provides the React Native package list, which holds one UpdaterReactPackage created anew on each
 * call.
 */
package com.welsatro.abplayer;

import A4.o_2;

import java.util.List;

/**
 * Lista os pacotes React Native do app.
 */
public final class ReactPackageProvider {
    /** Instância compartilhada. */
    public static final ReactPackageProvider INSTANCE = new ReactPackageProvider();

    /** Lista fixa de pacotes. */
    public List getReactPackages() {
        return o_2.d(new UpdaterReactPackage());
    }

    private ReactPackageProvider() {}
}
