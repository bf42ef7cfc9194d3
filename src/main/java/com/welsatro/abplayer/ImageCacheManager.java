/*
 * Caches downloaded images as height-reduced bitmaps keyed by URL and keeps one chosen URL per
 * key. fetchBitmap answers from memory or queues a background download. That task fills bitmaps or
 * failedUntil, always clears pending, then asks ViewRefresher to redraw, so a later call after the
 * redraw finds the result. selectReadyUrl and isFailing only read this shared static state.
 */
package com.welsatro.abplayer;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.SystemClock;
import android.util.LruCache;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import kotlin.collections.CollectionsKt;

/**
 * Cache de imagens: bitmaps reduzidos em memória, downloads fora da thread
 * principal e uma URL escolhida gravada por chave.
 */
public final class ImageCacheManager {
    private ImageCacheManager() {}

    /** Intervalo antes de tentar de novo uma URL que falhou. */
    private static final long RETRY_BACKOFF_MS = 30_000L;

    /**
     * There is no sizeOf override, so each entry counts as one and the cache holds up to 300
     * bitmaps whatever their pixel size.
     */
    private static final LruCache<String, Bitmap> bitmaps = new LruCache<>(300);
    private static final ConcurrentHashMap.KeySetView<String, Boolean> pending = ConcurrentHashMap.newKeySet();
    /**
     * Maps a URL to the elapsedRealtime instant before which fetchBitmap starts no new download
     * for it.
     */
    private static final LruCache<String, Long> failedUntil = new LruCache<>(300);
    /** URL escolhida para cada chave. */
    private static final LruCache<String, String> chosenUrls = new LruCache<>(300);
    /** Até três downloads em paralelo. */
    private static final ExecutorService executor = Executors.newFixedThreadPool(3);

    public static final ImageCacheManager INSTANCE = new ImageCacheManager();

    /**
     * Devolve a URL escolhida para a chave: a já gravada, senão uma das prontas
     * que já está em memória, senão o fallback. A escolha não nula é gravada.
     */
    public String selectReadyUrl(String chave, List<String> prontas,
                                 String fallback) {
        // A stored choice wins even after its bitmap is evicted, so a key keeps its URL until
        // chosenUrls evicts that entry.
        String gravada = chosenUrls.get(chave);
        if (gravada != null) return gravada;
        List<String> lista = new ArrayList<>();
        for (String url : prontas) {
            if (bitmaps.get(url) != null) lista.add(url);
        }
        String escolhida = CollectionsKt.firstOrNull(lista);
        if (escolhida == null) escolhida = fallback;
        // A null result is not stored, so a later call can still pick a URL once one of the ready
        // URLs is cached.
        if (escolhida != null) chosenUrls.put(chave, escolhida);
        return escolhida;
    }

    /** Verdadeiro se a imagem não está em memória e há uma falha registrada para ela. */
    public boolean isFailing(String url) {
        // Stays true after the 30 s backoff has passed, because only a successful decode removes
        // the failedUntil entry.
        return bitmaps.get(url) == null && failedUntil.get(url) != null;
    }

    /**
     * Devolve o bitmap da memória ou null, disparando o download quando não há
     * um em curso nem falha recente. Ao terminar o download, o cache é
     * preenchido e as views são redesenhadas.
     */
    public Bitmap fetchBitmap(String url, int targetHeight) {
        Bitmap cached = bitmaps.get(url);
        if (cached != null) {
            return cached;
        }
        Long retry = failedUntil.get(url);
        long expira = retry != null ? retry : 0L;
        if (expira > SystemClock.elapsedRealtime()) {
            return null;
        }
        // add returns false when the URL is already queued or running, which keeps one download
        // per URL at a time.
        if (!pending.add(url)) {
            return null;
        }
        executor.execute(() -> {
            try {
                byte[] data = ImageDownloader.INSTANCE.download(url, 8000, 8000);

                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeByteArray(data, 0, data.length, options);
                int inSampleSize = 1;
                // For outHeight 1080 and targetHeight 200 the size goes 1, 2, 4 and stops before 8
                // because 135 < 200, so the bitmap is about 270 px tall.
                while (options.outHeight / (inSampleSize * 2) >= targetHeight) {
                    inSampleSize *= 2;
                }
                BitmapFactory.Options decode = new BitmapFactory.Options();
                decode.inSampleSize = inSampleSize;
                Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, decode);

                if (bitmap != null) {
                    bitmaps.put(url, bitmap);
                    failedUntil.remove(url);
                } else {
                    failedUntil.put(url, SystemClock.elapsedRealtime() + RETRY_BACKOFF_MS);
                }
            } catch (Exception ignored) {
                failedUntil.put(url, SystemClock.elapsedRealtime() + RETRY_BACKOFF_MS);
            } finally {
                // pending is cleared before the redraw request, so a fetchBitmap made during that
                // redraw sees either the cached bitmap or the new failedUntil entry, not a stale
                // pending mark.
                pending.remove(url);
                ViewRefresher.instance.postInvalidate();
            }
        });
        return null;
    }
}
