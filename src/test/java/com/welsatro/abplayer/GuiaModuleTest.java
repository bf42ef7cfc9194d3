/*
 * Robolectric tests for the Guia module's `ler`. It downloads an XMLTV document, plain or gzipped,
 * and answers through a promise with JSON that maps each channel to [title, description, start,
 * stop] entries. The entries are limited by a time horizon, a count per channel and a description
 * length. A JDK HttpServer on a free local port serves fixed bytes, and every programme time is
 * set relative to `agora`, so the tests do not depend on the date.
 */
package com.welsatro.abplayer;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.zip.GZIPOutputStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GuiaModuleTest {
    private static final long MIN = 60_000;
    /** Now, in whole minutes, so times without seconds are exact. */
    private final long agora = System.currentTimeMillis() / MIN * MIN;
    private final GuiaModule guia = new JsSide().module("Guia");
    private HttpServer server;

    @After
    public void stopServer() {
        // stop(0) shuts the server down without waiting for open exchanges.
        if (server != null) server.stop(0);
    }

    /** Serves the guide at /guia.xml and gzipped at /guia.xml.gz. */
    private String serve(String xml) throws Exception {
        byte[] plain = xml.getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream gz = new ByteArrayOutputStream();
        try (GZIPOutputStream out = new GZIPOutputStream(gz)) {
            out.write(plain);
        }
        // Port 0 lets the system pick a free port; the URL returned below reads it back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        for (String path : new String[] {"/guia.xml", "/guia.xml.gz"}) {
            byte[] body = path.endsWith(".gz") ? gz.toByteArray() : plain;
            // Each path serves its own body. Any other path matches no context, and HttpServer
            // answers it with 404.
            server.createContext(path, exchange -> {
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            });
        }
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private String ler(String url, long horizonte, int maxPorCanal, int maxChars) throws Exception {
        JsSide.Answer answer = new JsSide.Answer();
        guia.ler(url, horizonte, maxPorCanal, maxChars, answer);
        return answer.await();
    }

    /** XMLTV time as "20260715053000 -0300", or in another pattern and zone. */
    private static String at(long ms, String pattern, String zone) {
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        format.setTimeZone(TimeZone.getTimeZone(zone));
        return format.format(new Date(ms));
    }

    private static String at(long ms) {
        // The default format is XMLTV's "yyyyMMddHHmmss ±hhmm" at a fixed −03:00 offset.
        return at(ms, "yyyyMMddHHmmss Z", "GMT-03:00");
    }

    private static String programme(String canal, String start, String stop, String title, String desc) {
        // The stop attribute and the desc element are left out when null; no text is escaped.
        return "<programme channel=\"" + canal + "\" start=\"" + start + "\"" + (stop == null ? "" : " stop=\"" + stop + "\"")
                + "><title>" + title + "</title>" + (desc == null ? "" : "<desc>" + desc + "</desc>") + "</programme>";
    }

    private static String tv(String... programmes) {
        return "<tv>" + String.join("", programmes) + "</tv>";
    }

    @Test
    public void lerKeepsTheWindowAndLimitsPerChannel() throws Exception {
        String site = serve(tv(
                programme("a", at(agora - 120 * MIN), at(agora - 60 * MIN), "Antes", null),
                programme("a", at(agora - 10 * MIN), at(agora + 20 * MIN), "Agora", "Uma descrição longa"),
                programme("a", at(agora + 20 * MIN), at(agora + 50 * MIN), "Depois", null),
                programme("a", at(agora + 50 * MIN), at(agora + 80 * MIN), "Mais tarde", null),
                programme("b", at(agora + 240 * MIN), at(agora + 300 * MIN), "Longe", null),
                programme("b", at(agora + 170 * MIN), at(agora + 230 * MIN), "Fim", null)));
        // Trace with a 180 min horizon, 2 entries per channel and 10 chars. "Antes" has already
        // ended and is dropped. "Mais tarde" is channel a's third entry and is cut by the limit.
        // The description "Uma descrição longa" is cut to "Uma descri", and a missing desc becomes
        // "". On channel b, "Longe" starts at +240, past the horizon, and "Fim" at +170 is kept.
        String expected = "{\"a\":[[\"Agora\",\"Uma descri\"," + (agora - 10 * MIN) + "," + (agora + 20 * MIN) + "],"
                + "[\"Depois\",\"\"," + (agora + 20 * MIN) + "," + (agora + 50 * MIN) + "]],"
                + "\"b\":[[\"Fim\",\"\"," + (agora + 170 * MIN) + "," + (agora + 230 * MIN) + "]]}";
        // The gzipped and plain documents must give the same answer.
        assertEquals(expected, ler(site + "/guia.xml.gz", 180 * MIN, 2, 10));
        assertEquals(expected, ler(site + "/guia.xml", 180 * MIN, 2, 10));
        // A failed download rejects with code "guia" and the HTTP status as the message.
        assertEquals("!guia HTTP 404", ler(site + "/outro.xml", 180 * MIN, 2, 10));
    }

    @Test
    public void timesWithOtherOffsetsNoSecondsOrNoOffset() throws Exception {
        long start = agora - 30 * MIN;
        long stop = agora + 30 * MIN;
        // The same two instants are written with a +01:00 offset, with minutes only, with no
        // offset read as UTC, and with no stop at all.
        String site = serve(tv(
                programme("mais", at(start, "yyyyMMddHHmmss Z", "GMT+01:00"), at(stop, "yyyyMMddHHmmss Z", "GMT+01:00"), "M", null),
                programme("min", at(start, "yyyyMMddHHmm Z", "GMT-03:00"), at(stop, "yyyyMMddHHmm Z", "GMT-03:00"), "N", null),
                programme("utc", at(start, "yyyyMMddHHmmss", "UTC"), at(stop, "yyyyMMddHHmmss", "UTC"), "U", null),
                programme("semFim", at(start), null, "S", null)));
        String times = "," + start + "," + stop + "]]";
        // Every form with a stop gives the same start and stop. "semFim" has no stop and is
        // missing from the answer.
        assertEquals("{\"mais\":[[\"M\",\"\"" + times + ",\"min\":[[\"N\",\"\"" + times + ",\"utc\":[[\"U\",\"\"" + times + "}",
                ler(site + "/guia.xml", 180 * MIN, 9, 10));
    }
}
