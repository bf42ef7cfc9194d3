package com.welsatro.abplayer;

import android.view.View;

import com.facebook.react.bridge.ReactContext;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Iterator;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start: launches MainActivity as Android does, then does the host's part: mounts the
 * three native views with the props of a JSON file (-Dprops=FILE), laid out at 1280×720, and
 * prints what the host holds and the events the views sent the JS side.
 */
@RunWith(RobolectricTestRunner.class)
public class Exemplo {
    @Test
    public void run() throws Exception {
        JsSide js = new JsSide();
        System.out.println("native modules: " + js.host.getNativeModules().keySet());
        System.out.println("view managers: " + js.host.getViewManagers().keySet());
        String file = System.getProperty("props", "exemplo/props.json");
        JSONObject props = new JSONObject(new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8));
        for (Iterator<String> names = props.keys(); names.hasNext(); ) {
            String manager = names.next();
            View view = js.mount(manager, props.getJSONObject(manager));
            System.out.println("mounted " + manager + " as view " + view.getId() + ", " + view.getWidth() + "×" + view.getHeight());
        }
        for (ReactContext.JsEvent event : js.host.getCurrentReactContext().getJSEvents()) {
            System.out.println("view " + event.viewTag() + " -> JS: " + event);
        }
    }
}
