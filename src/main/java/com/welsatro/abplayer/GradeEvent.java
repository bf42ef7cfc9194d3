/*
 * React Native UI event whose name and payload are fixed when it is built, so one class can carry
 * events of any name to the view given by surfaceId and viewTag.
 */
package com.welsatro.abplayer;

import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.events.Event;

public final class GradeEvent extends Event {
    private final WritableMap eventData;
    private final String eventName;

    public GradeEvent(int surfaceId, int viewTag, String nome, WritableMap dados) {
        super(surfaceId, viewTag);
        this.eventName = nome;
        this.eventData = dados;
    }

    @Override
    public String getEventName() {
        return this.eventName;
    }

    @Override
    protected WritableMap getEventData() {
        return this.eventData;
    }
}
