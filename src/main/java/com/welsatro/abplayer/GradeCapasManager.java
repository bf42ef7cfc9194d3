/*
 * Registers the "GradeCapasNativa" native view, backed by GradeGridView, and maps JS props onto
 * it. The itens prop arrives as a JSON string and becomes TitleCard objects before setItens.
 * Colors, empty-state text, the entrarNoTopo flag and a focus-restore key are passed to the view
 * with little change. The three top* direct events reach JS as onFocar, onAbrir and onSegurar.
 */
package com.welsatro.abplayer;

import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;

import java.util.Map;

import kotlin.TuplesKt;
import kotlin.collections.MapsKt;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class GradeCapasManager extends SimpleViewManager<GradeGridView> {

    @Override
    public String getName() {
        return "GradeCapasNativa";
    }

    @Override
    public Map<String, Object> getExportedCustomDirectEventTypeConstants() {
        return MapsKt.mapOf(
                TuplesKt.to("topFocar", MapsKt.mapOf(TuplesKt.to("registrationName", "onFocar"))),
                TuplesKt.to("topAbrir", MapsKt.mapOf(TuplesKt.to("registrationName", "onAbrir"))),
                TuplesKt.to("topSegurar", MapsKt.mapOf(TuplesKt.to("registrationName", "onSegurar")))
        );
    }

    @Override
    protected GradeGridView createViewInstance(ThemedReactContext contexto) {
        return new GradeGridView(contexto);
    }

    @ReactProp(name = "itens")
    public final void itens(GradeGridView view, String json) throws JSONException {
        // Null and malformed JSON both give an empty list, which clears the grid; an element that
        // is not an object still throws JSONException.
        String conteudo = json == null ? "[]" : json;
        JSONArray data;
        try {
            data = new JSONArray(conteudo);
        } catch (Exception ignored) {
            data = new JSONArray();
        }
        int total = data.length();
        java.util.ArrayList<TitleCard> lista = new java.util.ArrayList<>(total);

        for (int position = 0; position < total; ++position) {
            JSONObject obj = data.getJSONObject(position);
            String id = obj.optString("id");
            String nome = obj.optString("nome", "");
            // A missing id or capa gives an empty string from optString, and an empty capa is
            // stored as null.
            String capa = obj.optString("capa");

            lista.add(new TitleCard(
                    id,
                    nome,
                    capa != null && capa.length() > 0 ? capa : null,
                    obj.optString("nota", ""),
                    obj.optString("selo", "")
            ));
        }

        view.setItens(lista);
    }

    @ReactProp(name = "cores")
    public final void cores(GradeGridView view, ReadableMap cores) {
        if (cores != null) {
            view.applyColors(cores);
        }

    }

    @ReactProp(name = "vazio")
    public final void vazio(GradeGridView view, String mensagem) {
        // A null message becomes empty, and invalidate forces a redraw so the new text is shown.
        String msg = mensagem == null ? "" : mensagem;
        view.setVazio(msg);
        view.invalidate();
    }

    @ReactProp(name = "entrarNoTopo")
    public final void entrarNoTopo(GradeGridView view, boolean ativo) {
        view.setEntrarNoTopo(ativo);
    }

    @ReactProp(name = "restaurar")
    public final void restaurar(final GradeGridView view, final String key) {
        // Focusing is deferred with post, so it runs on a later pass of the view's message queue
        // rather than inside the prop update.
        view.post(() -> focusAfterRestore(view, key));
    }

    private static void focusAfterRestore(GradeGridView view, String key) {
        view.focusById(key);
    }
}
