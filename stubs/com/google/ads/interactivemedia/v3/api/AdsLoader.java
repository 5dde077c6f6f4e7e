// Stand-in for the IMA SDK (an ad service): asks the ad server for the ads of a tag, or the
// stitching server for a stream, and hands over a manager of what came back. A failed request is
// told to the error listeners: code 1005 for an ad tag, 900 for a stream.
package com.google.ads.interactivemedia.v3.api;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.google.ads.interactivemedia.v3.api.player.ContentProgressProvider;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class AdsLoader {
    private final BaseDisplayContainer container;
    private final List<AdErrorEvent.AdErrorListener> errorListeners = new CopyOnWriteArrayList<>();
    private final List<AdsLoadedListener> loadedListeners = new CopyOnWriteArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());

    public interface AdsLoadedListener {
        void onAdsManagerLoaded(AdsManagerLoadedEvent adsManagerLoadedEvent);
    }

    interface JsonConsumer {
        void accept(JSONObject json) throws JSONException;
    }

    AdsLoader(BaseDisplayContainer container) {
        this.container = container;
    }

    public void addAdErrorListener(AdErrorEvent.AdErrorListener listener) {
        errorListeners.add(listener);
    }

    public void addAdsLoadedListener(AdsLoadedListener listener) {
        loadedListeners.add(listener);
    }

    /**
     * The pod is placed where the content is when it is requested: a pre-roll at its start.
     */
    public void requestAds(AdsRequest request) {
        ContentProgressProvider progress = request.getContentProgressProvider();
        double offset = progress == null ? 0 : Math.max(0, progress.getContentProgress().getCurrentTimeMs()) / 1000.0;
        fetch(request.getAdTagUrl(), 1005, json -> {
            // Every ad in the answer goes into a single pod with index 0 here. IMA, by contrast,
            // can return several pods, each with its own index, when the ad response holds ad
            // rules.
            AdsManager manager = new AdsManager(pod(json.getJSONArray("ads"), 0, offset), (AdDisplayContainer) container);
            loaded(new AdsManagerLoadedEvent(manager, null));
        });
    }

    public void requestStream(StreamRequest request) {
        Uri.Builder url = Uri.parse(ImaSdkFactory.streamServerUrl).buildUpon()
                .appendEncodedPath("ondemand/" + request.contentSourceId + "/vid/" + request.videoId + "/streams")
                .appendQueryParameter("api-key", request.apiKey);
        for (Map.Entry<String, String> parameter : request.getAdTagParameters().entrySet()) {
            url.appendQueryParameter(parameter.getKey(), parameter.getValue());
        }
        fetch(url.toString(), 900, json -> loaded(new AdsManagerLoadedEvent(null,
                new StreamManager(json, ((StreamDisplayContainer) container).getVideoStreamPlayer()))));
    }

    /**
     * The ad server serves no post-rolls, so the end of the content asks for nothing.
     */
    public void contentComplete() {
    }

    static List<Ad> pod(JSONArray ads, int podIndex, double timeOffset) throws JSONException {
        double duration = 0;
        for (int i = 0; i < ads.length(); i++) duration += ads.getJSONObject(i).getDouble("duration");
        List<Ad> pod = new ArrayList<>();
        for (int i = 0; i < ads.length(); i++) {
            pod.add(new Ad(ads.getJSONObject(i), new AdPodInfo(i + 1, ads.length(), duration, podIndex, timeOffset)));
        }
        return pod;
    }

    private void loaded(AdsManagerLoadedEvent event) {
        for (AdsLoadedListener listener : loadedListeners) listener.onAdsManagerLoaded(event);
    }

    private void fetch(String url, int errorCode, JsonConsumer onLoaded) {
        new Thread(() -> {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                if (connection.getResponseCode() != 200) throw new IOException("HTTP " + connection.getResponseCode());
                try (InputStream in = connection.getInputStream()) {
                    JSONObject json = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                    handler.post(() -> {
                        try {
                            onLoaded.accept(json);
                        } catch (JSONException e) {
                            error(errorCode, e);
                        }
                    });
                }
            } catch (IOException | JSONException | RuntimeException e) {
                handler.post(() -> error(errorCode, e));
            }
        }).start();
    }

    /**
     * Each failure of a request gets the single code passed to fetch, with the cause's message
     * appended. IMA instead gives distinct error codes for different kinds of failure, such as an
     * empty response or a timeout.
     */
    private void error(int errorCode, Exception cause) {
        AdErrorEvent event = new AdErrorEvent(new AdError(errorCode, "Ad request failed: " + cause.getMessage()));
        for (AdErrorEvent.AdErrorListener listener : errorListeners) listener.onAdError(event);
    }
}
