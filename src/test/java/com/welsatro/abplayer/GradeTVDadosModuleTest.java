/*
 * Robolectric tests for the GradeTVDados module's `definir`. It takes JSON text that maps channel
 * ids to lists of [start, end, title] triples, writes them into ViewRefresher's shared registry,
 * and invalidates a mounted guide so it draws again. The registry and the view set are singletons,
 * so they are emptied both before and after every test. The `registry` helper prints the registry
 * in sorted, stable text so each test can compare it in one assertion.
 */
package com.welsatro.abplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.util.List;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GradeTVDadosModuleTest {
    private final JsSide js = new JsSide();
    private final GradeTVDadosModule dados = js.module("GradeTVDados");

    @Before
    @After
    public void clearSharedState() {
        // Runs before and after each test, so nothing left by another test class or by a failed
        // test can leak in.
        ViewRefresher.instance.getRegistry().clear();
        ViewRefresher.instance.getViews().clear();
    }

    /** The guide as JS mounts it, drawn once: clean until invalidated. */
    private View drawnGuide() throws Exception {
        View guia = js.mount("GradeTVNativa", new JSONObject().put("canais",
                new JSONArray().put(new JSONObject().put("id", "c1").put("nome", "Um"))));
        // A first draw leaves the view clean, so a later isDirty() of true can only come from
        // `definir`.
        guia.draw(new Canvas(Bitmap.createBitmap(1280, 720, Bitmap.Config.ARGB_8888)));
        assertFalse(guia.isDirty());
        return guia;
    }

    /** The registry as "id=inicio-fim nome;..." text. */
    private static String registry() {
        StringBuilder text = new StringBuilder();
        // Copying into a TreeMap sorts the ids, so the text does not depend on the registry's map
        // order.
        new TreeMap<String, List<ProgramTimeSlot>>(ViewRefresher.instance.getRegistry()).forEach((id, slots) -> {
            text.append(' ').append(id).append('=');
            for (ProgramTimeSlot s : slots) text.append(s.getStartTime()).append('-').append(s.getEndTime()).append(' ').append(s.getTitle()).append(';');
        });
        return text.toString().trim();
    }

    @Test
    public void definirStoresTheSlotsAndRedrawsTheGuide() throws Exception {
        View guia = drawnGuide();
        // "c2" with an empty list stays in the registry as a key with no slots, printed as "c2=".
        dados.definir("{\"c1\":[[0,60,\"Jornal\"],[60,120,\"Filme\"]],\"c2\":[]}");
        JsSide.idle();
        assertTrue(guia.isDirty());
        assertEquals("c1=0-60 Jornal;60-120 Filme; c2=", registry());
    }

    @Test
    public void badEntryKeepsTheIdsBeforeIt() throws Exception {
        dados.definir("{\"b\":[[1,2,\"Velho\"]],\"c\":[[1,2,\"Velho\"]]}");
        View guia = drawnGuide();
        // "b" holds a triple with only one value. Per the expected text, "a" is stored, while "b"
        // and "c" keep their old slots, even though "c" is well formed. The guide is still
        // redrawn.
        dados.definir("{\"a\":[[0,60,\"X\"]],\"b\":[[5]],\"c\":[[5,6,\"Novo\"]]}");
        JsSide.idle();
        assertTrue(guia.isDirty());
        assertEquals("a=0-60 X; b=1-2 Velho; c=1-2 Velho;", registry());
    }
}
