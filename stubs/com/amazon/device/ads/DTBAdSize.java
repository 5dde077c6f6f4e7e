// Stand-in for Amazon's ad bidding SDK (an ad service): a slot to bid on.
package com.amazon.device.ads;

public class DTBAdSize {
    final String slotUUID;

    DTBAdSize(String slotUUID) {
        this.slotUUID = slotUUID;
    }

    public static class DTBVideo extends DTBAdSize {
        /**
         * Width and height are dropped here; the real SDK keeps them.
         */
        public DTBVideo(int width, int height, String slotUUID) {
            super(slotUUID);
        }
    }
}
