// Stand-in for Amazon's ad bidding SDK (an ad service): asks for a bid on each video slot. Every slot
// gets one bid, keyed by the slot, since no auction can be run here.
package com.amazon.device.ads;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DTBAdRequest {
    private final List<DTBAdSize> sizes = new ArrayList<>();

    public void setSizes(DTBAdSize... adSizes) {
        Collections.addAll(sizes, adSizes);
    }

    public void loadAd(DTBAdCallback callback) {
        if (sizes.isEmpty()) {
            callback.onFailure("No slot to bid on");
            return;
        }
        Map<String, List<String>> params = new HashMap<>();
        for (DTBAdSize size : sizes) {
            params.computeIfAbsent("amznslots", key -> new ArrayList<>()).add("amznv-" + size.slotUUID);
        }
        callback.onSuccess(new DTBAdResponse(params));
    }
}
