// Stand-in for Amazon's ad bidding SDK (an ad service): the bids, as ad request parameters.
package com.amazon.device.ads;

import java.util.List;
import java.util.Map;

public class DTBAdResponse {
    private final Map<String, List<String>> params;

    DTBAdResponse(Map<String, List<String>> params) {
        this.params = params;
    }

    public Map<String, List<String>> getDefaultVideoAdsRequestCustomParams() {
        return params;
    }
}
