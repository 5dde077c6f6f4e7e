/*
 * Hosts an inline player: the shared UnVideoPlayer from PlayerManagerModule renders into
 * playerContainer. A button at the bottom-end corner toggles the view's full-screen flag and
 * reports the change through the controller. The view manager sets the item, ad tag and autoplay,
 * after which onPropsSet starts playback once if autoplay is on. The controller field records
 * whether playback runs: it is null before play and after stopInlineVideo. Mute is remembered and
 * reapplied when playback starts.
 */
package com.branolor.video;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import com.branolor.tracking.welredor.TrackingWelredorModule;
import com.facebook.react.uimanager.ThemedReactContext;
import com.selrano.unvideoplayer.interfaces.EditorialVideoItem;
import com.selrano.unvideoplayer.interfaces.ShareDetails;
import com.selrano.unvideoplayer.interfaces.UnVideoPlayer;
import com.selrano.unvideoplayer.player.PlayerController;

/**
 * The inline player: plays its item through the shared player inside itself, with a full-screen
 * button of its own. It plays once its properties are set, unless autoplay is off.
 */
public class RNVideoPlayerView extends FrameLayout {
    private final ThemedReactContext reactContext;
    private final FrameLayout playerContainer;
    private final Button fullscreenButton;
    /**
     * Non-null only between a play() that got a player, Activity and item and the next
     * stopInlineVideo(). The control methods check it and do nothing without it, except
     * resumeVideo, which tries to start playback.
     */
    private PlayerController controller;
    private EditorialVideoItem item;
    private String googleAdTag;
    /**
     * A view whose autoplay prop is never set plays as soon as its item arrives.
     */
    private boolean autoplay = true;
    private boolean isAnchor = false;
    private boolean isFullscreen = false;
    private boolean muted = false;

    public RNVideoPlayerView(ThemedReactContext context) {
        super(context);
        reactContext = context;
        playerContainer = new FrameLayout(context);
        addView(playerContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        fullscreenButton = new Button(context);
        // Toggles, relabels, then broadcasts. The event name reads isFullscreen after the toggle,
        // so going from off to on sends button_fullscreen_on.
        fullscreenButton.setOnClickListener(button -> {
            enterFullScreen(!isFullscreen);
            checkFullscreenIcon();
            if (controller != null) {
                controller.broadcast(isFullscreen ? "button_fullscreen_on" : "button_fullscreen_off", null, null);
            }
        });
        addView(fullscreenButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.END));
        // Labels the button for the initial, non-full-screen state.
        checkFullscreenIcon();
    }

    public void setMcpId(String mcpId) {
        // Each call replaces the item with a new one carrying empty share details; a controller
        // already playing keeps its old item.
        item = new EditorialVideoItem();
        item.setMcpID(mcpId);
        item.setShareDetails(new ShareDetails("", ""));
    }

    public void setGoogleAdTag(String googleAdTag) {
        this.googleAdTag = googleAdTag;
    }

    /**
     * Called once the properties are set.
     */
    void onPropsSet() {
        // A running controller blocks this, so prop updates after playback started don't begin a
        // second playback.
        if (autoplay && controller == null) {
            play();
        }
    }

    private void play() {
        UnVideoPlayer player = PlayerManagerModule.getPlayer();
        Activity activity = reactContext.getCurrentActivity();
        // Returns with controller still null, so a later onPropsSet or resumeVideo can retry once
        // the player, Activity and item exist.
        if (player == null || activity == null || item == null) {
            return;
        }
        // The ad tag and the SDK are read at this moment; the SDK is null if TrackingWelredor.init
        // has not run yet.
        controller = player.playInline(activity, playerContainer, item, googleAdTag, TrackingWelredorModule.getWelredor());
        // Applies a mute requested before playback began.
        controller.setMuted(muted);
    }

    public void pauseVideo() {
        if (controller != null) {
            controller.pause();
        }
    }

    public void resumeVideo() {
        if (controller == null) {
            play();
        } else {
            controller.resume();
        }
    }

    public void muteVideo() {
        muted = true;
        if (controller != null) {
            controller.setMuted(true);
        }
    }

    public void enterFullScreen(Boolean appFullscreen) {
        // Only Boolean.TRUE turns it on; null and false both turn it off. The label is not updated
        // here, so callers follow with checkFullscreenIcon, as the click listener does.
        isFullscreen = Boolean.TRUE.equals(appFullscreen);
    }

    /**
     * The button offers the way out of the current mode.
     */
    public void checkFullscreenIcon() {
        fullscreenButton.setText(isFullscreen ? "Exit full screen" : "Full screen");
    }

    public void setIsAnchor(boolean isAnchor) {
        this.isAnchor = isAnchor;
    }

    /**
     * An anchored player shows no full-screen button.
     */
    public void updateVideoControls() {
        // setIsAnchor alone doesn't change the button; this must be called after it.
        fullscreenButton.setVisibility(isAnchor ? View.GONE : View.VISIBLE);
    }

    public boolean getStillRunning() {
        return controller != null && controller.isRunning();
    }

    public void sendAdTag(String adTag) {
        if (controller != null) {
            controller.requestAd(adTag);
        }
    }

    public void stopInlineVideo() {
        if (controller != null) {
            // The controller is released before the reference is dropped and the container
            // emptied, so the next play() starts fresh in an empty container.
            controller.release();
            controller = null;
            playerContainer.removeAllViews();
        }
    }

    public void dismissPlayer() {
        stopInlineVideo();
        setVisibility(View.GONE);
    }

    public void setAutoplay(Boolean autoplay) {
        // A null prop turns autoplay off, unlike the field's default of true.
        this.autoplay = Boolean.TRUE.equals(autoplay);
    }
}
