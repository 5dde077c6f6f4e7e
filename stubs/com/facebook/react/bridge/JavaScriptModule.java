// Stand-in for React Native (a host program): marks an interface that JavaScript implements.
package com.facebook.react.bridge;

public interface JavaScriptModule {
}
