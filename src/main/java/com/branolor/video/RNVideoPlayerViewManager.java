/*
 * Registers the native view type RNVideoPlayerView with React Native. Each created view is passed
 * to PlayerManagerModule.setViewID, and the mcpId, googleAdTag and autoplay props are forwarded to
 * it. After each batch of prop updates, onPropsSet lets the view decide whether to start.
 */
package com.branolor.video;

import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;

/**
 * Makes the inline player views, registers each with PlayerManagerModule and sets their item.
 */
public class RNVideoPlayerViewManager extends SimpleViewManager<RNVideoPlayerView> {
    @Override
    public String getName() {
        return "RNVideoPlayerView";
    }

    @Override
    protected RNVideoPlayerView createViewInstance(ThemedReactContext reactContext) {
        RNVideoPlayerView view = new RNVideoPlayerView(reactContext);
        PlayerManagerModule.setViewID(view);
        return view;
    }

    @ReactProp(name = "mcpId")
    public void setMcpId(RNVideoPlayerView view, String mcpId) {
        view.setMcpId(mcpId);
    }

    @ReactProp(name = "googleAdTag")
    public void setGoogleAdTag(RNVideoPlayerView view, String googleAdTag) {
        view.setGoogleAdTag(googleAdTag);
    }

    @ReactProp(name = "autoplay")
    public void setAutoplay(RNVideoPlayerView view, Boolean autoplay) {
        view.setAutoplay(autoplay);
    }

    @Override
    protected void onAfterUpdateTransaction(RNVideoPlayerView view) {
        view.onPropsSet();
    }
}
