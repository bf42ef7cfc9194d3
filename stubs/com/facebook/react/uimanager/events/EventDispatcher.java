/*
 * Stand-in for React Native's runtime: hands views' events to JS. An event's native name (topAbrir)
 * becomes the registrationName its view manager exports for it (onAbrir), as JS receives it.
 */
package com.facebook.react.uimanager.events;

import com.facebook.react.bridge.ReactContext;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class EventDispatcher {
    private final ReactContext reactContext;
    private final Map<Integer, Map<String, Object>> eventTypesByTag = new ConcurrentHashMap<>();

    public EventDispatcher(ReactContext reactContext) {
        this.reactContext = reactContext;
    }

    public void register(int viewTag, Map<String, Object> eventTypes) {
        if (eventTypes != null) eventTypesByTag.put(viewTag, eventTypes);
    }

    public void dispatchEvent(Event event) {
        String name = event.getEventName();
        Object type = eventTypesByTag.getOrDefault(event.getViewTag(), Map.of()).get(name);
        if (type instanceof Map) name = (String) ((Map<?, ?>) type).get("registrationName");
        reactContext.getJSEvents().add(new ReactContext.JsEvent(name, event.getViewTag(), event.getEventData()));
    }
}
