/*
 * Immutable card data holding id, name, subtitle, rating and badge strings.
 */
package com.welsatro.abplayer;

public final class TitleCard {
    private final String id;
    private final String name;
    private final String rating;
    private final String subtitle;
    private final String badge;

    public final String getId() {
        return this.id;
    }

    public final String getName() {
        return this.name;
    }

    public final String getSubtitle() {
        return this.subtitle;
    }

    public final String getRating() {
        return this.rating;
    }

    public final String getBadge() {
        return this.badge;
    }

    /**
     * Arguments come as id, name, subtitle, rating, badge, so nota fills rating and selo fills
     * badge, in a different order from the field declarations.
     */
    public TitleCard(String id, String nome, String subtitulo, String nota, String selo) {
        this.id = id;
        this.name = nome;
        this.subtitle = subtitulo;
        this.rating = nota;
        this.badge = selo;
    }
}
