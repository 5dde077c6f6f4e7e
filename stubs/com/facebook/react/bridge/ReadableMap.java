// Stand-in for React Native (a host program): a map handed over from JavaScript.
package com.facebook.react.bridge;

public interface ReadableMap {
    boolean hasKey(String name);

    String getString(String name);

    double getDouble(String name);

    boolean getBoolean(String name);

    java.util.HashMap<String, Object> toHashMap();
}
