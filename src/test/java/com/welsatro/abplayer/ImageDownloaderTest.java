/*
 * Robolectric tests for image downloading and its two caches. Servidor is a small local HTTP
 * server whose path prefix picks the answer (PNG, 403, N bytes or 404). It records each request's
 * path and User-Agent, so tests can count requests and check which agent asked. The tests check
 * that a 403 is retried once with the app's own agent, that bodies over 8 MiB are refused, and
 * that a failed image is not requested again within 30 seconds in either cache.
 */
package com.welsatro.abplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;
import java.util.function.Supplier;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class ImageDownloaderTest {
    /** On 127.0.0.1: /png… a PNG, /403… 403 but to the app's agent, /negado… 403, /bytes/N N bytes, else 404. */
    static final class Servidor implements AutoCloseable {
        /**
         * A thread-safe list, because the server's handler threads add to it while the test thread
         * reads it.
         */
        final List<String> pedidos = new CopyOnWriteArrayList<>();
        final HttpServer http;
        final String base;

        Servidor() throws IOException {
            http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            http.createContext("/", troca -> {
                String caminho = troca.getRequestURI().getPath();
                String agente = troca.getRequestHeaders().getFirst("User-Agent");
                pedidos.add(caminho + " " + agente);
                boolean app = agente.startsWith("ABPlayer/");
                // `&&` binds tighter than `||`: a PNG goes to any "/png" path, and to a "/403"
                // path only when the app's agent asks. The PNG's width is the path's length.
                byte[] corpo = caminho.startsWith("/png") || caminho.startsWith("/403") && app ? png(caminho.length())
                        : caminho.startsWith("/bytes/") ? new byte[Integer.parseInt(caminho.substring(7))] : null;
                int status = corpo != null ? 200 : caminho.matches("/(403|negado).*") ? 403 : 404;
                // A length of −1 means the response has no body at all.
                troca.sendResponseHeaders(status, corpo != null ? 0 : -1); // 0: chunked, no length given
                try {
                    if (corpo != null) troca.getResponseBody().write(corpo);
                } finally {
                    troca.close();
                }
            });
            http.start();
            base = "http://127.0.0.1:" + http.getAddress().getPort();
        }

        long vezes(String caminho) {
            // The trailing space makes "/erro-1" match only its own requests and not those of
            // "/erro-10".
            return pedidos.stream().filter(p -> p.startsWith(caminho + " ")).count();
        }

        static byte[] png(int largura) throws IOException {
            ByteArrayOutputStream saida = new ByteArrayOutputStream();
            ImageIO.write(new BufferedImage(largura, 2, BufferedImage.TYPE_INT_RGB), "png", saida);
            return saida.toByteArray();
        }

        @Override
        public void close() {
            http.stop(0);
        }
    }

    /** Asks, waits until the download task posts its redraw to the main looper, then asks again. */
    static <T> T aposDownload(Supplier<T> pedido) throws InterruptedException {
        // The first call starts the download. The loop then waits, for up to about 10 s, until the
        // main looper has work queued, which is taken to be the posted redraw. The second call
        // then reads the result.
        JsSide.idle();
        pedido.get();
        for (int i = 0; i < 1000 && shadowOf(Looper.getMainLooper()).isIdle(); i++) Thread.sleep(10);
        return pedido.get();
    }

    private static String falha(String url) {
        try {
            ImageDownloader.INSTANCE.download(url, 8000, 8000);
            return "(baixou)";
        } catch (IOException e) {
            return e.getMessage();
        }
    }

    @Test
    public void forbiddenImageIsAskedForAgainWithTheAppAgent() throws Exception {
        try (Servidor s = new Servidor()) {
            // The first request uses the default okhttp agent and gets a 403. The retry uses the
            // ABPlayer agent, which this server answers with a PNG, so a bitmap comes back after
            // exactly two requests.
            assertNotNull(aposDownload(() -> ImageCacheManager.INSTANCE.fetchBitmap(s.base + "/403-a", 30)));
            assertEquals(2, s.pedidos.size());
            assertTrue(s.pedidos.get(0), s.pedidos.get(0).startsWith("/403-a okhttp/"));
            assertTrue(s.pedidos.get(1), s.pedidos.get(1).startsWith("/403-a ABPlayer/"));
        }
    }

    @Test
    public void bodyOverEightMebibytesFails() throws Exception {
        try (Servidor s = new Servidor()) {
            // 8 << 20 is 8388608 bytes, exactly 8 MiB, which still downloads; one byte more fails.
            assertEquals(8 << 20, ImageDownloader.INSTANCE.download(s.base + "/bytes/8388608", 8000, 8000).length);
            assertEquals("imagem grande demais", falha(s.base + "/bytes/8388609"));
        }
    }

    @Test
    public void failedImageIsAskedForAgainOnlyAfterThirtySeconds() throws Exception {
        try (Servidor s = new Servidor()) {
            for (Function<String, Bitmap> cache : List.<Function<String, Bitmap>>of(
                    url -> ImageCacheManager.INSTANCE.fetchBitmap(url, 30),
                    url -> ImagePreloader.INSTANCE.fetchBitmap(url, 100))) {
                // The request count makes the path unique per cache, so the second cache's URL has
                // not already been marked as failed by the first.
                String caminho = "/erro-" + s.pedidos.size(), url = s.base + caminho;
                assertNull(aposDownload(() -> cache.apply(url)));
                // The Robolectric clock is moved 1 ms short of 30 s; the sleep after the next call
                // gives any request time to reach the server.
                ShadowSystemClock.advanceBy(Duration.ofMillis(29_999));
                cache.apply(url);
                Thread.sleep(200);
                assertEquals(caminho, 1, s.vezes(caminho));
                // The extra millisecond reaches 30 s, so the next call must download again.
                ShadowSystemClock.advanceBy(Duration.ofMillis(1));
                aposDownload(() -> cache.apply(url));
                assertEquals(caminho, 2, s.vezes(caminho));
            }
        }
    }

    @Test
    public void onlyA403IsRetriedAndOnlyOnce() throws Exception {
        try (Servidor s = new Servidor()) {
            // "/negado" stays 403 even with the app agent, so after one retry the call fails,
            // having made two requests.
            assertEquals("HTTP 403", falha(s.base + "/negado"));
            assertTrue(s.pedidos.get(1).startsWith("/negado ABPlayer/"));
            // A 404 is not retried, which brings the total to three requests.
            assertEquals("HTTP 404", falha(s.base + "/nada"));
            assertEquals(3, s.pedidos.size());
            try {
                ImageDownloader.INSTANCE.download(" sem esquema ", 8000, 8000);
                fail();
            } catch (IOException expected) {
                // A URL that cannot be parsed fails before any request is sent.
                assertEquals(3, s.pedidos.size());
            }
        }
    }
}
