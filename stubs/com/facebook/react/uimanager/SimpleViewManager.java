// Stand-in for React Native (a host program): a manager of views without children of their own in JavaScript.
package com.facebook.react.uimanager;

import android.view.View;

public abstract class SimpleViewManager<T extends View> extends ViewManager<T> {
}
