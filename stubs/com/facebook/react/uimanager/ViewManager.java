// Stand-in for React Native (a host program): makes the views JavaScript names and sets their properties.
// createView and updateProperties are what the host does for a view in the JS tree: the view gets
// an id, then each property goes to the manager's @ReactProp setter of that name.
package com.facebook.react.uimanager;

import android.view.View;

import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.uimanager.annotations.ReactProp;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;

public abstract class ViewManager<T extends View> {
    public abstract String getName();

    protected abstract T createViewInstance(ThemedReactContext reactContext);

    protected void onAfterUpdateTransaction(T view) {
    }

    public T createView(ThemedReactContext reactContext) {
        T view = createViewInstance(reactContext);
        view.setId(View.generateViewId());
        return view;
    }

    public void updateProperties(T view, ReadableMap props) throws InvocationTargetException, IllegalAccessException {
        for (Map.Entry<String, Object> prop : props.toHashMap().entrySet()) {
            for (Method method : getClass().getMethods()) {
                ReactProp annotation = method.getAnnotation(ReactProp.class);
                if (annotation != null && annotation.name().equals(prop.getKey())) {
                    method.invoke(this, view, prop.getValue());
                }
            }
        }
        onAfterUpdateTransaction(view);
    }
}
