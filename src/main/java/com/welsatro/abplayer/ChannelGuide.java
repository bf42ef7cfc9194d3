/*
 * Holds one channel's guide fields, stored as passed, plus a logo key string built from logo,
 * fallbackLogo and readyUrls through a kotlin Lazy.
 */
package com.welsatro.abplayer;

import java.util.List;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.collections.CollectionsKt;

public final class ChannelGuide {
    private final List readyUrls;
    private final String fallbackLogo;
    private final String id;
    private final String name;
    private final String number;
    /**
     * Under the Lazy contract, getValue computes the logo key on first read and returns that same
     * value afterwards.
     */
    private final Lazy logoKey;
    private final String logo;

    public final String getNumber() {
        return this.number;
    }

    public final List<String> getReadyUrls() {
        return this.readyUrls;
    }

    public final String getFallbackLogo() {
        return this.fallbackLogo;
    }

    public final String getId() {
        return this.id;
    }

    public final String getLogo() {
        return this.logo;
    }

    public final String getName() {
        return this.name;
    }

    /**
     * Parameter order is id, name, logo, number, fallback logo, urls. prontas is kept by reference,
     * so later changes to that list show in getReadyUrls but not in a logo key already computed.
     */
    public ChannelGuide(String id, String nome, String logo, String numero, String reserva, List<String> prontas) {
        this.id = id;
        this.name = nome;
        this.logo = logo;
        this.number = numero;
        this.fallbackLogo = reserva;
        this.readyUrls = prontas;
        this.logoKey = LazyKt.lazy(() -> buildLogoKey(this));
    }

    private static final String buildLogoKey(ChannelGuide guide) {
        // A null logo or fallback logo is replaced by an empty string before combining, so the
        // key never holds "null" for either.
        String logo = guide.logo;
        if (logo == null) {
            logo = "";
        }
        String reserva = guide.fallbackLogo;
        if (reserva == null) {
            reserva = "";
        }
        return CollectionsKt.joinToString(CollectionsKt.plus(CollectionsKt.listOf(logo, reserva), guide.readyUrls), "\n", "", "", -1, "...", null);
    }

    public final String getLogoKey() {
        return (String) this.logoKey.getValue();
    }
}
