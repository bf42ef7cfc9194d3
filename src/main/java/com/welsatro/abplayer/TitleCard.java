/*
 * Immutable card data holding id, name, cover, rating and badge strings.
 */
package com.welsatro.abplayer;

public final class TitleCard {
    private final String id;
    private final String name;
    private final String rating;
    private final String cover;
    private final String badge;

    public final String getId() {
        return this.id;
    }

    public final String getName() {
        return this.name;
    }

    public final String getCover() {
        return this.cover;
    }

    public final String getRating() {
        return this.rating;
    }

    public final String getBadge() {
        return this.badge;
    }

    /**
     * Arguments come as id, name, cover, rating, badge, so nota fills rating and selo fills
     * badge, in a different order from the field declarations.
     */
    public TitleCard(String id, String nome, String capa, String nota, String selo) {
        this.id = id;
        this.name = nome;
        this.cover = capa;
        this.rating = nota;
        this.badge = selo;
    }
}
