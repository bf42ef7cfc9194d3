/*
 * Provides the React Native package list, which holds one UpdaterReactPackage created anew on each
 * call.
 */
package com.welsatro.abplayer;

import java.util.List;

import kotlin.collections.CollectionsKt;

/**
 * Lista os pacotes React Native do app.
 */
public final class ReactPackageProvider {
    /** Instância compartilhada. */
    public static final ReactPackageProvider INSTANCE = new ReactPackageProvider();

    /** Lista fixa de pacotes. */
    public List getReactPackages() {
        return CollectionsKt.listOf(new UpdaterReactPackage());
    }

    private ReactPackageProvider() {}
}
