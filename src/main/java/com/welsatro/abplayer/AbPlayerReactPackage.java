/*
 * Supplies React Native with five native modules and three view managers, each created new on
 * every call.
 */
package com.welsatro.abplayer;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.uimanager.SimpleViewManager;

import java.util.List;

import kotlin.collections.CollectionsKt;

/**
 * Registra os módulos nativos e os view managers do ABPlayer.
 */
public final class AbPlayerReactPackage implements ReactPackage {
    @Override
    public List createNativeModules(ReactApplicationContext contexto) {
        // The module array is passed to listOf and that list is returned. Every module receives
        // the same contexto.
        return CollectionsKt.listOf(new ReactContextBaseJavaModule[]{
            new OrientacaoModule(contexto),
            new AplicativoModule(contexto),
            new ComprasModule(contexto),
            new GuiaModule(contexto),
            new GradeTVDadosModule(contexto)
        });
    }

    @Override
    public List createViewManagers(ReactApplicationContext contexto) {
        // View managers take no context and are built fresh here on each call.
        return CollectionsKt.listOf(new SimpleViewManager[]{
            new GradeTVManager(),
            new ListaCanaisManager(),
            new GradeCapasManager()
        });
    }
}
