// Stand-in for the IMA SDK (an ad service): plays a stream with its ads stitched in (DAI), read
// from the stitching server's answer {"stream_url", "cue_points": [{"start", "end", "ads": [...]}]}
// (stream seconds). It follows the app player's position: entering an unplayed break tells
// AD_BREAK_STARTED, then LOADED and STARTED for each ad, COMPLETED as it ends, and leaving it
// AD_BREAK_ENDED; the break then counts as played.
package com.google.ads.interactivemedia.v3.api;

import android.os.Handler;
import android.os.Looper;

import com.google.ads.interactivemedia.v3.api.player.VideoProgressUpdate;
import com.google.ads.interactivemedia.v3.api.player.VideoStreamPlayer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class StreamManager {
    private static final long POLL_MS = 200;
    private final VideoStreamPlayer player;
    private final String streamUrl;
    private final List<CuePoint> cuePoints = new ArrayList<>();
    private final List<List<Ad>> breaks = new ArrayList<>();
    private final List<AdEvent.AdEventListener> eventListeners = new CopyOnWriteArrayList<>();
    private final List<AdErrorEvent.AdErrorListener> errorListeners = new CopyOnWriteArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private int currentBreak = -1;
    private int currentAd;

    StreamManager(JSONObject json, VideoStreamPlayer player) throws JSONException {
        this.player = player;
        streamUrl = json.getString("stream_url");
        JSONArray cues = json.getJSONArray("cue_points");
        double adSeconds = 0;
        for (int i = 0; i < cues.length(); i++) {
            JSONObject cue = cues.getJSONObject(i);
            cuePoints.add(new CuePoint(cue.getDouble("start"), cue.getDouble("end")));
            breaks.add(AdsLoader.pod(cue.getJSONArray("ads"), i, cue.getDouble("start") - adSeconds));
            adSeconds += cue.getDouble("end") - cue.getDouble("start");
        }
    }

    public List<CuePoint> getCuePoints() {
        return cuePoints;
    }

    public void addAdEventListener(AdEvent.AdEventListener listener) {
        eventListeners.add(listener);
    }

    public void addAdErrorListener(AdErrorEvent.AdErrorListener listener) {
        errorListeners.add(listener);
    }

    public void init() {
        player.loadUrl(streamUrl, Collections.emptyList());
        handler.postDelayed(this::poll, POLL_MS);
    }

    /**
     * The last break that starts before the stream time, in seconds; null when none does.
     */
    public CuePoint getPreviousCuePointForStreamTime(double streamTime) {
        CuePoint previous = null;
        for (CuePoint cue : cuePoints) {
            if (cue.getStartTime() < streamTime) previous = cue;
        }
        return previous;
    }

    private void poll() {
        VideoProgressUpdate progress = player.getContentProgress();
        double time = progress.getCurrentTimeMs() / 1000.0;
        if (progress.getDurationMs() > 0 && progress.getCurrentTimeMs() >= progress.getDurationMs()) return;
        if (currentBreak < 0) {
            for (int i = 0; i < cuePoints.size(); i++) {
                CuePoint cue = cuePoints.get(i);
                if (!cue.played && time >= cue.getStartTime() && time < cue.getEndTime()) {
                    currentBreak = i;
                    currentAd = -1;
                    fire(AdEvent.AdEventType.AD_BREAK_STARTED, null);
                    player.onAdBreakStarted();
                    break;
                }
            }
        }
        if (currentBreak >= 0) follow(time);
        handler.postDelayed(this::poll, POLL_MS);
    }

    private void follow(double time) {
        CuePoint cue = cuePoints.get(currentBreak);
        List<Ad> ads = breaks.get(currentBreak);
        int playing = ads.size();
        double end = cue.getStartTime();
        if (time >= cue.getStartTime()) {
            for (int i = 0; i < ads.size(); i++) {
                end += ads.get(i).getDuration();
                if (time < end) {
                    playing = i;
                    break;
                }
            }
        }
        if (playing == currentAd) return;
        if (currentAd >= 0) fire(AdEvent.AdEventType.COMPLETED, ads.get(currentAd));
        currentAd = playing;
        if (playing < ads.size() && time < cue.getEndTime()) {
            fire(AdEvent.AdEventType.LOADED, ads.get(playing));
            fire(AdEvent.AdEventType.STARTED, ads.get(playing));
        } else {
            cue.played = true;
            currentBreak = -1;
            fire(AdEvent.AdEventType.AD_BREAK_ENDED, null);
            player.onAdBreakEnded();
        }
    }

    /**
     * No AD_PROGRESS or CUEPOINTS_CHANGED events are ever fired here, unlike the IMA SDK, which
     * reports ad progress and the cue points of a stream to its listeners.
     */
    private void fire(AdEvent.AdEventType type, Ad ad) {
        AdEvent event = new AdEvent(type, ad, null);
        for (AdEvent.AdEventListener listener : eventListeners) listener.onAdEvent(event);
    }
}
