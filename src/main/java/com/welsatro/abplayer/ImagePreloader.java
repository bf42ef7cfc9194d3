/*
 * Loads remote images into a byte-bounded bitmap cache using three worker threads that serve the
 * newest request first. fetchBitmap returns a cached bitmap or queues an ImageLoadTask, skipping
 * URLs already pending or still inside their 30 s backoff, then trims the waiting queue to 48
 * tasks. Each task downloads, decodes a width-reduced RGB_565 bitmap, updates bitmapCache or
 * failedUntil, clears pending, and posts an invalidate of every view in repaintViews to the main
 * thread.
 */
package com.welsatro.abplayer;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.LruCache;
import android.view.View;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Cache e download de imagens remotas: as imagens são reduzidas na
 * decodificação, baixadas fora da thread principal, e as views registradas
 * são invalidadas quando uma imagem chega.
 */
public final class ImagePreloader {
    /** Um oitavo da memória máxima da VM, medido em bytes dos bitmaps. */
    private static final int BITMAP_CACHE_BYTES = (int) (Runtime.getRuntime().maxMemory() / 8);
    /**
     * sizeOf returns getByteCount, so the limit is in bytes. With a 256 MiB heap the cache holds
     * about 32 MiB of pixels before evicting the least recently used entries.
     */
    private static final LruCache<String, Bitmap> bitmapCache = new LruCache<String, Bitmap>(BITMAP_CACHE_BYTES) {
        @Override
        protected int sizeOf(String url, Bitmap bitmap) {
            return bitmap.getByteCount();
        }
    };
    private static final ConcurrentHashMap.KeySetView<String, Boolean> pending = ConcurrentHashMap.newKeySet();
    /** Intervalo antes de tentar de novo uma URL que falhou. */
    private static final long RETRY_BACKOFF_MS = 30_000L;
    /**
     * Counted in entries, unlike bitmapCache, so up to 300 URLs keep a retry time.
     */
    private static final LruCache<String, Long> failedUntil = new LruCache<>(300);
    /** Deque LIFO: as tarefas novas entram na frente da fila. */
    private static final LinkedBlockingDeque<Runnable> queue;
    private static final ThreadPoolExecutor executor;
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /** Views invalidadas quando uma imagem chega. */
    private static final Set<View> repaintViews = new LinkedHashSet<>();

    public static final ImagePreloader INSTANCE = new ImagePreloader();

    public static final LruCache<String, Bitmap> getBitmapCache() {
        return bitmapCache;
    }

    public static final LruCache<String, Long> getFailedUntil() {
        return failedUntil;
    }

    public static final ConcurrentHashMap.KeySetView<String, Boolean> getPending() {
        return pending;
    }

    public static final Handler getMainHandler() {
        return mainHandler;
    }

    public final Set<View> getRepaintViews() {
        return repaintViews;
    }

    private ImagePreloader() {}

    static {
        // Once three core threads exist, ThreadPoolExecutor hands work to the queue through offer.
        // Redirecting that to offerFirst puts each new task at the head, where workers take from,
        // so the newest request runs next.
        queue = new LinkedBlockingDeque<Runnable>() {
            @Override
            public boolean offer(Runnable r) {
                return offerFirst(r);
            }
        };
        // Core and maximum are both 3 and the deque has no bound, so execute never rejects and
        // never adds a fourth thread. The 30 s keep-alive does not stop core threads by default.
        executor = new ThreadPoolExecutor(3, 3, 30L, TimeUnit.SECONDS, queue);
    }

    private static final class ImageLoadTask implements Runnable {
        private final String url;
        private final int maxWidth;

        public final String getUrl() {
            return this.url;
        }

        public ImageLoadTask(String url, int maxWidth) {
            this.url = url;
            this.maxWidth = maxWidth;
        }

        @Override
        public void run() {
            try {
                byte[] data = ImageDownloader.INSTANCE.download(url, 8000, 10000);

                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeByteArray(data, 0, data.length, options);
                int inSampleSize = 1;
                // For 1920 wide and maxWidth 300 the size goes 1, 2, 4 and stops before 8 because
                // 240 < 300, so the image decodes 480 wide.
                while (options.outWidth / (inSampleSize * 2) >= maxWidth) {
                    inSampleSize *= 2;
                }
                BitmapFactory.Options decode = new BitmapFactory.Options();
                decode.inSampleSize = inSampleSize;
                // RGB_565 stores 2 bytes per pixel with no alpha, half of ARGB_8888, so a 480×270
                // bitmap costs 259,200 bytes of cache.
                decode.inPreferredConfig = Bitmap.Config.RGB_565;
                Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, decode);

                if (bitmap != null) {
                    ImagePreloader.getBitmapCache().put(url, bitmap);
                    ImagePreloader.getFailedUntil().remove(url);
                } else {
                    ImagePreloader.getFailedUntil().put(url, SystemClock.elapsedRealtime() + RETRY_BACKOFF_MS);
                }
            } catch (Exception e) {
                ImagePreloader.getFailedUntil().put(url, SystemClock.elapsedRealtime() + RETRY_BACKOFF_MS);
            } finally {
                ImagePreloader.getPending().remove(url);
                // Posted to the main looper because View.invalidate belongs on the UI thread. It
                // runs after failures too, so views redraw in every case.
                ImagePreloader.getMainHandler().post(() -> invalidateViews());
            }
        }

        private static final void invalidateViews() {
            // repaintViews is a plain LinkedHashSet, and this iteration runs only on the main
            // thread.
            for (View view : INSTANCE.getRepaintViews()) {
                view.invalidate();
            }
        }
    }

    /** Verdadeiro se a imagem já está pronta em memória. */
    public final boolean isCached(String url) {
        return bitmapCache.get(url) != null;
    }

    /**
     * Devolve o bitmap da memória ou null após disparar o download. Se o
     * download terminar, o cache é preenchido e as views registradas são
     * invalidadas, para redesenharem com a imagem.
     */
    public final Bitmap fetchBitmap(String url, int maxWidth) {
        Bitmap cached = bitmapCache.get(url);
        if (cached != null) {
            return cached;
        }

        Long retry = failedUntil.get(url);
        long expira = retry != null ? retry : 0L;
        if (expira > SystemClock.elapsedRealtime()) {
            return null;
        }

        if (!pending.add(url)) {
            return null;
        }

        executor.execute(new ImageLoadTask(url, maxWidth));

        // Mantém no máximo 48 tarefas à espera: descarta as mais antigas e
        // libera a URL delas em `pending`, para poderem ser pedidas de novo.
        // Polling from the tail drops the oldest waiting tasks. Those tasks never run and leave no
        // failedUntil entry, so a later fetchBitmap queues the URL again. For example, with 49
        // waiting, one is dropped.
        while (queue.size() > 48) {
            if (queue.pollLast() instanceof ImageLoadTask imagem) {
                pending.remove(imagem.getUrl());
            }
        }

        return null;
    }
}
