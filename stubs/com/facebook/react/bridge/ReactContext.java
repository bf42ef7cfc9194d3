/*
 * Stand-in for React Native's runtime: the context of the one React instance. It knows the
 * activity in front, and it keeps every event sent to the JS side (from modules through
 * RCTDeviceEventEmitter, from views through the EventDispatcher), in order, where the host's part
 * reads them. A ThemedReactContext shares all of this with the context it was made from.
 */
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;

import com.facebook.react.modules.core.DeviceEventManagerModule.RCTDeviceEventEmitter;
import com.facebook.react.uimanager.events.EventDispatcher;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ReactContext extends ContextWrapper {
    /** An event as the JS side gets it: its name, the view's tag (-1 from a module) and data. */
    public record JsEvent(String name, int viewTag, Object data) {
        @Override
        public String toString() {
            return name + " " + data;
        }
    }

    private final ReactContext root;
    private final List<JsEvent> jsEvents = new CopyOnWriteArrayList<>();
    private final EventDispatcher eventDispatcher = new EventDispatcher(this);
    private volatile Activity currentActivity;

    public ReactContext(Context base) {
        super(base);
        root = this;
    }

    protected ReactContext(Context base, ReactContext root) {
        super(base);
        this.root = root;
    }

    public Activity getCurrentActivity() {
        return root.currentActivity;
    }

    public void onHostResume(Activity activity) {
        root.currentActivity = activity;
    }

    public void onHostPause() {
        root.currentActivity = null;
    }

    public <T> T getJSModule(Class<T> jsInterface) {
        RCTDeviceEventEmitter emitter = (eventName, data) -> root.jsEvents.add(new JsEvent(eventName, -1, data));
        return jsInterface.cast(emitter);
    }

    public List<JsEvent> getJSEvents() {
        return root.jsEvents;
    }

    public EventDispatcher getEventDispatcher() {
        return root.eventDispatcher;
    }
}
