/*
 * Keeps one shared set of views and, on request, invalidates all of them on the main thread so
 * they redraw together.
 */
package com.welsatro.abplayer;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Conjunto de views que podem ser repintadas juntas pela thread principal.
 */
public final class ViewRefresher {

    public static final ViewRefresher instance = new ViewRefresher();

    private ViewRefresher() {}

    public final ConcurrentHashMap getRegistry() {
        return registry;
    }

    /** Views registradas para repintura. */
    public final Set<View> getViews() {
        return views;
    }

    /** Agenda a invalidação de todas as views registradas na thread principal. */
    public final boolean postInvalidate() {
        // Returns whether the runnable was queued. A new main-looper Handler is made on each call,
        // and the invalidation runs later.
        return new Handler(Looper.getMainLooper()).post(ViewRefresher::invalidateViews);
    }

    private static final void invalidateViews() {
        for (View view : views) {
            view.invalidate();
        }
    }

    private static final ConcurrentHashMap registry = new ConcurrentHashMap();
    /**
     * Iterated in registration order by invalidateViews; callers add and remove views through
     * getViews.
     */
    private static final Set<View> views = new LinkedHashSet();
}
