/*
 * Test helper that starts MainActivity under Robolectric and uses its React host to act like the
 * JS side. It gets native modules by name, creates views through their view managers with
 * JS-shaped props, and dispatches key presses to the activity. It reads and clears the events sent
 * to JS, and waits on promises through Answer. Each action that can post work then runs the main
 * looper until it is idle, so its effects are visible when the call returns.
 */
package com.welsatro.abplayer;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.facebook.react.ReactHost;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Plays the JS side against the started app: calls modules, mounts views, presses keys, reads events. */
final class JsSide {
    /**
     * setup() runs the activity through create, start and resume, so the app's React host exists.
     */
    final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    final MainActivity activity = controller.get();
    final ReactHost host = ((MainApplication) activity.getApplication()).getReactHost();
    /**
     * View tags count up from 1 for each JsSide.
     */
    private int nextTag = 1;

    @SuppressWarnings("unchecked")
    <T> T module(String name) {
        // Unchecked: if the module is not of the type the caller expects, the cast fails at the
        // caller's assignment.
        return (T) host.getNativeModules().get(name);
    }

    /** Mounts a manager's view laid out at 1280×720; props as JS sends them (arrays as JSON text). */
    @SuppressWarnings("unchecked")
    <T extends View> T mount(String manager, JSONObject props) throws JSONException {
        SimpleViewManager<?> viewManager = host.getViewManagers().get(manager);
        ThemedReactContext context = new ThemedReactContext(host.getCurrentReactContext(), activity);
        View view = viewManager.createView(nextTag++, context, jsProps(props));
        ((ViewGroup) activity.findViewById(android.R.id.content)).addView(view, new FrameLayout.LayoutParams(1280, 720));
        idle();
        return (T) view;
    }

    void setProps(View view, String manager, JSONObject props) throws JSONException {
        host.getViewManagers().get(manager).updateProperties(view, jsProps(props));
        idle();
    }

    private static Map<String, Object> jsProps(JSONObject props) throws JSONException {
        Map<String, Object> values = new HashMap<>();
        for (Iterator<String> keys = props.keys(); keys.hasNext(); ) {
            String key = keys.next();
            Object value = props.get(key);
            // JSON arrays become their JSON text, nested objects become maps by recursion, and
            // every other value is passed as it is.
            values.put(key, value instanceof JSONArray ? value.toString()
                    : value instanceof JSONObject ? jsProps((JSONObject) value) : value);
        }
        return values;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    void key(int keyCode) {
        // Down and up share the same times; changeAction keeps them and changes only the action.
        KeyEvent down = new KeyEvent(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), KeyEvent.ACTION_DOWN, keyCode, 0);
        activity.dispatchKeyEvent(down);
        activity.dispatchKeyEvent(KeyEvent.changeAction(down, KeyEvent.ACTION_UP));
        idle();
    }

    /** Held down: the key repeats with FLAG_LONG_PRESS before it is let go, as a remote sends it. */
    void longPress(int keyCode) {
        KeyEvent down = new KeyEvent(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), KeyEvent.ACTION_DOWN, keyCode, 0);
        activity.dispatchKeyEvent(down);
        // The repeat is 500 ms after the down, with repeat count 1 and FLAG_LONG_PRESS set.
        activity.dispatchKeyEvent(KeyEvent.changeFlags(KeyEvent.changeTimeRepeat(down, down.getEventTime() + 500, 1),
                KeyEvent.FLAG_LONG_PRESS));
        activity.dispatchKeyEvent(KeyEvent.changeAction(down, KeyEvent.ACTION_UP));
        idle();
    }

    /** The events JS got since the last call, each as "name data". */
    List<String> takeEvents() {
        List<ReactContext.JsEvent> events = host.getCurrentReactContext().getJSEvents();
        List<String> taken = new ArrayList<>();
        for (ReactContext.JsEvent event : events) taken.add(event.toString());
        // Clearing the live list means the next call returns only events sent after this one.
        events.clear();
        return taken;
    }

    /** A JS promise: await gives the value as text, or "!code message" when rejected. */
    static final class Answer implements Promise {
        private final CompletableFuture<String> result = new CompletableFuture<>();

        @Override
        public void resolve(Object value) {
            // String.valueOf turns a null result into "null", which tests compare against.
            result.complete(String.valueOf(value));
        }

        @Override
        public void reject(String code, String message) {
            result.complete("!" + code + " " + message);
        }

        boolean settled() {
            // Runs the main looper on each check, so results posted there can complete the future.
            idle();
            return result.isDone();
        }

        String await() throws InterruptedException {
            // Checks every 10 ms for about 10 s, then returns "(unsettled)" if nothing has
            // answered.
            for (int i = 0; i < 1000 && !settled(); i++) Thread.sleep(10);
            return result.getNow("(unsettled)");
        }
    }
}
