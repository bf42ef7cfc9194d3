/*
 * Holds one channel's guide fields, stored as passed, plus a summary string built from subtitle,
 * notes and readyUrls through a kotlin Lazy.
 */
package com.welsatro.abplayer;

import java.util.List;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.collections.CollectionsKt;

public final class ChannelGuide {
    private final List readyUrls;
    private final String notes;
    private final String id;
    private final String name;
    private final String number;
    /**
     * Under the Lazy contract, getValue computes the summary on first read and returns that same
     * value afterwards.
     */
    private final Lazy summary$delegate;
    private final String subtitle;

    public final String getNumber() {
        return this.number;
    }

    public final List<String> getReadyUrls() {
        return this.readyUrls;
    }

    public final String getNotes() {
        return this.notes;
    }

    public final String getId() {
        return this.id;
    }

    public final String getSubtitle() {
        return this.subtitle;
    }

    public final String getName() {
        return this.name;
    }

    /**
     * Parameter order is id, name, subtitle, number, notes, urls. prontas is kept by reference, so
     * later changes to that list show in getReadyUrls but not in a summary already computed.
     */
    public ChannelGuide(String id, String nome, String subtitulo, String numero, String notes, List<String> prontas) {
        this.id = id;
        this.name = nome;
        this.subtitle = subtitulo;
        this.number = numero;
        this.notes = notes;
        this.readyUrls = prontas;
        this.summary$delegate = LazyKt.lazy(() -> summary_delegate$lambda$0(this));
    }

    private static final String summary_delegate$lambda$0(ChannelGuide this$0) {
        // A null subtitle or notes value is replaced by an empty string before combining, so the
        // summary call never receives null for either.
        String subtitulo = this$0.subtitle;
        if (subtitulo == null) {
            subtitulo = "";
        }
        String nota = this$0.notes;
        if (nota == null) {
            nota = "";
        }
        return CollectionsKt.joinToString(CollectionsKt.plus(CollectionsKt.listOf(subtitulo, nota), this$0.readyUrls), "\n", "", "", -1, "...", null);
    }

    public final String getSummary() {
        Lazy lazy = this.summary$delegate;
        return (String) lazy.getValue();
    }
}
