/*
 * Lists the app's native parts for React Native. createNativeModules returns PlayerManagerModule,
 * TrackingComscoreModule and TrackingWelredorModule in that order, and createViewManagers returns
 * one RNVideoPlayerViewManager.
 */
package com.branolor;

import com.branolor.tracking.comscore.TrackingComscoreModule;
import com.branolor.tracking.welredor.TrackingWelredorModule;
import com.branolor.video.PlayerManagerModule;
import com.branolor.video.RNVideoPlayerViewManager;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The app's native side as React Native starts it: its modules and its inline player view.
 */
public class AppPackage implements ReactPackage {
    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // The list order is part of the contract: callers that index it, as AppExample does, rely
        // on it.
        return Arrays.asList(new PlayerManagerModule(reactContext), new TrackingComscoreModule(reactContext),
                new TrackingWelredorModule(reactContext));
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        return Collections.singletonList(new RNVideoPlayerViewManager());
    }
}
