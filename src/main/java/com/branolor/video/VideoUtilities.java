package com.branolor.video;

import com.amazon.device.ads.DTBAdCallback;
import com.amazon.device.ads.DTBAdRequest;
import com.amazon.device.ads.DTBAdResponse;
import com.amazon.device.ads.DTBAdSize;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.selrano.unvideoplayer.interfaces.PlaybackItem;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Turns what JavaScript hands over into what the player reads.
 */
public class VideoUtilities {
    /**
     * The keys of the DAI VOD values the player requests a stitched stream with.
     */
    private static final String[] DAI_KEYS = {"contentSourceId", "apiKey", "networkId", "platform", "adUnit", "permalink", "playType"};
    private static final String AMAZON_VIDEO_SLOT = "YOUR_AMAZON_VIDEO_SLOT_UUID";

    /**
     * Each value as text; nested maps and nulls are left out.
     */
    public static HashMap<String, String> readableMapToStringHashMap(ReadableMap readableMap) {
        HashMap<String, String> map = new HashMap<>();
        // JavaScript numbers arrive as doubles, so {"a": 5, "b": true, "c": {}, "d": null} becomes
        // {"a": "5.0", "b": "true"}.
        for (Map.Entry<String, Object> entry : readableMap.toHashMap().entrySet()) {
            if (entry.getValue() != null && !(entry.getValue() instanceof Map)) {
                map.put(entry.getKey(), String.valueOf(entry.getValue()));
            }
        }
        return map;
    }

    /**
     * Gives the item the map's DAI values; a map without a content source id has none.
     */
    public static void formatDAIVodValues(ReadableMap map, PlaybackItem item) {
        // Without a content source id the item keeps whatever DAI values it already had.
        if (!map.hasKey("contentSourceId")) {
            return;
        }
        HashMap<String, String> values = new HashMap<>();
        for (String key : DAI_KEYS) {
            // Only keys present in the map are copied; an absent key is left out rather than set
            // to null.
            if (map.hasKey(key)) {
                values.put(key, map.getString(key));
            }
        }
        item.setDaiVodValues(values);
    }

    /**
     * Resolves with the Amazon video bid's ad request parameters, each list joined by commas.
     */
    public static void getAmazonParams(Promise promise) {
        DTBAdRequest request = new DTBAdRequest();
        // One video size, 640 by 390, for the slot.
        request.setSizes(new DTBAdSize.DTBVideo(640, 390, AMAZON_VIDEO_SLOT));
        request.loadAd(new DTBAdCallback() {
            @Override
            public void onFailure(String error) {
                // The promise is settled once, here on failure or in onSuccess.
                promise.reject("amazon", error);
            }

            @Override
            public void onSuccess(DTBAdResponse response) {
                WritableMap params = Arguments.createMap();
                for (Map.Entry<String, List<String>> param : response.getDefaultVideoAdsRequestCustomParams().entrySet()) {
                    // A parameter with the values ["a", "b"] is resolved as "a,b".
                    params.putString(param.getKey(), String.join(",", param.getValue()));
                }
                promise.resolve(params);
            }
        });
    }
}
