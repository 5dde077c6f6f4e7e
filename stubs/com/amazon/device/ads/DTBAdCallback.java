// Stand-in for Amazon's ad bidding SDK (an ad service): told of a bid request's outcome.
package com.amazon.device.ads;

public interface DTBAdCallback {
    void onFailure(String error);

    void onSuccess(DTBAdResponse response);
}
