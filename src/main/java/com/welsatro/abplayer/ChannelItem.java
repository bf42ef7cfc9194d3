/*
 * Immutable channel row holding id, name and detail strings.
 */
package com.welsatro.abplayer;

public final class ChannelItem {
    private final String name;
    private final String id;
    private final String detail;

    public final String getId() {
        return this.id;
    }

    public final String getDetail() {
        return this.detail;
    }

    public final String getName() {
        return this.name;
    }

    /**
     * Arguments come as id, name, detail, which differs from the field declaration order.
     */
    public ChannelItem(String id, String nome, String detail) {
        this.id = id;
        this.name = nome;
        this.detail = detail;
    }
}
