/*
 * Downloads an image URL into a byte array over a newly built OkHttp client, using caller-supplied
 * timeouts and an 8 MiB ceiling. download parses the address, builds the client and calls
 * fetchBytes once with a default agent. Only a 403 from that first call triggers one more call
 * with the app agent. Any IOException, including a second 403, is logged with the URL and
 * rethrown.
 */
package com.welsatro.abplayer;

import android.util.Log;

import com.facebook.react.modules.network.OkHttpClientProvider;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.TimeUnit;

import kotlin.text.StringsKt;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Baixa imagens remotas pelo OkHttp, com limite de tamanho e troca de
 * User-Agent quando o servidor responde 403.
 */
public final class ImageDownloader {
    private ImageDownloader() {}

    /** Tamanho máximo aceito para uma imagem. */
    private static final long MAX_BYTES = 8L * 1024 * 1024;
    private static final String USER_AGENT =
        "ABPlayer/2.2.45 (Android TV; +https://player.example)";

    public static final ImageDownloader INSTANCE = new ImageDownloader();

    /**
     * Devolve os bytes da imagem. Bloqueante — chamar fora da thread de UI.
     *
     * @throws ForbiddenException quando o servidor recusa também o segundo agente.
     * @throws IOException para qualquer outra falha (rede, status, tamanho).
     */
    public byte[] download(String endereco, int connectTimeout, int readTimeout) throws IOException {
        HttpUrl url = HttpUrl.parse(StringsKt.trim((CharSequence) endereco).toString());
        // A null parse result becomes an IOException here, so callers see one exception type for
        // bad addresses.
        if (url == null) {
            throw new IOException("endere\u00E7o de imagem inv\u00E1lido");
        }

        // The third duration is the sum of both timeouts, for example 8000 + 8000 = 16000 ms for
        // the calls from ImageCacheManager.
        OkHttpClient client = OkHttpClientProvider.getOkHttpClient()
            .newBuilder()
            .connectTimeout(connectTimeout, TimeUnit.MILLISECONDS)
            .readTimeout(readTimeout, TimeUnit.MILLISECONDS)
            .callTimeout(connectTimeout + readTimeout, TimeUnit.MILLISECONDS)
            .followRedirects(true)
            .followSslRedirects(true)
            .build();

        try {
            try {
                // Primeira tentativa com o agente padrão do OkHttp.
                return fetchBytes(client, url, "okhttp/4.9.0");
            } catch (ForbiddenException forbidden) {
                // Em 403, tenta de novo com o agente do app.
                return fetchBytes(client, url, USER_AGENT);
            }
        } catch (IOException error) {
            // Registra o status HTTP ou, se não houver, o tipo da falha.
            String motivo = error.getMessage() != null && StringsKt.startsWith(error.getMessage(), "HTTP ", false)
                ? error.getMessage()
                : error.getClass().getSimpleName();
            // The exception is rethrown after logging, so the cache managers still catch it and
            // record a retry time.
            Log.w("ABPlayerImagem", "falhou " + url.redact() + ": " + motivo);
            throw error;
        }
    }

    /** Sentinel para trocar de agente sem depender de inspeção de mensagem. */
    private static final class ForbiddenException extends IOException {
        ForbiddenException() {
            // Because this is an IOException, a 403 from the second attempt leaves download
            // through the outer catch like any other failure.
            super("HTTP 403");
        }
    }

    @SuppressWarnings("resource")
    private byte[] fetchBytes(OkHttpClient client, HttpUrl url, String agent) throws IOException {
        Request request = new Request.Builder()
            .url(url)
            .header("User-Agent", agent)
            .header("Accept", "image/*,*/*;q=0.8")
            .build();

        // try-with-resources closes the response on every path, including the status and size
        // errors thrown inside.
        try (Response response = client.newCall(request).execute()) {
            // 403 is tested before the general status check so it surfaces as ForbiddenException,
            // the only error download retries.
            if (response.code() == 403) {
                throw new ForbiddenException();
            }
            if (!response.isSuccessful()) {
                throw new IOException("HTTP " + response.code());
            }

            ResponseBody corpo = response.body();
            if (corpo == null) {
                throw new IOException("resposta sem corpo");
            }
            // Rejects early when the body reports a size above the cap. The read loop below still
            // enforces the cap on the bytes that actually arrive.
            if (corpo.contentLength() > MAX_BYTES) {
                throw new IOException("imagem grande demais");
            }

            InputStream stream = corpo.byteStream();
            try (stream) {
                ByteArrayOutputStream saida = new ByteArrayOutputStream();
                byte[] buffer = new byte[16 * 1024];
                int lidos;
                // With a 16 KiB buffer, 512 full reads reach exactly 8,388,608 bytes, which is
                // still accepted; any further byte throws.
                while ((lidos = stream.read(buffer)) >= 0) {
                    // O cabeçalho pode mentir (ou vir ausente): o teto vale para o que chega.
                    if (saida.size() + lidos > MAX_BYTES) {
                        throw new IOException("imagem grande demais");
                    }
                    saida.write(buffer, 0, lidos);
                }
                return saida.toByteArray();
            }
        }
    }
}
