/*
 * Robolectric tests for the TV guide view ("GradeTVNativa") together with the GradeTVDados module
 * that feeds it programme slots. A Recorder canvas captures the texts drawn and the 8 dp round
 * rects that are the programme blocks, in dp. With it the tests check what is drawn, where the
 * blocks fall on the half-hour time axis, the selection and open events sent for remote keys, and
 * the visible-range events sent as the list scrolls. The ViewRefresher registry and view set are
 * shared, so they are cleared after each test.
 */
package com.welsatro.abplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.KeyEvent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GradeTVTest {
    /**
     * Milliseconds in one minute.
     */
    private static final long MIN = 60_000L;

    /** Keeps the texts drawn and the programme blocks (8 dp corners) as [left, right]. */
    static final class Recorder extends Canvas {
        final List<String> texts = new ArrayList<>();
        final List<String> blocks = new ArrayList<>();
        final float dp;

        Recorder(float dp) { this.dp = dp; }

        @Override public void drawText(String t, float x, float y, Paint p) { texts.add(t); }

        @Override public void drawText(CharSequence t, int s, int e, float x, float y, Paint p) {
            texts.add(t.subSequence(s, e).toString());
        }

        @Override public void drawRoundRect(RectF r, float rx, float ry, Paint p) {
            // Only round rects with 8 dp corners count as programme blocks; their edges are
            // divided by the density so they read in dp.
            if (rx == 8 * dp) blocks.add("[" + r.left / dp + ", " + r.right / dp + "]");
        }
    }

    @After
    public void clearRegistry() {
        ViewRefresher.instance.getRegistry().clear();
        ViewRefresher.instance.getViews().clear();
    }

    private static JSONArray channels(int n) throws Exception {
        JSONArray a = new JSONArray();
        for (int i = 0; i < n; i++) a.put(new JSONObject().put("id", "c" + i).put("nome", "Canal " + i).put("logo", ""));
        return a;
    }

    private static long halfHour() {
        long now = System.currentTimeMillis();
        // Rounds the current epoch time down to a multiple of 30 minutes; for example, 47 minutes
        // past a half hour boundary drops back 17 minutes to that boundary.
        return now - now % (30 * MIN);
    }

    private static String slot(long from, long to, String title) {
        // Writes the JSON triple [from,to,"title"]; the title is not escaped, so it must contain
        // no quotes.
        return "[" + from + "," + to + ",\"" + title + "\"]";
    }

    @Test
    public void guideDrawsTheScheduleAndReportsKeys() throws Exception {
        JsSide js = new JsSide();
        GradeTVDadosModule dados = js.module("GradeTVDados");
        ProgramGuideView view = js.mount("GradeTVNativa",
                new JSONObject().put("canais", channels(3)).put("focarAoMontar", true));
        // Mounting with focarAoMontar reports rows 0 to 2 as visible and selects row 0.
        assertEquals(List.of("onVisiveis {\"de\":0,\"ate\":2}", "onSelecionar {\"indice\":0}"), js.takeEvents());

        shadowOf(view).clearWasInvalidated();
        long now = System.currentTimeMillis();
        // The slot started ten minutes ago and runs for 50 more, so it covers the present.
        dados.definir("{\"c1\":[" + slot(now - 10 * MIN, now + 50 * MIN, "Jornal") + "]}");
        JsSide.idle();
        assertTrue(shadowOf(view).wasInvalidated());
        Recorder c = new Recorder(view.getResources().getDisplayMetrics().density);
        view.draw(c);
        assertTrue(c.texts.contains("Jornal"));
        assertEquals(1, c.blocks.size());

        js.key(KeyEvent.KEYCODE_DPAD_DOWN);
        js.key(KeyEvent.KEYCODE_ENTER);
        assertEquals(List.of("onSelecionar {\"indice\":1}", "onAbrir {\"indice\":1}"), js.takeEvents());

        JsSide.Answer cleared = new JsSide.Answer();
        // `limpar` resolves with null, which Answer turns into "null", and it empties the
        // registry.
        dados.limpar(cleared);
        assertEquals("null", cleared.await());
        assertTrue(ViewRefresher.instance.getRegistry().isEmpty());
    }

    @Test
    public void programmesArePlacedOnTheHalfHourAxis() throws Exception {
        JsSide js = new JsSide();
        GradeTVDadosModule dados = js.module("GradeTVDados");
        ProgramGuideView view = js.mount("GradeTVNativa", new JSONObject().put("canais", channels(1)));
        long a;
        Recorder c;
        // The block positions depend on the half hour at drawing time, so the data is written and
        // drawn again if that boundary passed in the meantime.
        do {  // again if the half hour turns meanwhile
            a = halfHour();
            dados.definir("{\"c0\":[" + slot(a - 20 * MIN, a + 10 * MIN, "Antes") + ","
                    + slot(a - 60 * MIN, a - 30 * MIN, "Acabou") + ","
                    + slot(a + 30 * MIN, a + 60 * MIN, "Depois") + ","
                    + slot(a + 60 * MIN, a + 600 * MIN, "Longo") + "]}");
            c = new Recorder(view.getResources().getDisplayMetrics().density);
            view.draw(c);
        } while (a != halfHour());
        // Axis at 210 dp, 5 dp a minute; each block is inset 1 dp; the right end stops 10 dp from the edge.
        assertEquals(List.of("[211.0, 259.0]", "[361.0, 509.0]", "[511.0, 1269.0]"), c.blocks);
        assertTrue(c.texts.contains("Antes") && c.texts.contains("Longo") && !c.texts.contains("Acabou"));
    }

    @Test
    public void movingPastTheBottomScrollsTheVisibleRange() throws Exception {
        JsSide js = new JsSide();
        // Twenty channels, more than the screen can show.
        js.mount("GradeTVNativa", new JSONObject().put("canais", channels(20)).put("focarAoMontar", true));
        // 720 px less the 28 dp header hold 11.9 rows of 58 dp.
        assertEquals("onVisiveis {\"de\":0,\"ate\":11}", js.takeEvents().get(0));
        // Twelve downs move from row 0 to row 12, one past the last visible row 11. The range then
        // shifts by a single row, and only one onVisiveis is sent.
        for (int i = 0; i < 12; i++) js.key(KeyEvent.KEYCODE_DPAD_DOWN);
        List<String> ranges = new ArrayList<>();
        for (String e : js.takeEvents()) if (e.startsWith("onVisiveis")) ranges.add(e);
        assertEquals(List.of("onVisiveis {\"de\":1,\"ate\":12}"), ranges);
    }
}
