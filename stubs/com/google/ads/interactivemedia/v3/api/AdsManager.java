// Stand-in for the IMA SDK (an ad service): plays a pod of client-side ads through the app's
// VideoAdPlayer and tells the event listeners each step: LOADED, CONTENT_PAUSE_REQUESTED,
// AD_BREAK_STARTED, STARTED, COMPLETED (then the next ad), CONTENT_RESUME_REQUESTED and
// ALL_ADS_COMPLETED. A pod without ads is a LOG event with error 1009 (empty response). While the
// pod plays, a "Learn more" view in the ad container reports a click.
package com.google.ads.interactivemedia.v3.api;

import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.ads.interactivemedia.v3.api.player.AdMediaInfo;
import com.google.ads.interactivemedia.v3.api.player.VideoAdPlayer;
import com.google.ads.interactivemedia.v3.api.player.VideoProgressUpdate;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class AdsManager {
    private final List<Ad> ads;
    private final AdDisplayContainer container;
    private final VideoAdPlayer player;
    private TextView learnMore;
    private final List<AdEvent.AdEventListener> eventListeners = new CopyOnWriteArrayList<>();
    private final List<AdErrorEvent.AdErrorListener> errorListeners = new CopyOnWriteArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private int index = -1;
    private AdMediaInfo media;
    private boolean breakStarted;
    private boolean adStarted;

    private final VideoAdPlayer.VideoAdPlayerCallback callback = new VideoAdPlayer.VideoAdPlayerCallback() {
        @Override
        public void onLoaded(AdMediaInfo adMediaInfo) {
        }

        @Override
        public void onPlay(AdMediaInfo adMediaInfo) {
            handler.post(() -> {
                if (!adStarted) {
                    adStarted = true;
                    fire(AdEvent.AdEventType.STARTED, null);
                }
            });
        }

        @Override
        public void onPause(AdMediaInfo adMediaInfo) {
            handler.post(() -> fire(AdEvent.AdEventType.PAUSED, null));
        }

        @Override
        public void onResume(AdMediaInfo adMediaInfo) {
            handler.post(() -> fire(AdEvent.AdEventType.RESUMED, null));
        }

        @Override
        public void onEnded(AdMediaInfo adMediaInfo) {
            handler.post(() -> {
                fire(AdEvent.AdEventType.COMPLETED, null);
                if (index + 1 < ads.size()) {
                    load(index + 1);
                } else {
                    end();
                }
            });
        }

        @Override
        public void onError(AdMediaInfo adMediaInfo) {
            handler.post(() -> {
                AdErrorEvent event = new AdErrorEvent(new AdError(405, "The ad's media could not be played"));
                for (AdErrorEvent.AdErrorListener listener : errorListeners) listener.onAdError(event);
                end();
            });
        }

        // Progress reports are ignored here, so no AD_PROGRESS events reach the listeners, unlike
        // the IMA SDK, which reports ad progress during playback.
        @Override
        public void onAdProgress(AdMediaInfo adMediaInfo, VideoProgressUpdate progress) {
        }
    };

    AdsManager(List<Ad> ads, AdDisplayContainer container) {
        this.ads = ads;
        this.container = container;
        this.player = container.getPlayer();
    }

    public void addAdEventListener(AdEvent.AdEventListener listener) {
        eventListeners.add(listener);
    }

    public void addAdErrorListener(AdErrorEvent.AdErrorListener listener) {
        errorListeners.add(listener);
    }

    public void init() {
        player.addCallback(callback);
        handler.post(() -> {
            if (ads.isEmpty()) {
                Map<String, String> data = new HashMap<>();
                data.put("errorCode", "1009");
                data.put("errorMessage", "The ad response had no ads");
                fire(AdEvent.AdEventType.LOG, data);
                fire(AdEvent.AdEventType.ALL_ADS_COMPLETED, null);
            } else {
                load(0);
            }
        });
    }

    public void start() {
        if (!breakStarted) {
            breakStarted = true;
            fire(AdEvent.AdEventType.CONTENT_PAUSE_REQUESTED, null);
            fire(AdEvent.AdEventType.AD_BREAK_STARTED, null);
            ViewGroup view = container.getAdContainer();
            if (view != null) {
                learnMore = new TextView(view.getContext());
                learnMore.setText("Learn more");
                learnMore.setOnClickListener(clicked -> clicked());
                view.addView(learnMore);
            }
        }
        player.playAd(media);
    }

    public void pause() {
        player.pauseAd(media);
    }

    public void resume() {
        player.playAd(media);
    }

    public void clicked() {
        fire(AdEvent.AdEventType.CLICKED, null);
    }

    /**
     * Only stops the ad, and no CONTENT_RESUME_REQUESTED or ALL_ADS_COMPLETED event is fired,
     * unlike the IMA SDK, which resumes content when a break is discarded.
     */
    public void discardAdBreak() {
        index = ads.size();
        player.stopAd(media);
    }

    public void destroy() {
        player.removeCallback(callback);
    }

    public Ad getCurrentAd() {
        return index >= 0 && index < ads.size() ? ads.get(index) : null;
    }

    private void load(int adIndex) {
        index = adIndex;
        adStarted = false;
        media = new AdMediaInfo(ads.get(index).getMediaUrl());
        player.loadAd(media, ads.get(index).getAdPodInfo());
        fire(AdEvent.AdEventType.LOADED, null);
    }

    private void end() {
        if (learnMore != null) container.getAdContainer().removeView(learnMore);
        player.stopAd(media);
        fire(AdEvent.AdEventType.CONTENT_RESUME_REQUESTED, null);
        fire(AdEvent.AdEventType.ALL_ADS_COMPLETED, null);
    }

    private void fire(AdEvent.AdEventType type, Map<String, String> data) {
        AdEvent event = new AdEvent(type, getCurrentAd(), data);
        for (AdEvent.AdEventListener listener : eventListeners) listener.onAdEvent(event);
    }
}
