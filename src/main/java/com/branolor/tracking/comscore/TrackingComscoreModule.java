/*
 * Bridges a React Native player to the Comscore analytics and streaming SDKs, exposing
 * @ReactMethod calls that JavaScript reaches by the module name TrackingComscore. init registers
 * the publisher and starts Analytics, and view events go straight out through Analytics. Playback
 * goes through one static StreamingAnalytics that is shared by all instances. Content labels must
 * first be built into the metaData map by one of the two startComScoreStreamingTag methods, after
 * which playVideoContentPart sends them; ads build their own label map. The static isVideoRunning
 * flag lets play, pause and stop notify only when the tracked state changes, and most bridge
 * methods catch their exceptions and report them to Crashlytics.
 */
package com.branolor.tracking.comscore;

import android.util.Log;

import com.comscore.Analytics;
import com.comscore.PublisherConfiguration;
import com.comscore.streaming.AdvertisementMetadata;
import com.comscore.streaming.ContentMetadata;
import com.comscore.streaming.StreamingAnalytics;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;

public class TrackingComscoreModule extends ReactContextBaseJavaModule {

    //Video
    public static final String LONGFORM = "LONGFORM";
    public static final String LIVESTREAM = "LIVESTREAM";
    //Const
    public static final String ZERO = "0";
    public static final String ONE = "1";
    /**
     * Placeholder value written for any label that has no real value.
     */
    public static final String STARNULL = "*null";
    public static final String CLIPLENGHT = "2200000";
    //Comscore
    public static final String C_3 = "c3";
    public static final String C_4 = "c4";
    public static final String C_6 = "c6";
    public static final String SELRANO_DIGITAL = "Selrano Digital";
    public static final String SELRANO_FUSION_MEDIA_GROUP = "Selrano & Fusion Media Group";
    public static final String FOREIGN_LANGUAGE = "Foreign Language";
    public static final String NS_ST_CI = "ns_st_ci";
    public static final String NS_ST_TI = "ns_st_ti";
    public static final String NS_ST_PR = "ns_st_pr";
    public static final String NS_ST_CE = "ns_st_ce";
    public static final String NS_ST_EP = "ns_st_ep";
    public static final String NS_ST_CL = "ns_st_cl";
    public static final String NS_ST_PU = "ns_st_pu";
    public static final String NS_ST_GE = "ns_st_ge";
    public static final String NS_ST_ST = "ns_st_st";
    public static final String NS_ST_IA = "ns_st_ia";
    public static final String NS_ST_DDT = "ns_st_ddt";
    public static final String NS_ST_TDT = "ns_st_tdt";
    /**
     * Created once in the static block and shared by every module instance, which also lets the
     * static pause and play reach it.
     */
    private static StreamingAnalytics mStreamingAnalytics;
    /**
     * True after a session is created or play is sent, and false after pause, seek or stop. play
     * only notifies while it is false, and pause and stop only while it is true, so repeated calls
     * send no duplicate events.
     */
    private static boolean isVideoRunning = false;
    public static boolean isAdRunning = false;
    private ReactApplicationContext reactContext = null;
    private String appName;
    /**
     * These are the custom labels for the next content play.
     * startComScoreStreamingTagLiveStreamStatic replaces the whole map. startComScoreStreamingTag
     * writes into the existing map and sets each of its labels again, so none is left from an
     * earlier video.
     */
    private HashMap<String, String> metaData;
    /**
     * getGenre and getPublisherName compare this against "deportes"; at its initial value "local"
     * they return "News" and the passed default source.
     */
    private String appSLUG = "local";
    /**
     * Set only when init completes without an exception, so it stays empty if Comscore setup
     * fails.
     */
    private String publisherId = "";

    static {
        mStreamingAnalytics = new StreamingAnalytics();
    }

    public TrackingComscoreModule(ReactApplicationContext reactContext) {
        super(reactContext);
        // The map starts empty. startComScoreStreamingTag fills this same map, while the live
        // variant swaps in a new one.
        this.metaData = new HashMap<>();
        this.reactContext = reactContext;
    }

    @Override
    public String getName() {
        return "TrackingComscore";
    }

    /**
     * @param publisherId Comscore publisher ID
     * @param appName     application name reported to Comscore
     */
    @ReactMethod
    public void init(String publisherId, String label, String appName) {
        // The publisher client and application name are set on the configuration before
        // Analytics.start runs. The ID is stored only after start returns, and any exception skips
        // the remaining steps.
        try {
            // Create map of persistent labels
            HashMap<String, String> labels = new HashMap<String, String>();
            labels.put("cs_ucfr", "1");
            PublisherConfiguration publisherConfig = new PublisherConfiguration.Builder().publisherId(publisherId).persistentLabels(labels).build();

            Analytics.getConfiguration().addClient(publisherConfig);
            Analytics.getConfiguration().setApplicationName(appName);
            // Usage properties auto update mode
            Analytics.getConfiguration().setUsagePropertiesAutoUpdateMode(20501);
            Analytics.start(this.reactContext);

            this.publisherId = publisherId;
        } catch (Exception e) {
            e.printStackTrace();
            reportComscoreError(e);
        }
    }

    @ReactMethod
    public void initPlaybackSession() {
        // Creates a session and marks video as running without sending play, so a following play()
        // sends nothing until pause, seek or stop clears the flag.
        if (mStreamingAnalytics != null) {
            mStreamingAnalytics.createPlaybackSession();
            isVideoRunning = true;
        }
    }

    @ReactMethod
    public void trackView(String contentId) {
        try {
            HashMap<String, String> labels = new HashMap<String, String>();
            // Sends a view event whose ns_category label is the given content ID.
            labels.put("ns_category", contentId);
            Analytics.notifyViewEvent(labels);
        } catch (Exception e) {
            e.printStackTrace();
            reportComscoreError(e);
        }
    }

    @ReactMethod
    public void trackEvent(String contentId, ReadableMap statusMap) {
        try {
            HashMap<String, String> labels = new HashMap<>();
            // Sends the same ns_category view event as trackView.
            labels.put("ns_category", contentId);
            Analytics.notifyViewEvent(labels);
        } catch (Exception e) {
            e.printStackTrace();
            reportComscoreError(e);
        }
    }

    @ReactMethod
    public void playVideoContentPart(String mediaType) {
        try {
            // Clears the ad flag and sends whatever labels are now in metaData, so a
            // startComScoreStreamingTag method must run first for them to describe this video.
            // This notifyPlay neither checks nor sets isVideoRunning.
            isAdRunning = false;
            ContentMetadata contentMetadata = new ContentMetadata.Builder()
                    .mediaType(getContentType(mediaType))
                    .customLabels(metaData)
                    .build();
            mStreamingAnalytics.setMetadata(contentMetadata);
            mStreamingAnalytics.notifyPlay();
        } catch (Exception e) {
            e.printStackTrace();
            reportComscoreError(e);
        }
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    @ReactMethod
    public void startComScoreStreamingTagLiveStreamStatic(ReadableMap data) {
        try {
            // A fresh map replaces the previous one, so labels from startComScoreStreamingTag are
            // dropped. Apart from ns_st_ci, ns_st_pr and the app-derived genre and station, every
            // label here is a fixed value.
            metaData = new HashMap<>();
            if (data.hasKey("videoID")) {
                metaData.put(NS_ST_CI, data.getString("videoID"));
            } else {
                metaData.put(NS_ST_CI, STARNULL);
            }
            metaData.put(NS_ST_TI, STARNULL);
            // A missing or null topic leaves ns_st_pr as "*null".
            String topic = data.hasKey("topic") ? data.getString("topic") : null;
            if (topic != null) {
                metaData.put(NS_ST_PR, topic);
            } else {
                metaData.put(NS_ST_PR, STARNULL);
            }
            metaData.put(NS_ST_EP, STARNULL);
            metaData.put(NS_ST_CL, STARNULL);
            metaData.put(NS_ST_PU, STARNULL);
            metaData.put(NS_ST_CE, STARNULL);
            metaData.put(NS_ST_IA, ONE);
            metaData.put(NS_ST_DDT, STARNULL);
            metaData.put(NS_ST_TDT, STARNULL);
            metaData.put(C_4, SELRANO_DIGITAL);
            metaData.put(C_3, SELRANO_FUSION_MEDIA_GROUP);
            metaData.put(C_6, STARNULL);
            metaData.put(NS_ST_GE, getGenre());
            metaData.put(NS_ST_ST, getPublisherName("SELRANO"));
        } catch (Exception e) {
            e.printStackTrace();
            reportComscoreError(e);
        }
    }

    @ReactMethod
    public void startComScoreStreamingTag(ReadableMap data) {
        try {
            // A missing TmsId stores null here rather than "*null", unlike every other label in
            // this method.
            metaData.put(NS_ST_CI, data.hasKey("TmsId") ? data.getString("TmsId") : null);
            String programName = data.hasKey("ProgramName") ? data.getString("ProgramName") : null;
            if (programName != null) {
                metaData.put(NS_ST_PR, programName);
            } else {
                metaData.put(NS_ST_PR, STARNULL);
            }
            String shortTitle = data.hasKey("ShortTitle") ? data.getString("ShortTitle") : null;
            if (shortTitle != null) {
                metaData.put(NS_ST_EP, shortTitle);
            } else {
                metaData.put(NS_ST_EP, STARNULL);
            }
            // Duration is in seconds and passes through String.valueOf before conversion; 90.5
            // becomes "90.5", then 90500.0 ms and the label "90500".
            if (data.hasKey("Duration")) {
                double length = data.getDouble("Duration");
                String contentLength = secondsToMilliseconds(String.valueOf(length));
                metaData.put(NS_ST_CL, contentLength);
            } else {
                metaData.put(NS_ST_CL, STARNULL);
            }
            String source = data.hasKey("Source") ? data.getString("Source") : null;
            if (source != null) {
                // getPublisherName ignores source and returns a fixed name when appSLUG is
                // "deportes".
                metaData.put(NS_ST_PU, getPublisherName(source));
            } else {
                metaData.put(NS_ST_PU, STARNULL);
            }
            // Longform content sets ns_st_ti to TmsId, or "*null" when there is none.
            boolean isLongform = data.getBoolean("isLongform");
            if (isLongform) {
                metaData.put(NS_ST_CE, ONE);
                String tmsId = data.hasKey("TmsId") ? data.getString("TmsId") : null;
                if (tmsId != null) {
                    metaData.put(NS_ST_TI, tmsId);
                } else {
                    metaData.put(NS_ST_TI, STARNULL);
                }
            } else {
                // Non-longform content gets ns_st_ce ZERO and always "*null" for ns_st_ti.
                metaData.put(NS_ST_CE, ZERO);
                metaData.put(NS_ST_TI, STARNULL);
            }
            // This path writes ZERO here, where the live variant writes ONE.
            metaData.put(NS_ST_IA, ZERO);
            String airDate = data.hasKey("AirDate") ? data.getString("AirDate") : null;
            if (airDate != null) {
                // formatDate returns an empty string for text that does not match its input
                // pattern, so an unparsable AirDate is stored as "" rather than "*null".
                metaData.put(NS_ST_DDT, formatDate(airDate));
            } else {
                metaData.put(NS_ST_DDT, STARNULL);
            }
            String tvAirDate = data.hasKey("TVAirDate") ? data.getString("TVAirDate") : null;
            if (tvAirDate != null) {
                metaData.put(NS_ST_TDT, formatDate(tvAirDate));
            } else {
                metaData.put(NS_ST_TDT, STARNULL);
            }
            // The fixed labels, genre and station are rewritten on every call so that the map
            // carries the same keys the live variant sets.
            metaData.put(C_4, SELRANO_DIGITAL);
            metaData.put(C_6, STARNULL);
            metaData.put(C_3, SELRANO_FUSION_MEDIA_GROUP);
            metaData.put(C_6, STARNULL);
            metaData.put(NS_ST_GE, getGenre());
            metaData.put(NS_ST_ST, getPublisherName("SELRANO"));

        } catch (Exception e) {
            // Unlike the other handlers, this one logs only the message through Log.e, without a
            // stack trace, before reporting.
            Log.e("Comscore Error", e.getMessage());
            reportComscoreError(e);
        }
    }

    // Maps the player's content type to a Comscore media type code
    private int getContentType(String type) {
        // Switching on a null type throws NullPointerException, which playVideoContentPart
        // catches. Any unlisted type falls through to 100.
        switch (type) {
            case "clip":
            case "short_form":
                return 111;
            case "live":
                return 113;
            case "long_form":
            case "long-form":
                return 112;
        }
        return 100;
    }

    @ReactMethod
    public void stop() {
        try {
            // notifyEnd is sent only while the flag says playback is running. The flag is cleared
            // afterwards in either case, unless notifyEnd throws.
            if (mStreamingAnalytics != null) {
                if (isVideoRunning) {
                    mStreamingAnalytics.notifyEnd();
                    isVideoRunning = false;
                }
            }
            isVideoRunning = false;
        } catch (Exception e) {
            e.printStackTrace();
            reportComscoreError(e);
        }
    }

    @ReactMethod
    public static void pause() {
        try {
            if (mStreamingAnalytics != null) {
                if (isVideoRunning) {
                    mStreamingAnalytics.notifyPause();
                    isVideoRunning = false;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @ReactMethod
    public static void play() {
        try {

            if (mStreamingAnalytics != null) {
                // Sends play only when not already running, so repeated calls from the player
                // produce one notification.
                if (!isVideoRunning) {
                    mStreamingAnalytics.notifyPlay();
                    isVideoRunning = true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @ReactMethod
    public void notifySeek() {
        try {
            mStreamingAnalytics.notifySeekStart();
            // Clearing the flag lets the next play() send notifyPlay again once seeking ends.
            isVideoRunning = false;
        } catch (Exception e) {
            e.printStackTrace();
            reportComscoreError(e);
        }
    }

    @ReactMethod
    public void playVideoAdvertisement(String advtDuration, String adType) {
        try {
            isAdRunning = true;
            // This local map shadows the metaData field, so ad labels never overwrite the content
            // labels waiting for the next playVideoContentPart.
            HashMap<String, String> metaData = new HashMap<>();
            metaData.put(NS_ST_CL, secondsToMilliseconds(advtDuration));
            // An adType other than PRE, MID or POST maps to -1 through getAdType.
            AdvertisementMetadata advertisementMetadata = new AdvertisementMetadata.Builder().mediaType(getAdType(adType)).customLabels(metaData).build();
            mStreamingAnalytics.setMetadata(advertisementMetadata);
            mStreamingAnalytics.notifyPlay();
        } catch (Exception e) {
            e.printStackTrace();
            reportComscoreError(e);
        }
    }

    private String secondsToMilliseconds(String seconds) {
        // Truncates toward zero: "1.2345" gives 1234.5 and then "1234". Values past
        // Integer.MAX_VALUE clamp to it, and null or non-numeric input throws, which is left to
        // the caller's catch.
        Double duration = Double.valueOf(seconds);
        Double milliseconds = duration * 1000;
        return Integer.toString(milliseconds.intValue());
    }

    private void reportComscoreError(Exception error) {
        // Records the exception as a non-fatal report in Firebase Crashlytics.
        FirebaseCrashlytics.getInstance().recordException(error);
    }

    // Maps the ad position to a Comscore advertisement media type code
    private int getAdType(String adPosition) {
        try {
            // The try guards only against switching on a null position, which then falls through
            // to -1 like any unlisted value.
            switch (adPosition) {
                case "PRE":
                    return 211;
                case "MID":
                    return 212;
                case "POST":
                    return 213;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1;
    }

    private String getGenre() {
        if (appSLUG.equals("deportes")) {
            return "Sports";
        } else {
            return "News";
        }
    }

    private String getPublisherName(String defaultSource) {
        return appSLUG.equals("deportes") ? "TUDN" : defaultSource;
    }

    public String formatDate(String strDate) {
        // A new formatter pair per call means no SimpleDateFormat instance is shared between
        // calls. Input is parsed in US English as day name, month name, day, 12-hour time, zone
        // and year.
        SimpleDateFormat outputFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        SimpleDateFormat inputFormat = new SimpleDateFormat("E MMM dd hh:mm:ss z yyyy", Locale.US);
        String date = "";
        try {
            // The output uses the formatter's default time zone, so the day can differ from the
            // day written in the input. If parsing fails, the empty string set above is returned.
            date = outputFormat.format(inputFormat.parse(strDate));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return date;
    }
}
