package com.branolor.tracking.welredor;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.welredor.android.Welredor;
import com.welredor.android.aaid.AaidAliasProvider;

import java.util.Collections;

/**
 * React Native bridge module registered as "TrackingWelredor": starts the audience SDK, which the
 * player then reports to.
 */
public class TrackingWelredorModule extends ReactContextBaseJavaModule {
    /**
     * Static, so views and the player can reach the SDK without this module's instance; there is
     * one per process.
     */
    private static Welredor welredor;

    public TrackingWelredorModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "TrackingWelredor";
    }

    /**
     * Creates the SDK for the workspace, with the advertising id as an alias, against the API at
     * apiBaseUrl.
     */
    @ReactMethod
    public void init(String workspaceId, String apiKey, String apiBaseUrl) {
        ReactApplicationContext context = getReactApplicationContext();
        // A second init replaces the stored instance; the earlier one is not closed here.
        welredor = new Welredor(context, workspaceId, apiKey,
                Collections.singletonList(new AaidAliasProvider(context)), apiBaseUrl);
    }

    /**
     * The running SDK; null before init.
     */
    public static Welredor getWelredor() {
        return welredor;
    }
}
