/*
 * Supplies only a new AtualizadorModule for the given context, and the view manager list comes
 * from o_2.j.
 */
package com.welsatro.abplayer;

import A2.y_2;

import A4.o_2;

import com.facebook.react.bridge.ReactApplicationContext;

import java.util.List;

/**
 * Registra somente o módulo de atualização, sem view managers.
 */
public final class UpdaterReactPackage implements y_2 {
    @Override
    public List createNativeModules(ReactApplicationContext contexto) {
        return o_2.d(new AtualizadorModule(contexto));
    }

    @Override
    public List createViewManagers(ReactApplicationContext contexto) {
        return o_2.j();
    }
}
