/*
 * Base for items carried in a Parcel: sixteen fields set by the app. writeToParcel writes them in
 * one array order and the Parcel constructor reads them back in the same order; each subclass then
 * appends its own fields. Every field goes through writeValue and readValue, so nulls survive and
 * boxed numbers stay boxed. describeContents reports no special contents.
 */
package com.selrano.unvideoplayer.interfaces;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;

/**
 * A video to play, with what the app knows of it and what the metadata hub adds (air dates,
 * duration, topic, supplier). Subclasses parcel their own fields after these.
 */
public abstract class PlaybackItem implements Parcelable {
    private String adTagValue;
    private ShareDetails shareDetails;
    private String nielsenVcid;
    private String analyticsVideoType;
    private String videoType;
    private HashMap<String, String> nielsenObj;
    private HashMap<String, String> trackingNode;
    private HashMap<String, String> videoAdditionalData;
    private HashMap<String, String> daiVodValues;
    private Long progress;
    private String airDate;
    private Integer durationSecs;
    private String topic;
    private String tvAirDate;
    private String supplierName;
    private Boolean requiresMVPDAuthentication;

    protected PlaybackItem() {
    }

    /**
     * The maps come back from readValue untyped, so their casts need the suppressed unchecked
     * warning.
     */
    @SuppressWarnings("unchecked")
    protected PlaybackItem(Parcel in) {
        // Uses the runtime subclass's loader so app classes such as ShareDetails resolve when read
        // back.
        ClassLoader loader = getClass().getClassLoader();
        adTagValue = (String) in.readValue(loader);
        shareDetails = (ShareDetails) in.readValue(loader);
        nielsenVcid = (String) in.readValue(loader);
        analyticsVideoType = (String) in.readValue(loader);
        videoType = (String) in.readValue(loader);
        // readValue returns a HashMap for a map written by writeValue, so the cast holds; its keys
        // and values are not checked.
        nielsenObj = (HashMap<String, String>) in.readValue(loader);
        trackingNode = (HashMap<String, String>) in.readValue(loader);
        videoAdditionalData = (HashMap<String, String>) in.readValue(loader);
        daiVodValues = (HashMap<String, String>) in.readValue(loader);
        // A null progress or duration round-trips as null rather than 0, because writeValue tags
        // nulls.
        progress = (Long) in.readValue(loader);
        airDate = (String) in.readValue(loader);
        durationSecs = (Integer) in.readValue(loader);
        topic = (String) in.readValue(loader);
        tvAirDate = (String) in.readValue(loader);
        supplierName = (String) in.readValue(loader);
        requiresMVPDAuthentication = (Boolean) in.readValue(loader);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order must match the constructor's reads one for one. For example, swapping airDate
        // and topic here alone would put the topic into airDate when read back, since both are
        // strings.
        for (Object value : new Object[]{adTagValue, shareDetails, nielsenVcid, analyticsVideoType, videoType,
                nielsenObj, trackingNode, videoAdditionalData, daiVodValues, progress, airDate, durationSecs,
                topic, tvAirDate, supplierName, requiresMVPDAuthentication}) {
            dest.writeValue(value);
        }
    }

    @Override
    public int describeContents() {
        // 0 means no flags such as CONTENTS_FILE_DESCRIPTOR apply to these contents.
        return 0;
    }

    public void setAdTagValue(String adTagValue) {
        this.adTagValue = adTagValue;
    }

    public ShareDetails getShareDetails() {
        return shareDetails;
    }

    public void setShareDetails(ShareDetails shareDetails) {
        this.shareDetails = shareDetails;
    }

    public void setNielsenVcid(String nielsenVcid) {
        this.nielsenVcid = nielsenVcid;
    }

    public void setAnalyticsVideoType(String analyticsVideoType) {
        this.analyticsVideoType = analyticsVideoType;
    }

    public String getVideoType() {
        return videoType;
    }

    public void setVideoType(String videoType) {
        this.videoType = videoType;
    }

    public HashMap<String, String> getNielsenObj() {
        return nielsenObj;
    }

    public void setNielsenObj(HashMap<String, String> nielsenObj) {
        this.nielsenObj = nielsenObj;
    }

    public HashMap<String, String> getTrackingNode() {
        return trackingNode;
    }

    public void setTrackingNode(HashMap<String, String> trackingNode) {
        this.trackingNode = trackingNode;
    }

    /**
     * More about the video from the app; its "contentType" is the type analytics reports.
     */
    public HashMap<String, String> getVideoAdditionalData() {
        return videoAdditionalData;
    }

    public void setVideoAdditionalData(HashMap<String, String> videoAdditionalData) {
        this.videoAdditionalData = videoAdditionalData;
    }

    /**
     * The DAI VOD values the player requests a stitched stream with; null when the item has none.
     */
    public HashMap<String, String> getDaiVodValues() {
        return daiVodValues;
    }

    public void setDaiVodValues(HashMap<String, String> daiVodValues) {
        this.daiVodValues = daiVodValues;
    }

    /**
     * Where playback was left, in milliseconds; null until the player saves it.
     */
    public Long getProgress() {
        // Stays null through a parcel round trip until set.
        return progress;
    }

    public void setProgress(Long progress) {
        this.progress = progress;
    }

    public String getAirDate() {
        return airDate;
    }

    public void setAirDate(String airDate) {
        this.airDate = airDate;
    }

    public Integer getDurationSecs() {
        return durationSecs;
    }

    public void setDurationSecs(Integer durationSecs) {
        this.durationSecs = durationSecs;
    }

    public String getTopic() {
        return topic;
    }

    public void setTopic(String topic) {
        this.topic = topic;
    }

    public String getTvAirDate() {
        return tvAirDate;
    }

    public void setTvAirDate(String tvAirDate) {
        this.tvAirDate = tvAirDate;
    }

    public String getSupplierName() {
        return supplierName;
    }

    public void setSupplierName(String supplierName) {
        this.supplierName = supplierName;
    }

    public Boolean getRequiresMVPDAuthentication() {
        // Null when never set; the Boolean keeps that apart from false.
        return requiresMVPDAuthentication;
    }

    public void setRequiresMVPDAuthentication(Boolean requiresMVPDAuthentication) {
        this.requiresMVPDAuthentication = requiresMVPDAuthentication;
    }
}
