/*
 * Robolectric tests for the native channel list ("ListaCanaisNativa"). Tela is a canvas that
 * records texts with their y, rects with their colours, bitmaps and round rects drawn with a
 * bitmap; GradeCapasTest also uses it and the `evento` helper. The tests check remote navigation
 * and its visible-range events, the current programme and its progress bar fed through
 * GradeTVDados, logos with their fallbacks from a local server, and what stays selected when the
 * channel list is replaced. After each test, views still in ViewRefresher's set are detached.
 */
package com.welsatro.abplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ListaCanaisTest {
    /** Records what a view draws: texts and their y, rects and their colour, bitmaps, round rects with a bitmap. */
    static final class Tela extends Canvas {
        final List<String> textos = new ArrayList<>();
        /**
         * Parallel to `textos`: ys.get(i) is the baseline of textos.get(i).
         */
        final List<Float> ys = new ArrayList<>();
        final List<RectF> retangulos = new ArrayList<>();
        /**
         * Parallel to `retangulos`: each rect's paint colour.
         */
        final List<Integer> cores = new ArrayList<>();
        final List<Bitmap> bitmaps = new ArrayList<>();
        /**
         * Counts round rects painted with a BitmapShader, that is, images drawn with rounded
         * corners.
         */
        int capas;

        static Tela de(View view) {
            Tela tela = new Tela();
            view.draw(tela);
            return tela;
        }

        @Override
        public void drawText(String texto, float x, float y, Paint paint) {
            textos.add(texto);
            ys.add(y);
        }

        @Override
        public void drawText(CharSequence texto, int inicio, int fim, float x, float y, Paint paint) {
            // Sends this overload through the String one, so both record alike.
            drawText(texto.subSequence(inicio, fim).toString(), x, y, paint);
        }

        @Override
        public void drawRect(float l, float t, float r, float b, Paint paint) {
            retangulos.add(new RectF(l, t, r, b));
            cores.add(paint.getColor());
        }

        @Override
        public void drawBitmap(Bitmap bitmap, Rect origem, RectF destino, Paint paint) {
            bitmaps.add(bitmap);
        }

        @Override
        public void drawRoundRect(RectF rect, float rx, float ry, Paint paint) {
            if (paint.getShader() instanceof BitmapShader) capas++;
        }
    }

    /** Unmounts what is left, as JS does on leaving the screen, so no view stays in the app's shared set. */
    @After
    public void desmontar() {
        // Walks a copy, because detaching a view can change the set while it is being walked.
        for (View view : new ArrayList<>(ViewRefresher.instance.getViews())) {
            if (view.getParent() instanceof ViewGroup) ((ViewGroup) view.getParent()).removeView(view);
        }
    }

    static String evento(String nome, int indice) {
        // Matches the "name data" text that JsSide.takeEvents gives for an event carrying an
        // index.
        return nome + " {\"indice\":" + indice + "}";
    }

    static String visiveis(int de, int ate) {
        return "onVisiveis {\"de\":" + de + ",\"ate\":" + ate + "}";
    }

    private static JSONArray canais(String prefixo, int total) throws Exception {
        JSONArray canais = new JSONArray();
        for (int i = 0; i < total; i++) {
            canais.put(new JSONObject().put("id", prefixo + i).put("nome", "Canal " + i).put("numero", "" + i));
        }
        return canais;
    }

    @Test
    public void remoteMovesOpensAndFavouritesChannels() throws Exception {
        JsSide js = new JsSide();
        View view = js.mount("ListaCanaisNativa",
                new JSONObject().put("canais", canais("c", 16)).put("entrarNoTopo", true));
        // Mounting with entrarNoTopo reports rows 0 to 13 as visible.
        assertEquals(List.of(visiveis(0, 13)), js.takeEvents());
        js.setProps(view, "ListaCanaisNativa", new JSONObject().put("restaurar", "c3"));
        // Trace: restoring c3 sends onFocar 3, and the first nine downs reach 12. The tenth
        // reaches 13, which first shifts the range to 1 to 14 and then sends onFocar 13. Up goes
        // back to 12, where Enter opens and a long press favourites.
        for (int i = 0; i < 10; i++) js.key(KeyEvent.KEYCODE_DPAD_DOWN);
        js.key(KeyEvent.KEYCODE_DPAD_UP);
        js.key(KeyEvent.KEYCODE_ENTER);
        js.longPress(KeyEvent.KEYCODE_DPAD_CENTER);
        List<String> esperado = new ArrayList<>();
        for (int i = 3; i <= 12; i++) esperado.add(evento("onFocar", i));
        esperado.addAll(List.of(visiveis(1, 14), evento("onFocar", 13), evento("onFocar", 12),
                evento("onAbrir", 12), evento("onFavoritar", 12)));
        assertEquals(esperado, js.takeEvents());
    }

    @Test
    public void currentProgrammeShowsWithItsProgress() throws Exception {
        JsSide js = new JsSide();
        View view = js.mount("ListaCanaisNativa", new JSONObject().put("canais", canais("p", 1))
                .put("titulo", "Canais").put("total", "1")
                .put("cores", new JSONObject().put("linha", "#010203").put("destaque", "#040506")));
        long agora = System.currentTimeMillis(), minuto = 60_000;
        shadowOf(view).clearWasInvalidated();
        GradeTVDadosModule dados = js.module("GradeTVDados");
        // "Antes" ended an hour ago. "Jornal" started 15 minutes ago and ends in 45, so 15 of its
        // 60 minutes, a quarter, have played.
        dados.definir(new JSONObject().put("p0", new JSONArray()
                .put(new JSONArray().put(agora - 120 * minuto).put(agora - 60 * minuto).put("Antes"))
                .put(new JSONArray().put(agora - 15 * minuto).put(agora + 45 * minuto).put("Jornal"))).toString());
        JsSide.idle();
        assertTrue(shadowOf(view).wasInvalidated());
        Tela tela = Tela.de(view);
        String inicio = new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date(agora - 15 * minuto));
        // The expected draw order: list title, total, channel number, "CA", channel name,
        // programme start time with a space, then programme title.
        assertEquals(List.of("Canais", "1", "0", "CA", "Canal 0", inicio + " ", "Jornal"), tela.textos);
        // The bar, then its played part: a quarter of it.
        assertEquals(List.of(0xFF010203, 0xFF040506), tela.cores);
        RectF barra = tela.retangulos.get(0), feito = tela.retangulos.get(1);
        assertEquals(0.25, feito.width() / barra.width(), 0.01);
        assertEquals(barra.left, feito.left, 0);
    }

    @Test
    public void logosArriveAndFailingOnesFallBack() throws Exception {
        try (ImageDownloaderTest.Servidor s = new ImageDownloaderTest.Servidor()) {
            JsSide js = new JsSide();
            // a's logo loads. b's logo fails and it has a "reserva" URL that loads. c's logo fails
            // and its "prontas" list holds a's URL.
            JSONArray canais = new JSONArray()
                    .put(new JSONObject().put("id", "a").put("nome", "A").put("logo", s.base + "/png-la"))
                    .put(new JSONObject().put("id", "b").put("nome", "B").put("logo", s.base + "/erro-lb")
                            .put("reserva", s.base + "/png-lr"))
                    .put(new JSONObject().put("id", "c").put("nome", "C").put("logo", s.base + "/erro-lc")
                            .put("prontas", new JSONArray().put(s.base + "/png-la")));
            View view = js.mount("ListaCanaisNativa", new JSONObject().put("canais", canais));
            // Draws again only when the view is invalidated, as a logo arrives or fails.
            Tela tela = Tela.de(view);
            for (int i = 0; i < 1000 && tela.bitmaps.size() < 3; i++) {
                Thread.sleep(10);
                JsSide.idle();
                if (shadowOf(view).wasInvalidated()) {
                    shadowOf(view).clearWasInvalidated();
                    tela = Tela.de(view);
                }
            }
            assertEquals(3, tela.bitmaps.size());
            // c falls back to the very same bitmap object that a shows.
            assertSame(tela.bitmaps.get(0), tela.bitmaps.get(2));
            // b draws the cached bitmap of its "reserva" URL.
            assertSame(ImageCacheManager.INSTANCE.fetchBitmap(s.base + "/png-lr", 30), tela.bitmaps.get(1));
            // b's failed logo was requested a single time.
            assertEquals(1, s.vezes("/erro-lb"));
            ((ViewGroup) view.getParent()).removeView(view);
            // Detaching the view takes it out of ViewRefresher's set.
            assertFalse(ViewRefresher.instance.getViews().contains(view));
        }
    }

    @Test
    public void newChannelListKeepsTheSelectedIdElseTheIndexAndSendsTheRangeAgain() throws Exception {
        JsSide js = new JsSide();
        View view = js.mount("ListaCanaisNativa", new JSONObject().put("canais", canais("c", 16)));
        // Restoring c13 shifts the range from 0 to 13 to 1 to 14 before reporting the focus.
        js.setProps(view, "ListaCanaisNativa", new JSONObject().put("restaurar", "c13"));
        assertEquals(List.of(visiveis(0, 13), visiveis(1, 14), evento("onFocar", 13)), js.takeEvents());
        JSONArray invertidos = new JSONArray();
        for (int i = 15; i >= 0; i--) invertidos.put(new JSONObject().put("id", "c" + i));
        // In reverse order c13 sits at index 2, so Enter opens 2; the list sends the range 1 to 14
        // again.
        js.setProps(view, "ListaCanaisNativa", new JSONObject().put("canais", invertidos));
        js.key(KeyEvent.KEYCODE_ENTER);
        // Neither of the two "x" channels is c13, and index 13 no longer exists, so the expected
        // events show the range 0 to 1 and Enter opening the last row, 1.
        js.setProps(view, "ListaCanaisNativa", new JSONObject().put("canais", canais("x", 2)));
        js.key(KeyEvent.KEYCODE_ENTER);
        assertEquals(List.of(visiveis(1, 14), evento("onAbrir", 2), visiveis(0, 1), evento("onAbrir", 1)),
                js.takeEvents());
        // With an empty list, Enter sends no event and only the "vazio" text is drawn.
        js.setProps(view, "ListaCanaisNativa", new JSONObject().put("canais", new JSONArray()).put("vazio", "Nada"));
        js.key(KeyEvent.KEYCODE_ENTER);
        assertEquals(List.of(), js.takeEvents());
        assertEquals(List.of("Nada"), Tela.de(view).textos);
    }
}
