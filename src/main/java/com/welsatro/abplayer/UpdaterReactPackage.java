/*
 * Supplies only a new AtualizadorModule for the given context, and the view manager list comes
 * from emptyList.
 */
package com.welsatro.abplayer;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.List;

import kotlin.collections.CollectionsKt;

/**
 * Registra somente o módulo de atualização, sem view managers.
 */
public final class UpdaterReactPackage implements ReactPackage {
    @Override
    public List createNativeModules(ReactApplicationContext contexto) {
        return CollectionsKt.listOf(new AtualizadorModule(contexto));
    }

    @Override
    public List createViewManagers(ReactApplicationContext contexto) {
        return CollectionsKt.emptyList();
    }
}
