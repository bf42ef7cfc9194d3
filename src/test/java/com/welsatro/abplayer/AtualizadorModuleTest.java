/*
 * Drives the Atualizador module against a local HTTPS server that serves a fixed 200,000-byte body
 * at /abplayer.apk and counts requests. Downloads must match the SHA-256 they are given, be kept
 * in the cache at atualizacao/abplayer.apk and report rising progress; bad addresses, server
 * errors and hash mismatches must leave any earlier file untouched. Installing hands that file to
 * the system installer through a content URI, and the permission calls go to the package manager
 * and its settings screen.
 */
package com.welsatro.abplayer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.provider.Settings;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AtualizadorModuleTest {
    private static final String SITE = "https://atualizacao.example/";
    private final JsSide js = new JsSide();
    private final AtualizadorModule atualizador = js.module("Atualizador");
    private final Application app = js.activity.getApplication();
    /**
     * Where a verified download is kept; tests read it back, seed it with older content, or write
     * it directly before instalar.
     */
    private final File apk = new File(app.getCacheDir(), "atualizacao/abplayer.apk");
    private final byte[] body = new byte[200_000];
    private String sha256;
    /**
     * Counts requests that reach the server, so a test can prove a rejected address never
     * connected.
     */
    private final AtomicInteger hits = new AtomicInteger();
    private HttpsServer server;

    @After
    public void stopServer() {
        // Port 443 is fixed, so each test must free it or the next startSite cannot bind.
        if (server != null) server.stop(0);
    }

    /** The update site on 127.0.0.1:443 with the build's key pair. */
    private void startSite() throws Exception {
        // The expected hash is lowercase hex of the body; one test passes it uppercased to show
        // the comparison ignores case.
        sha256 = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(body));
        char[] senha = "segredo".toCharArray();
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        // The key store is read from the build output directory, so target/atualizacao.p12 must
        // exist before any test that starts the site.
        kmf.init(KeyStore.getInstance(new File("target/atualizacao.p12"), senha), senha);
        SSLContext ssl = SSLContext.getInstance("TLS");
        // Only key managers are given, so the server presents its certificate and asks nothing of
        // the client.
        ssl.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/abplayer.apk", exchange -> {
            hits.incrementAndGet();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    private String baixar(String url, String hash) throws Exception {
        JsSide.Answer answer = new JsSide.Answer();
        atualizador.baixar(url, hash, answer);
        return answer.await();
    }

    @Test
    public void podeInstalarAsksThePackageManager() throws Exception {
        JsSide.Answer no = new JsSide.Answer(), yes = new JsSide.Answer();
        atualizador.podeInstalar(no);
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        atualizador.podeInstalar(yes);
        // One answer before and one after granting install permission, joined so a single
        // assertion shows both results in order.
        assertEquals("false true", no.await() + " " + yes.await());
    }

    @Test
    public void pedirPermissaoOpensTheInstallSetting() {
        atualizador.pedirPermissao();
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, intent.getAction());
        assertEquals("package:com.welsatro.abplayer", intent.getDataString());
    }

    @Test
    public void baixarKeepsTheVerifiedFileWithProgress() throws Exception {
        startSite();
        assertEquals("true", baixar(SITE + "abplayer.apk", sha256.toUpperCase()));
        assertArrayEquals(body, Files.readAllBytes(apk.toPath()));
        List<String> events = js.takeEvents();
        int last = -1;
        for (String event : events) {
            // Each event reads as atualizadorProgresso {"pct":N}; stripping that prefix and the
            // closing brace leaves N to parse.
            int pct = Integer.parseInt(event.replace("atualizadorProgresso {\"pct\":", "").replace("}", ""));
            assertTrue(events.toString(), pct > last);
            last = pct;
        }
        // More than one event, strictly rising, and ending at 100: progress must arrive in steps
        // rather than once at the end.
        assertTrue(events.toString(), events.size() > 1 && last == 100);
    }

    @Test
    public void baixarRejectsOtherAddressesAndBadFiles() throws Exception {
        startSite();
        apk.getParentFile().mkdirs();
        Files.writeString(apk.toPath(), "anterior");
        // An explicit port, even the default one, makes the address invalid, and hits stays 0
        // because the module refuses it before connecting.
        assertEquals("!baixar Endereço inválido.", baixar("https://atualizacao.example:443/abplayer.apk", sha256));
        assertEquals(0, hits.get());
        assertEquals("!baixar Servidor respondeu 404.", baixar(SITE + "outro.apk", sha256));
        // A hash that doesn't match the body makes the module discard a download that did
        // complete.
        assertEquals("!baixar O arquivo baixado não confere. Tente de novo.", baixar(SITE + "abplayer.apk", "0".repeat(64)));
        // After all three failures the earlier file is unchanged and no partial baixando.apk is
        // left in the folder.
        assertEquals("anterior", Files.readString(apk.toPath()));
        assertFalse(new File(apk.getParentFile(), "baixando.apk").exists());
    }

    @Test
    public void instalarHandsTheDownloadToTheInstaller() throws Exception {
        JsSide.Answer before = new JsSide.Answer(), after = new JsSide.Answer();
        atualizador.instalar(before);
        // Without a downloaded file, instalar answers with an error and starts no activity.
        assertEquals("!instalar Baixe a atualização primeiro.", before.await());
        assertNull(shadowOf(app).getNextStartedActivity());
        apk.getParentFile().mkdirs();
        Files.write(apk.toPath(), body);
        atualizador.instalar(after);
        assertEquals("true", after.await());
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // The installer receives a content URI rather than a file path, with read permission
        // granted so it can open the file.
        assertEquals("content://com.welsatro.abplayer.atualizacao/atualizacao/abplayer.apk", intent.getDataString());
        assertTrue((intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }
}
