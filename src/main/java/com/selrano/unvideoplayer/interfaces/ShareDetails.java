/*
 * Holds an immutable title and external URL; being Serializable, it can be put into a Bundle or an
 * Intent extra.
 */
package com.selrano.unvideoplayer.interfaces;

import java.io.Serializable;

public class ShareDetails implements Serializable {
    private final String title;
    private final String externalURL;

    public ShareDetails(String title, String externalURL) {
        this.title = title;
        this.externalURL = externalURL;
    }

    public String getTitle() {
        return title;
    }

    public String getExternalURL() {
        return externalURL;
    }
}
