/*
 * A live stream with its id, stream source, TVSS service URL and whether its analytics need MVPD
 * authentication. These are parceled after PlaybackItem's fields, and the private constructor
 * reads them back in the same order.
 */
package com.selrano.unvideoplayer.interfaces;

import android.os.Parcel;

/**
 * A live stream; unless it may skip it, its source is tokened by the TVSS service first.
 */
public class LiveStreamItem extends PlaybackItem {
    private String id;
    private String streamSource;
    private String tvssServiceURL;
    private Boolean analyticsRequiresMVPDAuthentication;

    public LiveStreamItem() {
    }

    private LiveStreamItem(Parcel in) {
        super(in);
        id = in.readString();
        streamSource = in.readString();
        tvssServiceURL = in.readString();
        // readValue, unlike readString, keeps a null Boolean as null. A null class loader is
        // enough because Boolean is a platform class.
        analyticsRequiresMVPDAuthentication = (Boolean) in.readValue(null);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(id);
        dest.writeString(streamSource);
        dest.writeString(tvssServiceURL);
        // writeValue writes a type tag with the value, so null, true and false each round-trip
        // through readValue.
        dest.writeValue(analyticsRequiresMVPDAuthentication);
    }

    public static final Creator<LiveStreamItem> CREATOR = new Creator<LiveStreamItem>() {
        @Override
        public LiveStreamItem createFromParcel(Parcel in) {
            return new LiveStreamItem(in);
        }

        @Override
        public LiveStreamItem[] newArray(int size) {
            return new LiveStreamItem[size];
        }
    };

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getStreamSource() {
        return streamSource;
    }

    public void setStreamSource(String streamSource) {
        this.streamSource = streamSource;
    }

    public String getTvssServiceURL() {
        return tvssServiceURL;
    }

    public void setTvssServiceURL(String tvssServiceURL) {
        this.tvssServiceURL = tvssServiceURL;
    }

    public void setAnalyticsRequiresMVPDAuthentication(Boolean analyticsRequiresMVPDAuthentication) {
        this.analyticsRequiresMVPDAuthentication = analyticsRequiresMVPDAuthentication;
    }
}
