/*
 * Bridges a React Native screen to a native video player. JavaScript calls init to build one
 * shared player from a Config, then playEditorialVideo or playLiveStream to fill an item and hand
 * it to that player. The player reports back through local broadcasts: the receiver at the end
 * copies each bundle's values into this module's fields, then calls sendEvent, which builds a
 * bridge map from those fields and the item and emits it to JavaScript under the event's own name.
 * The player and the on-screen view are static, so every instance and the static helpers share
 * them. setViewID must run before the view-level calls do anything, and init must run before the
 * play calls do.
 */
package com.branolor.video;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.LifecycleEventListener;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.facebook.react.uimanager.events.RCTEventEmitter;
import com.selrano.unadobepass.adobepass.MvpdManager;
import com.selrano.unvideoplayer.interfaces.Config;
import com.selrano.unvideoplayer.interfaces.EditorialVideoItem;
import com.selrano.unvideoplayer.interfaces.LiveStreamItem;
import com.selrano.unvideoplayer.interfaces.PlaybackItem;
import com.selrano.unvideoplayer.interfaces.ShareDetails;
import com.selrano.unvideoplayer.interfaces.UnVideoPlayer;
import com.selrano.unvideoplayer.interfaces.UnVideoPlayerFactory;
import com.branolor.tracking.comscore.TrackingComscoreModule;
import com.branolor.tracking.welredor.TrackingWelredorModule;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class PlayerManagerModule extends ReactContextBaseJavaModule implements LifecycleEventListener {
    private ReactApplicationContext mReactContext;
    /**
     * Set by setViewID; every static view helper checks it for null and does nothing until it is
     * set.
     */
    public static RNVideoPlayerView rnVideoPlayerView = null;
    /**
     * Static, so a later init on any instance replaces the player used by all of them. It is null
     * until init runs, and the play, dismiss and close calls skip the player while it is null.
     */
    private static UnVideoPlayer mPlayer = null;
    private MvpdManager mMvpdManager;
    /**
     * Error text from the last broadcast bundle; sendEvent adds it only to video_error events.
     */
    private String messageErr = "";
    /**
     * Copied from each broadcast bundle and sent as the string "true" or "false" with every
     * emitted event, ad events included.
     */
    public boolean isAdsPlaying = false;
    /**
     * Becomes true after a button_fullscreen event and false again after the next non-ad event is
     * emitted; while it is true, enterFullscreen does nothing.
     */
    private static boolean isFullScreenButton = false;
    public static final String SYNDICATOR = "direct";
    /**
     * Set by init; when it is null or empty the position string stays "Selrano 41" with no suffix.
     */
    private String mLocalMarketId;
    /**
     * Taken from the last broadcast bundle, defaulting to false. It drives the isLive event key
     * and the isLivestream item field, not the type of the item itself.
     */
    private static boolean isLive = false;
    /**
     * playerState, seekedTimeStart, bitRate, averageFramerate and playerControlsVisible are copied
     * from each bundle and emitted only on non-ad events.
     */
    private String playerState = "";
    private String seekedTimeStart = "";
    private String bitRate = "";
    private String averageFramerate = "";
    private boolean playerControlsVisible = true;

    /**
     * Registering the receiver here means broadcasts reach JavaScript from the moment the bridge
     * creates the module.
     */
    public PlayerManagerModule(ReactApplicationContext reactContext) {
        super(reactContext);
        mReactContext = reactContext;
        // The receiver is registered once per module instance and unregistered when the module is
        // invalidated.
        LocalBroadcastManager.getInstance(mReactContext).registerReceiver(mVideoEventReceiver,
                new IntentFilter("com.selrano.video.videoEvent"));
        // Lets activity resume and pause reach verifyForegroundVideo and verifyBackgroundVideo.
        reactContext.addLifecycleEventListener(this);
    }

    @Override
    public void onHostResume() {
        // Activity `onResume`
        verifyForegroundVideo();
    }

    @Override
    public void onHostPause() {
        // Activity `onPause`
        verifyBackgroundVideo();
    }

    @Override
    public void onHostDestroy() {
        // Activity `onDestroy`
    }

    @Override
    public String getName() {
        return "PlayerManager";
    }

    @Override
    public void invalidate() {
        // A JavaScript reload replaces this module, so its receiver goes with it.
        LocalBroadcastManager.getInstance(mReactContext).unregisterReceiver(mVideoEventReceiver);
    }

    /**
     * Builds the Config and the shared player. With freewheel false, the config is told to
     * override with the fixed test profile and network ids; with true, the player's own values
     * stand. Only the exact string "QA" selects QA, so null or any other value, including "qa",
     * gives PROD. A null key or profile id is replaced with a placeholder string before it is set.
     */
    @ReactMethod
    public void init(String env, String xappApiKey, String playerProfileId, boolean freewheel,
                     String amwellURL, String amazonToken, String nielsenConfig, String mLocalMarketId) {
        Config config = new Config();
        if (!freewheel) {
            config.setOverrideFreewheelValues(true);
            config.setFreewheelProfileID("selrano_test_android");
            config.setFreewheelNetworkID("111976");
        } else {
            config.setOverrideFreewheelValues(false);
        }
        // Environment
        if (env != null && env.equals("QA")) {
            config.setEnvironment(Config.PlayerEnvironment.QA);
        } else {
            config.setEnvironment(Config.PlayerEnvironment.PROD);
        }
        // XappApiKey
        if (xappApiKey == null) {
            xappApiKey = "YOUR_METADATA_HUB_API_KEY";
        }
        // Player Profile Id
        if (playerProfileId == null) {
            playerProfileId = "YOUR_PLAYER_PROFILE_ID";
        }
        config.setMetadataHubAPIKey(xappApiKey);
        config.setPlayerProfileID(playerProfileId);

        // The market id is appended to the position string in both play methods, as "Selrano
        // 41-<id>".
        this.mLocalMarketId = mLocalMarketId;

        // Assigned through this, but the field is static, so every module instance now plays
        // through this player.
        this.mPlayer = UnVideoPlayerFactory.newPlayer(mReactContext, config);
    }

    /**
     * Builds an EditorialVideoItem from the JavaScript arguments and hands it to the shared
     * player. Any exception while building or playing is caught and only logged, so JavaScript
     * gets no error back. If init has not run, nothing plays and nothing is logged.
     */
    @ReactMethod
    public void playEditorialVideo(String mcpId,
                                   String googleAdTag,
                                   String shareURL,
                                   String shareTitle,
                                   ReadableMap analytics,
                                   String dclid,
                                   String qdMetaTitle,
                                   String qdMetaKeywords,
                                   String qdMetaDescription,
                                   String nielsenVcid,
                                   String nielsenAppId,
                                   ReadableMap nielsenObj,
                                   boolean isLivestream,
                                   ReadableArray adURLs,
                                   ReadableMap daiVodValues,
                                   ReadableMap videoAdditionalData) {
        try {
            Log.d("PlayerManager", "playing EditorialVideoItem");
            EditorialVideoItem editorialVideoItem = new EditorialVideoItem();
            editorialVideoItem.setMcpID(mcpId);
            editorialVideoItem.setAdTagValue(googleAdTag);
            if (shareURL == null) {
                shareURL = "";
            }
            editorialVideoItem.setShareDetails(new ShareDetails(shareTitle, shareURL));
            editorialVideoItem.setDoubleClickAdSlot(dclid);
            editorialVideoItem.setNielsenVcid(nielsenVcid);
            // This is the default type; a non-null video_type entry in analytics replaces it
            // below, so analytics {video_type: "promo"} ends as "promo".
            editorialVideoItem.setAnalyticsVideoType("clip");
            editorialVideoItem.setArticleTitle(shareTitle);
            if (nielsenObj != null) {
                editorialVideoItem.setNielsenObj(VideoUtilities.readableMapToStringHashMap(nielsenObj));
            }
            if (analytics != null) {
                editorialVideoItem.setTrackingNode(VideoUtilities.readableMapToStringHashMap(analytics));
                String analyticsVideoType = analytics.hasKey("video_type") ? analytics.getString("video_type") : null;
                if (analyticsVideoType != null) {
                    editorialVideoItem.setAnalyticsVideoType(analyticsVideoType);
                }
            }

            //Check mvpd values
            mMvpdManager = MvpdManager.getInstance();
            // A missing hash or provider name is passed to the player as an empty string rather
            // than null.
            String mvpdHash = (mMvpdManager.getSelectedMVPDHash() != null) ? mMvpdManager.getSelectedMVPDHash() : "";
            String mvpdName = (mMvpdManager.getProviderName() != null) ? mMvpdManager.getProviderName() : "";

            String posSelrano = "Selrano 41";
            // Empty and null ids both leave the position as "Selrano 41".
            if (mLocalMarketId != null && !mLocalMarketId.equals("")) {
                posSelrano = posSelrano + "-" + mLocalMarketId;
            }

            if (daiVodValues != null) {
                VideoUtilities.formatDAIVodValues(daiVodValues, editorialVideoItem);
            }

            // Additional data is attached only when it contains a contentType key; otherwise the
            // whole map is ignored.
            if (videoAdditionalData != null && videoAdditionalData.hasKey("contentType")) {
                editorialVideoItem.setVideoAdditionalData(VideoUtilities.readableMapToStringHashMap(videoAdditionalData));
            }

            // Without a player the built item is simply dropped, with no event sent to JavaScript.
            if (mPlayer != null) {
                mPlayer.play(mReactContext, editorialVideoItem, "es", "1.33.1", "YOUR_PLAYER_APP_ID",
                        qdMetaTitle, qdMetaKeywords, qdMetaDescription, googleAdTag, mvpdHash, mvpdName, posSelrano,
                        SYNDICATOR, TrackingWelredorModule.getWelredor());
            }
        } catch (Exception e) {
            Log.e("PlayerManagerModule", "playEditorialVideo" + e.getMessage());
        }
    }

    /**
     * Builds a LiveStreamItem and hands it to the shared player, with the same catch-and-log
     * handling as playEditorialVideo.
     */
    @ReactMethod
    public void playLiveStream(String tvssServiceURL,
                               String streamSource,
                               boolean auth,
                               boolean analyticsAuth,
                               String videoId,
                               String juiceServiceURL,
                               String googleAdTag,
                               String contentTitle,
                               String shareURL,
                               String shareTitle,
                               String qdMetaTitle,
                               String qdMetaKeywords,
                               String qdMetaDescription,
                               String nielsenVcid,
                               ReadableMap nielsenObj,
                               ReadableMap analytics,
                               String testingVideoId,
                               ReadableMap videoAdditionalData) {
        try {
            Log.d("PlayerManager", "playing LiveStreamItem");
            // A null videoId falls back to testingVideoId; the same test also decides the share
            // URL below.
            String livestreamID = null;
            if (videoId != null) {
                livestreamID = videoId;
            } else {
                livestreamID = testingVideoId;
            }
            LiveStreamItem livestreamsItem = new LiveStreamItem();
            livestreamsItem.setId(livestreamID);
            livestreamsItem.setStreamSource(streamSource);
            livestreamsItem.setTvssServiceURL(tvssServiceURL);
            livestreamsItem.setRequiresMVPDAuthentication(auth);
            livestreamsItem.setAnalyticsRequiresMVPDAuthentication(analyticsAuth);
            livestreamsItem.setAdTagValue(googleAdTag);
            // With a real videoId, a null share URL becomes empty. Without one, the stream source
            // is shared instead, whatever shareURL was passed.
            if (videoId != null) {
                if (shareURL == null) {
                    shareURL = "";
                }
            } else {
                shareURL = streamSource;
            }

            livestreamsItem.setShareDetails(new ShareDetails(shareTitle, shareURL));
            livestreamsItem.setNielsenVcid(nielsenVcid);
            if (nielsenObj != null) {
                livestreamsItem.setNielsenObj(VideoUtilities.readableMapToStringHashMap(nielsenObj));
            }
            if (analytics != null) {
                livestreamsItem.setTrackingNode(VideoUtilities.readableMapToStringHashMap(analytics));
            }

            //Check mvpd values
            mMvpdManager = MvpdManager.getInstance();

            String mvpdHash = "";
            String mvpdName = "";

            // A missing manager, hash or name all end as empty strings.
            if (mMvpdManager != null) {
                mvpdHash = (mMvpdManager.getSelectedMVPDHash() != null) ? mMvpdManager.getSelectedMVPDHash() : "";
                mvpdName = (mMvpdManager.getProviderName() != null) ? mMvpdManager.getProviderName() : "";
            }

            // Both types are fixed to livestream here, so analytics cannot override them as it can
            // for editorial clips.
            livestreamsItem.setAnalyticsVideoType("livestream");
            livestreamsItem.setVideoType("livestream");
            String posSelrano = "Selrano 41";
            if (mLocalMarketId != null && !mLocalMarketId.equals("")) {
                posSelrano = posSelrano + "-" + mLocalMarketId;
            }

            // Unlike the editorial path, any non-null map is used, both as additional data and as
            // the source of DAI values.
            if (videoAdditionalData != null) {
                livestreamsItem.setVideoAdditionalData(VideoUtilities.readableMapToStringHashMap(videoAdditionalData));
                VideoUtilities.formatDAIVodValues(videoAdditionalData, livestreamsItem);
            }

            if (mPlayer != null) {
                mPlayer.play(mReactContext, livestreamsItem, "es", "1.33.1", "sanantonio-app-android",
                        qdMetaTitle, qdMetaKeywords, qdMetaDescription, googleAdTag, mvpdHash, mvpdName, posSelrano,
                        SYNDICATOR, TrackingWelredorModule.getWelredor());
            }
        } catch (Exception e) {
            Log.e("PlayerManagerModule", "playLivestream" + e.getMessage());
        }
    }

    /**
     * Resolves the selected provider hash, or an empty string when none is selected; it never
     * rejects.
     */
    @ReactMethod
    public void getProviderHash(Promise promise) {
        mMvpdManager = MvpdManager.getInstance();
        String mvpdHash = (mMvpdManager.getSelectedMVPDHash() != null) ? mMvpdManager.getSelectedMVPDHash() : "";
        promise.resolve(mvpdHash);
    }

    /**
     * Reuses the manager fetched by an earlier call when there is one, then resolves true once
     * logout returns.
     */
    @ReactMethod
    public void MVPDLogout(Promise promise) {
        if (mMvpdManager == null) {
            mMvpdManager = MvpdManager.getInstance();
        }
        mMvpdManager.logout();
        promise.resolve(true);
    }

    /**
     * Resolves an empty map unless both the provider name and logo URL are present. When they are,
     * the token is added as returned, possibly null, and a missing hash becomes an empty string.
     */
    @ReactMethod
    public void getMVPDInfo(Promise promise) {
        WritableMap writableMap = new WritableNativeMap();
        if (mMvpdManager == null) {
            mMvpdManager = MvpdManager.getInstance();
        }
        String mvpdName = mMvpdManager.getProviderName();
        String mvpdLogoURL = mMvpdManager.getLogoUrl();
        String mvpdToken = mMvpdManager.getToken();
        String mvpdHash = (mMvpdManager.getSelectedMVPDHash() != null) ? mMvpdManager.getSelectedMVPDHash() : "";

        if (mvpdName != null && mvpdLogoURL != null) {
            writableMap.putString("providerName", mvpdName);
            writableMap.putString("providerImageURL", mvpdLogoURL);
            writableMap.putString("token", mvpdToken);
            writableMap.putString("providerHash", mvpdHash);
        }
        promise.resolve(writableMap);
    }

    /**
     * Closes the shared player if one exists and resolves true in either case.
     */
    @ReactMethod
    public void dismissPlayer(Promise promise) {
        if (mPlayer != null) {
            mPlayer.closeVideoPlayer();
        }
        promise.resolve(true);
    }

    /**
     * These static controls act on the registered view, not the player, and do nothing before
     * setViewID.
     */
    @ReactMethod
    public static void pauseVideo() {
        if (rnVideoPlayerView != null) {
            rnVideoPlayerView.pauseVideo();
        }
    }

    @ReactMethod
    public static void resumeVideo() {
        if (rnVideoPlayerView != null) {
            rnVideoPlayerView.resumeVideo();
        }
    }

    @ReactMethod
    public static void muteCurrentVideo() {
        if (rnVideoPlayerView != null) {
            rnVideoPlayerView.muteVideo();
        }
    }

    /**
     * Goes through enterFullscreen, so a pending button_fullscreen state can block the switch; the
     * view's fullscreen icon is still refreshed either way.
     */
    @ReactMethod
    public static void enterOrExitFullScreen(Boolean appFullscreen) {
        if (rnVideoPlayerView != null) {
            PlayerManagerModule.enterFullscreen(appFullscreen);
            rnVideoPlayerView.checkFullscreenIcon();
        }
    }

    /**
     * Skipped while isFullScreenButton is set. Otherwise the view switches, gets match-parent
     * layout params, and forceLayout marks it for a new layout pass.
     */
    @ReactMethod
    public static void enterFullscreen(Boolean appFullscreen) {
        if (rnVideoPlayerView != null && !isFullScreenButton) {
            rnVideoPlayerView.enterFullScreen(appFullscreen);
            rnVideoPlayerView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            rnVideoPlayerView.forceLayout();
        }
    }

    /**
     * Marks the view as not anchored and refreshes its controls; failures are only logged.
     */
    @ReactMethod
    public static void setIsInLine() {
        try {
            if (rnVideoPlayerView != null) {
                rnVideoPlayerView.setIsAnchor(false);
                rnVideoPlayerView.updateVideoControls();
            }
        } catch (Exception e) {
            Log.e("PlayerManagerModule", "setIsInline " + e.getMessage());
        }
    }

    /**
     * Sends the ad tag to the view while the view reports it is still running. Otherwise the tag
     * goes straight to the player, if init has made one.
     */
    @ReactMethod
    public void sendGoogleAdTag(String adTag) {
        if (rnVideoPlayerView != null && rnVideoPlayerView.getStillRunning()) {
            rnVideoPlayerView.sendAdTag(adTag);
        } else if (mPlayer != null) {
            mPlayer.sendGoogleAdTag(adTag);
        }
    }

    /**
     * Static helper for other native code; it carries no ReactMethod annotation, so JavaScript
     * cannot call it.
     */
    public static void stopInlineVideo() {
        if (rnVideoPlayerView != null) {
            rnVideoPlayerView.stopInlineVideo();
        }
    }

    /**
     * Acts on the view only and leaves the shared player as it is, unlike dismissPlayer.
     */
    @ReactMethod
    public void dismissVideo(Boolean triggerEvent) {
        if (rnVideoPlayerView != null) {
            rnVideoPlayerView.dismissPlayer();
        }
    }

    /**
     * The promise is passed on, so VideoUtilities decides how it resolves.
     */
    @ReactMethod
    public void getAmazonParams(Promise promise) {
        VideoUtilities.getAmazonParams(promise);
    }

    /**
     * Emits the event with an empty map; closeLivestream uses it for its close notice.
     */
    private void sendEvent(String nameEvent) {
        try {
            WritableMap map = Arguments.createMap();
            mReactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                    .emit(nameEvent, map);
        } catch (Exception e) {
            Log.e("PlayerManagerModule", "sendEvent(nameEvent)" + e.getMessage());
        }
    }

    /**
     * The close event is sent only when a player existed and closeVideoPlayer returned without
     * throwing.
     */
    @ReactMethod
    public void closeLivestream() {
        try {
            if (mPlayer != null) {
                mPlayer.closeVideoPlayer();
                sendEvent("onVideoLivestreamClose");
            }
        } catch (Exception e) {
            Log.e("PlayerManagerModule", "closeLivestream " + e.getMessage());
        }
    }

    /**
     * Forwards the flag to the view as its autoplay setting.
     */
    public static void setAutoPlay(Boolean isAnchor) {
        if (rnVideoPlayerView != null) {
            rnVideoPlayerView.setAutoplay(isAnchor);
        }
    }

    /**
     * Routes one broadcast to JavaScript. Any adData map sends the event through sendADEvent.
     * Otherwise, button_fullscreen events are not emitted and only set isFullScreenButton; all
     * other events are emitted with the item and the latest player fields, and then clear that
     * flag.
     */
    private void sendEvent(String nameEvent, PlaybackItem playbackItem, Boolean isBackground, HashMap dataAds, Long time) {
        if (dataAds != null) {
            sendADEvent(nameEvent, playbackItem, isBackground, time, dataAds);
        } else {
            if (!nameEvent.contains("button_fullscreen")) {
                WritableMap map = Arguments.createMap();
                map.putString("nameEvent", nameEvent);

                // A video_start with saved progress is treated as a resume: play_type gains a " -
                // resume" suffix, so "auto" becomes "auto - resume", and the playback position is
                // added. Time is then left out of the map.
                if (nameEvent.equals("video_start") && playbackItem.getProgress() != null) {
                    HashMap trackingNode = playbackItem.getTrackingNode();
                    if (trackingNode != null) {
                        String playType = (String) trackingNode.get("play_type");
                        trackingNode.put("play_type", playType + " - resume");
                        trackingNode.put("video_playback_pos", playbackItem.getProgress());
                        playbackItem.setTrackingNode(trackingNode);
                    }
                } else if (time != null) {
                    map.putString("time", time.toString());
                }

                // isLive and isBackground are written only when true, so JavaScript sees the key
                // absent rather than false.
                if (isLive) {
                    map.putBoolean("isLive", isLive);
                }
                if (isBackground) {
                    map.putBoolean("isBackground", isBackground);
                }

                // objectToMap builds a fresh map on each call, so mapToWritableMap emptying it
                // leaves the item alone.
                map.putMap("item", mapToWritableMap(objectToMap(playbackItem)));
                if (nameEvent.equals("video_error")) {
                    map.putString("Error", messageErr);
                }
                map.putString("isAdsPlaying", String.valueOf(isAdsPlaying));
                map.putString("playerState", playerState);
                map.putString("seekToPosition", seekedTimeStart);
                map.putString("bitRate", bitRate);
                map.putString("averageFrameRate", averageFramerate);
                map.putString("controlsVisible", String.valueOf(playerControlsVisible));
                mReactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                        .emit(nameEvent, map);
                isFullScreenButton = false;
            } else {
                isFullScreenButton = true;
            }
        }
    }

    /**
     * Ad events carry time, the live and background flags, the item, and the ad data under
     * addData, but none of the player-state fields. The dataAds map passed in ends up empty,
     * because the conversion removes each entry it visits.
     */
    private void sendADEvent(String nameEvent, PlaybackItem playbackItem, boolean isBackground, Long time, HashMap<String, String> dataAds) {
        WritableMap map = Arguments.createMap();
        map.putString("nameEvent", nameEvent);

        if (time != null) {
            map.putString("time", time.toString());
        }

        if (isLive) {
            map.putBoolean("isLive", isLive);
        }
        if (isBackground) {
            map.putBoolean("isBackground", isBackground);
        }

        map.putMap("item", mapToWritableMap(objectToMap(playbackItem)));
        map.putMap("addData", mapToWritableMap(dataAds));
        map.putString("isAdsPlaying", String.valueOf(isAdsPlaying));
        mReactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit(nameEvent, map);
    }

    /**
     * Converts a map to a bridge map, recursing into nested maps. Values of any type not listed
     * are dropped. Each entry is removed from the source map after it is visited; nested maps are
     * converted from copies, so the maps they came from keep their entries.
     */
    public static WritableMap mapToWritableMap(Map map) {
        WritableMap writableMap = Arguments.createMap();
        for (Iterator<Map.Entry> iterator = map.entrySet().iterator(); iterator.hasNext(); ) {
            Map.Entry entry = iterator.next();
            Object value = entry.getValue();
            if (value == null) {
                writableMap.putNull((String) entry.getKey());
            } else if (value instanceof Boolean) {
                writableMap.putBoolean((String) entry.getKey(), (Boolean) value);
            } else if (value instanceof Double) {
                writableMap.putDouble((String) entry.getKey(), (Double) value);
            } else if (value instanceof Integer) {
                writableMap.putInt((String) entry.getKey(), (Integer) value);
            } else if (value instanceof Long) {
                // Longs go out as bridge ints through intValue, since this conversion has no long
                // type to put.
                writableMap.putInt((String) entry.getKey(), ((Long) value).intValue());
            } else if (value instanceof String) {
                writableMap.putString((String) entry.getKey(), (String) value);
            } else if (value instanceof Map) {
                writableMap.putMap((String) entry.getKey(), mapToWritableMap(new HashMap((Map) value)));
            } else if (value instanceof Date) {
                // Dates are sent as their toString text.
                writableMap.putString((String) entry.getKey(), String.valueOf(value));
            }
            iterator.remove();
        }
        return writableMap;
    }

    /**
     * Flattens an item into the keys JavaScript reads; a null item gives an empty map.
     * isLivestream comes from the static isLive flag set by the last broadcast, not from the item.
     * Items whose class name contains LiveStreamItem give their id and the label livestream; every
     * other item is cast to EditorialVideoItem for its McpID, with an empty label.
     */
    public static Map<String, Object> objectToMap(PlaybackItem playbackItem) {
        Map<String, Object> finalMap = new HashMap<>();
        if (playbackItem != null) {
            finalMap.put("video_type", playbackItem.getVideoType());
            finalMap.put("analyticsData", playbackItem.getTrackingNode());
            finalMap.put("nielsenData", playbackItem.getNielsenObj());
            // Share details are read without a null check; both play methods set them on every
            // item they build.
            finalMap.put("shareDetailsTitle", playbackItem.getShareDetails().getTitle());
            finalMap.put("shareDetailsURL", playbackItem.getShareDetails().getExternalURL());
            finalMap.put("airDate", playbackItem.getAirDate());
            finalMap.put("durationSecs", playbackItem.getDurationSecs());
            finalMap.put("topic", playbackItem.getTopic());
            finalMap.put("isLivestream", isLive);
            finalMap.put("TVairDate", playbackItem.getTvAirDate());
            finalMap.put("supplierName", playbackItem.getSupplierName());
            finalMap.put("MVPDAuthentication", playbackItem.getRequiresMVPDAuthentication());
            if (playbackItem.getClass().getName().contains("LiveStreamItem")) {
                finalMap.put("videoID", ((LiveStreamItem)playbackItem).getId());
                finalMap.put("label", "livestream");
            } else {
                finalMap.put("videoID", ((EditorialVideoItem)playbackItem).getMcpID());
                finalMap.put("label", "");
            }
        }
        return finalMap;
    }

    /**
     * Sends onVideoEnded as a view-targeted event with no payload, addressed to the registered
     * view's id; nothing is sent before setViewID.
     */
    public void onVideoEnded() {
        if (rnVideoPlayerView != null) {
            mReactContext.getJSModule(RCTEventEmitter.class).receiveEvent(rnVideoPlayerView.getId(), "onVideoEnded", null);
        }
    }

    /**
     * The shared player that init made; null before init.
     */
    static UnVideoPlayer getPlayer() {
        return mPlayer;
    }

    /**
     * Registers the view used by the static controls, the ad tag path and onVideoEnded; a later
     * call replaces it.
     */
    public static void setViewID(RNVideoPlayerView videoPlayerView) {
        rnVideoPlayerView = videoPlayerView;
    }

    /**
     * Runs on host pause and pauses TrackingComscoreModule whenever a view or player exists,
     * whether or not anything is playing.
     */
    public static void verifyBackgroundVideo() {
        if (rnVideoPlayerView != null || mPlayer != null) {
            TrackingComscoreModule.pause();
        }
    }

    /**
     * Runs on host resume and restarts TrackingComscoreModule only when a view or player exists
     * and its isAdRunning flag is set.
     */
    public static void verifyForegroundVideo() {
        if (rnVideoPlayerView != null || mPlayer != null) {
            if (TrackingComscoreModule.isAdRunning) {
                TrackingComscoreModule.play();
            }
        }
    }

    /**
     * Looks up the platform integer config_navBarInteractionMode; getIdentifier returns 0 when no
     * such resource exists, which resolves false. The result is true only when the value is 2. A
     * lookup failure also resolves false, so the promise never rejects.
     */
    @ReactMethod
    public void isGestureNavigationActive(Promise promise) {
        try {
            final Resources resources = mReactContext.getResources();

            final int resourceId = resources.getIdentifier("config_navBarInteractionMode", "integer", "android");

            if (resourceId > 0) {
                promise.resolve(resources.getInteger(resourceId) == 2);
                return;
            }
            promise.resolve(false);

        } catch (final Resources.NotFoundException e) {
            e.printStackTrace();
            promise.resolve(false);
        }
    }

    /**
     * Receives the player's local broadcasts for the videoEvent action. A Bundle extra carries the
     * full event; without one, only a bare videoEventType string is checked for video_complete.
     */
    private BroadcastReceiver mVideoEventReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // Get extra data included in the Intent
            Bundle bundle = intent.getBundleExtra("Bundle");
            if (bundle != null) {
                String videoEventType = bundle.getString("videoEventType");
                // Fields are written before sendEvent so that the emitted map reflects this
                // broadcast. Missing keys come back from the bundle getters as false or null.
                isLive = bundle.getBoolean("isLiveStream",false);
                PlaybackItem item = bundle.getParcelable("playbackItem");
                boolean isBackground = bundle.getBoolean("isBackground");
                HashMap dataAds = (HashMap<String, String>) bundle.getSerializable("adData");
                // getLong defaults to 0, so the boxed time is never null, and time is sent on
                // every non-resume event, as "0" when the key is missing.
                Long time = bundle.getLong("time", 0);
                messageErr = bundle.getString("errorMSG");
                isAdsPlaying = bundle.getBoolean("isAdsPlaying");
                playerState = bundle.getString("playerState");
                seekedTimeStart = bundle.getString("seekedTimeStart");
                bitRate = bundle.getString("bitrate");
                averageFramerate = bundle.getString("averageFramerate");
                playerControlsVisible = bundle.getBoolean("controlsVisible");
                sendEvent(videoEventType, item, isBackground, dataAds, time);
                // After video_complete has been emitted, onVideoEnded also notifies the view.
                if ("video_complete".equals(videoEventType)) {
                    onVideoEnded();
                }
            } else {
                String eventString = intent.getStringExtra("videoEventType");
                if (eventString != null && !eventString.isEmpty()) {
                    if (eventString.equals("video_complete")) {
                        onVideoEnded();
                    }
                }
            }
        }
    };
}
