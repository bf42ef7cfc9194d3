/*
 * Robolectric tests for the native cover grid mounted as "GradeCapasNativa". Each test uses JsSide
 * to act as the JS side: it sets props, presses remote keys and compares the events JS receives
 * with an expected list. The `grade` helper mounts a list of items and then focuses one card by
 * id. The tests cover moving between rows and columns, which card stays focused when the item list
 * changes, posters loading from a local server, and how the number of columns and the scroll
 * position follow the view's size.
 */
package com.welsatro.abplayer;

import static com.welsatro.abplayer.ListaCanaisTest.evento;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GradeCapasTest {
    /** Unmounts what is left, so no view stays in ImagePreloader's shared set. */
    @After
    public void desmontar() {
        // Walks a copy, because detaching a view can change the set while it is being walked.
        for (View view : new ArrayList<>(ImagePreloader.INSTANCE.getRepaintViews())) {
            if (view.getParent() instanceof ViewGroup) ((ViewGroup) view.getParent()).removeView(view);
        }
    }

    /**
     * Ids run "i0", "i1", … and names "t0", "t1", …; the names are the titles the scroll test
     * reads back from what the grid draws.
     */
    private static JSONArray itens(int total) throws Exception {
        JSONArray itens = new JSONArray();
        for (int i = 0; i < total; i++) itens.put(new JSONObject().put("id", "i" + i).put("nome", "t" + i));
        return itens;
    }

    /** Mounts the grid and focuses the card with that id through `restaurar`, as JS does. */
    private static View grade(JsSide js, JSONArray itens, String id) throws Exception {
        // Items go in first and focus is set by a second update, the order JS uses.
        View view = js.mount("GradeCapasNativa", new JSONObject().put("itens", itens).put("entrarNoTopo", false));
        js.setProps(view, "GradeCapasNativa", new JSONObject().put("restaurar", id));
        return view;
    }

    @Test
    public void remoteMovesByColumnAndRowOpensAndHolds() throws Exception {
        JsSide js = new JsSide();
        // Key codes 19 to 22 are DPAD_UP, DOWN, LEFT and RIGHT.
        grade(js, itens(17), "i8"); // ten columns at 1280 px: rows 0-9 and 10-16
        // Down, up, left, right, down, down on the last row, right on the last card.
        for (int tecla : new int[] {20, 19, 21, 22, 20, 20, 22}) js.key(tecla);
        js.key(KeyEvent.KEYCODE_ENTER);
        js.longPress(KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals(List.of(evento("onFocar", 8), evento("onFocar", 16), evento("onFocar", 6), evento("onFocar", 5),
                evento("onFocar", 6), evento("onFocar", 16), evento("onAbrir", 16), evento("onSegurar", 16)),
                js.takeEvents());
    }

    @Test
    public void newItemsKeepTheCardByIdOrItsPlaceWhenItIsRemoved() throws Exception {
        JsSide js = new JsSide();
        JSONArray itens = itens(17);
        View view = grade(js, itens, "i4");
        // Putting "novo" first moves i4 from index 4 to index 5, so Enter must open 5 for the card
        // to have been kept by id.
        itens = new JSONArray().put(new JSONObject().put("id", "novo"));
        for (int i = 0; i < 17; i++) itens.put(new JSONObject().put("id", "i" + i));
        js.setProps(view, "GradeCapasNativa", new JSONObject().put("itens", itens));
        js.key(KeyEvent.KEYCODE_ENTER);
        // Index 5 is i4 itself. With the focused card gone, the grid keeps index 5, now i5, and
        // reports a fresh onFocar before the Enter.
        itens.remove(5);
        js.setProps(view, "GradeCapasNativa", new JSONObject().put("itens", itens));
        js.key(KeyEvent.KEYCODE_ENTER);
        // Only three items are left, so index 5 no longer exists; the expected events show Enter
        // then opening card 0.
        js.setProps(view, "GradeCapasNativa", new JSONObject().put("itens", itens(3)));
        js.key(KeyEvent.KEYCODE_ENTER);
        assertEquals(List.of(evento("onFocar", 4), evento("onAbrir", 5), evento("onFocar", 5), evento("onAbrir", 5),
                evento("onAbrir", 0)), js.takeEvents());
    }

    @Test
    public void postersLoadAndFailingOnesKeepTheirTitle() throws Exception {
        // The server returns a PNG for "/png-ga" and a 404 for "/erro-gb", so Alfa gets a poster
        // and Beta does not.
        try (ImageDownloaderTest.Servidor s = new ImageDownloaderTest.Servidor()) {
            JsSide js = new JsSide();
            View view = js.mount("GradeCapasNativa", new JSONObject().put("itens", new JSONArray()
                    .put(new JSONObject().put("id", "a").put("nome", "Alfa").put("capa", s.base + "/png-ga"))
                    .put(new JSONObject().put("id", "b").put("nome", "Beta").put("capa", s.base + "/erro-gb"))));
            ListaCanaisTest.Tela tela = ListaCanaisTest.Tela.de(view);
            // Redraws only after the view was invalidated, as happens when a poster arrives, and
            // gives up after about 10 s. `capas` counts round rects painted with a bitmap shader.
            for (int i = 0; i < 1000 && tela.capas == 0; i++) {
                Thread.sleep(10);
                JsSide.idle();
                if (shadowOf(view).wasInvalidated()) {
                    shadowOf(view).clearWasInvalidated();
                    tela = ListaCanaisTest.Tela.de(view);
                }
            }
            assertEquals(1, tela.capas);
            // A poster's placeholder is its title; below each card, the title again.
            assertEquals(1, Collections.frequency(tela.textos, "Alfa"));
            // Beta appears twice, as the placeholder on its card and as the title below it; Alfa
            // appears once because its poster replaced the placeholder.
            assertEquals(2, Collections.frequency(tela.textos, "Beta"));
            // The failed poster was requested a single time, even though the view was redrawn
            // several times.
            assertEquals(1, s.vezes("/erro-gb"));
        }
    }

    @Test
    public void columnsFitTheWidthAndScrollKeepsTheSelectedRowInside() throws Exception {
        JsSide js = new JsSide();
        View view = grade(js, itens(50), "i0");
        // Focused card drawn last: its title and baseline. Rows step 208.9 px, cards 194.9, margin 12.
        List<String> vistos = new ArrayList<>();
        // Four downs and then four ups. After each key it keeps the last text drawn, which is the
        // focused card's title, with its rounded baseline.
        for (int tecla : new int[] {20, 20, 20, 20, 19, 19, 19, 19}) {
            js.key(tecla);
            ListaCanaisTest.Tela tela = ListaCanaisTest.Tela.de(view);
            int ultimo = tela.textos.size() - 1;
            vistos.add(tela.textos.get(ultimo) + " " + Math.round(tela.ys.get(ultimo)));
        }
        // Going down, the title moves 208.9 px a row (410 to 619) until it reaches 696. From there
        // the grid scrolls and the row stays at 696. Going up, it moves back by the same step
        // until the grid scrolls at the top.
        assertEquals(List.of("t10 410", "t20 619", "t30 696", "t40 696", "t30 487", "t20 278", "t10 195", "t0 201"),
                vistos);
        // At 200 px wide only two columns fit, so Down from card 0, where the ups left focus,
        // lands on card 2.
        view.setLayoutParams(new FrameLayout.LayoutParams(200, 720));
        JsSide.idle();
        // Drops any events caused by the relayout, so that only the key's event is checked.
        js.takeEvents();
        js.key(KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals(List.of(evento("onFocar", 2)), js.takeEvents());
    }
}
