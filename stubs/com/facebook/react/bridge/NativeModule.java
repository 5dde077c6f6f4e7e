// Stand-in for React Native (a host program): a module that JavaScript calls by its name, and that
// the host invalidates when it drops the JavaScript context (as on a reload).
package com.facebook.react.bridge;

public interface NativeModule {
    String getName();

    void invalidate();
}
