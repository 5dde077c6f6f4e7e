// Stand-in for the IMA SDK (an ad service): what went wrong, with its code.
package com.google.ads.interactivemedia.v3.api;

public class AdError {
    private final int errorCodeNumber;
    private final String message;

    public AdError(int errorCodeNumber, String message) {
        this.errorCodeNumber = errorCodeNumber;
        this.message = message;
    }

    public int getErrorCodeNumber() {
        return errorCodeNumber;
    }

    public String getMessage() {
        return message;
    }
}
