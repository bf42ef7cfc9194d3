/*
 * Stand-in for React Native's runtime: a view manager. createView makes a view for a tag, as the
 * host mounts one, and tells the EventDispatcher which JS names its events reach; updateProperties
 * calls the @ReactProp setter of each prop by its JS name, with the value as JS sends it.
 */
package com.facebook.react.uimanager;

import android.view.View;

import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.uimanager.annotations.ReactProp;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public abstract class SimpleViewManager<T extends View> {
    public abstract String getName();

    protected abstract T createViewInstance(ThemedReactContext reactContext);

    public Map<String, Object> getExportedCustomDirectEventTypeConstants() {
        return null;
    }

    public T createView(int reactTag, ThemedReactContext reactContext, Map<String, Object> props) {
        T view = createViewInstance(reactContext);
        view.setId(reactTag);
        reactContext.getEventDispatcher().register(reactTag, getExportedCustomDirectEventTypeConstants());
        updateProperties(view, props);
        return view;
    }

    @SuppressWarnings("unchecked")
    public void updateProperties(View view, Map<String, Object> props) {
        Map<String, Method> setters = new HashMap<>();
        for (Method method : getClass().getMethods()) {
            ReactProp prop = method.getAnnotation(ReactProp.class);
            if (prop != null) setters.put(prop.name(), method);
        }
        for (Map.Entry<String, Object> entry : props.entrySet()) {
            Method setter = setters.get(entry.getKey());
            if (setter == null) continue;
            Object value = entry.getValue();
            Class<?> type = setter.getParameterTypes()[1];
            if (type == ReadableMap.class && value instanceof Map) {
                value = JavaOnlyMap.from((Map<String, ?>) value);
            } else if (type == boolean.class) {
                value = Boolean.TRUE.equals(value);
            }
            try {
                setter.invoke(this, view, value);
            } catch (InvocationTargetException e) {
                throw new IllegalArgumentException("prop " + entry.getKey(), e.getCause());
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
