/*
 * Supplies React Native with five native modules and three view managers, each created new on
 * every call.
 */
package com.welsatro.abplayer;

import A2.y_2;

import A4.o_2;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.uimanager.SimpleViewManager;

import java.util.List;

/**
 * Registra os módulos nativos e os view managers do ABPlayer.
 */
public final class AbPlayerReactPackage implements y_2 {
    @Override
    public List createNativeModules(ReactApplicationContext contexto) {
        // The module array is passed to o_2.m and that result is returned. Every module receives
        // the same contexto.
        return o_2.m(new ReactContextBaseJavaModule[]{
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
        return o_2.m(new SimpleViewManager[]{
            new GradeTVManager(),
            new ListaCanaisManager(),
            new GradeCapasManager()
        });
    }
}
