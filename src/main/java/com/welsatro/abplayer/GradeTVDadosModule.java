/*
 * Takes schedule data from JS, stores it in the shared registry held by ViewRefresher.instance,
 * then asks for a redraw. definir expects a JSON object that maps each id to an array of [inicio,
 * fim, nome] triples; limpar empties the registry.
 */
package com.welsatro.abplayer;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class GradeTVDadosModule extends ReactContextBaseJavaModule {

    public GradeTVDadosModule(ReactApplicationContext contexto) {
        super(contexto);
    }

    @Override
    public String getName() {
        return "GradeTVDados";
    }

    @ReactMethod
    public final void definir(String json) {
        try {
            JSONObject obj = new JSONObject(json);
            Iterator<String> iterator = obj.keys();

            // Each id's list is replaced whole, and ids absent from the JSON keep what they had.
            // Example: {"a":[[0,60,"X"]]} stores one ProgramTimeSlot(0, 60, "X") under "a".
            while (iterator.hasNext()) {
                String id = iterator.next();
                JSONArray lista = obj.getJSONArray(id);
                Map<String, List<ProgramTimeSlot>> registry = ViewRefresher.instance.getRegistry();
                int size = lista.length();
                ArrayList<ProgramTimeSlot> itens = new ArrayList<>(size);

                for (int i = 0; i < size; ++i) {
                    JSONArray trio = lista.getJSONArray(i);
                    long inicio = trio.getLong(0);
                    long fim = trio.getLong(1);
                    String nome = trio.getString(2);

                    itens.add(new ProgramTimeSlot(
                            inicio,
                            fim,
                            nome
                    ));
                }

                registry.put(id, itens);
            }
        } catch (Exception ignored) {}

        // This runs even when parsing failed; an error stops at the bad entry, and ids processed
        // before it stay stored.
        ViewRefresher.instance.postInvalidate();
    }

    @ReactMethod
    public final void limpar(Promise p) {
        ViewRefresher.instance.getRegistry().clear();
        // Resolves with null after clearing, so JS can wait for the registry to be empty.
        p.resolve(null);
    }
}
