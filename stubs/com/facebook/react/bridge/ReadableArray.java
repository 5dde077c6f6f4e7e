// Stand-in for React Native (a host program): an array handed over from JavaScript; nothing reads one here.
package com.facebook.react.bridge;

public interface ReadableArray {
}
