// Stand-in for React Native's ViewManager: makes a native view for a JS component, sets its props
// through the @ReactProp setters and runs its commands.
package com.facebook.react.uimanager;

import android.view.View;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.uimanager.annotations.ReactProp;

import java.lang.reflect.Method;
import java.util.Map;

public abstract class ViewManager<T extends View, C extends ReactShadowNode> {
    public abstract String getName();

    protected abstract T createViewInstance(ThemedReactContext reactContext);

    /** The view's id is its React tag, which routes its events to the JS component. */
    public T createView(int reactTag, ThemedReactContext reactContext) {
        T view = createViewInstance(reactContext);
        // Only makes the view and sets its id; React Native's createView also calls
        // addEventEmitters.
        view.setId(reactTag);
        return view;
    }

    public void updateProperties(T view, Map<String, Object> props) {
        // Never calls onAfterUpdateTransaction afterwards, unlike React Native, which does after
        // each props update.
        for (Map.Entry<String, Object> prop : props.entrySet()) {
            for (Method method : getClass().getMethods()) {
                ReactProp annotation = method.getAnnotation(ReactProp.class);
                if (annotation != null && annotation.name().equals(prop.getKey())) {
                    try {
                        method.invoke(this, view, Arguments.fromJs(prop.getValue(), method.getParameterTypes()[1]));
                    } catch (ReflectiveOperationException e) {
                        throw new IllegalStateException("prop " + prop.getKey(), e);
                    }
                }
            }
        }
    }

    public void receiveCommand(T root, int commandId, ReadableArray args) {
    }

    public Map<String, Integer> getCommandsMap() {
        return null;
    }

    public Map<String, Object> getExportedCustomBubblingEventTypeConstants() {
        return null;
    }
}
