// Stand-in for React Native (a host program): a module that JavaScript calls by its name.
package com.facebook.react.bridge;

public interface NativeModule {
    String getName();
}
