/*
 * Exposes ProgramGuideView to React Native under the name "GradeTVNativa". React creates the view
 * here, then calls the annotated setters as props change, and each setter converts the prop value
 * and hands it to the view. Channels arrive as a JSON string that is parsed into ChannelItem
 * objects. Colors arrive as a map passed to applyTheme, and the remaining props set the empty text
 * or request focus.
 */
package com.welsatro.abplayer;

import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.annotations.ReactProp;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import kotlin.collections.MapsKt;
import kotlin.TuplesKt;

public final class GradeTVManager extends SimpleViewManager<ProgramGuideView> {

    @Override
    public String getName() { return "GradeTVNativa"; }

    @Override
    protected ProgramGuideView createViewInstance(ThemedReactContext ctx) {
        return new ProgramGuideView(ctx);
    }

    @Override
    public Map<String, Object> getExportedCustomDirectEventTypeConstants() {
        // Maps each native event name to the JS handler prop name, so an event dispatched with
        // type "topAbrir" reaches the onAbrir prop.
        return MapsKt.mapOf(
                TuplesKt.to("topSelecionar", MapsKt.mapOf(TuplesKt.to("registrationName", "onSelecionar"))),
                TuplesKt.to("topAbrir", MapsKt.mapOf(TuplesKt.to("registrationName", "onAbrir"))),
                TuplesKt.to("topVisiveis", MapsKt.mapOf(TuplesKt.to("registrationName", "onVisiveis")))
        );
    }

    @ReactProp(name = "canais")
    public final void canais(ProgramGuideView view, String jsonStr) throws JSONException {
        // A null prop and an unparsable string both end as an empty array, so clearing the prop
        // gives the view an empty channel list; an element that is not a JSON object still throws
        // JSONException out of this setter.
        JSONArray arr;
        try {
            arr = new JSONArray(jsonStr == null ? "[]" : jsonStr);
        } catch (Exception e) {
            arr = new JSONArray();
        }
        int size = arr.length();
        ArrayList<ChannelItem> result = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            JSONObject obj = arr.getJSONObject(i);
            String id = obj.optString("id");
            String nome = obj.optString("nome");
            String logo = obj.optString("logo");
            // An empty or missing logo becomes null, so the item carries no logo instead of an
            // empty URL.
            result.add(new ChannelItem(id, nome, logo.length() > 0 ? logo : null));
        }
        view.setCanais(result);
    }

    @ReactProp(name = "cores")
    public final void cores(ProgramGuideView view, ReadableMap cores) {
        // A null map leaves the current theme unchanged.
        if (cores != null) {
            view.applyTheme(cores);
        }
    }

    @ReactProp(name = "vazio")
    public final void vazio(ProgramGuideView view, String vazio) {
        view.setVazio(vazio == null ? "" : vazio);
        view.invalidate();
    }

    @ReactProp(name = "focarAoMontar")
    public final void focarAoMontar(ProgramGuideView view, boolean quer) {
        if (quer) {
            // Focus is requested from a posted runnable so it runs after the current prop pass
            // rather than during it; passing false does nothing and never clears focus.
            view.post(() -> {
                view.requestFocus();
            });
        }
    }
}
