/*
 * Immutable channel row holding id, name and logo strings.
 */
package com.welsatro.abplayer;

public final class ChannelItem {
    private final String name;
    private final String id;
    private final String logo;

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
     * Arguments come as id, name, logo, which differs from the field declaration order.
     */
    public ChannelItem(String id, String nome, String logo) {
        this.id = id;
        this.name = nome;
        this.logo = logo;
    }
}
