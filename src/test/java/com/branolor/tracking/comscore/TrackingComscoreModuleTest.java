/*
 * Exercises the React Native comScore module under Robolectric, reading what it sends from static
 * lists on the analytics and streaming classes. Each test starts from a stopped module and an
 * empty notification list. The tests cover analytics setup and view tracking, the labels sent with
 * live and on-demand content, notifications sent once per change of playback state, and errors
 * going to Crashlytics.
 */
package com.branolor.tracking.comscore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.comscore.Analytics;
import com.comscore.PublisherConfiguration;
import com.comscore.streaming.StreamingAnalytics;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableNativeMap;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class TrackingComscoreModuleTest {
    private final TrackingComscoreModule module =
            new TrackingComscoreModule(new ReactApplicationContext(RuntimeEnvironment.getApplication()));
    /**
     * Aliases the static list that playback notifications go to. Each entry begins with its kind,
     * such as play, pause or end.
     */
    private final List<String> sent = StreamingAnalytics.notifications;

    @Before
    public void reset() {
        // stop runs first, so anything it sends is cleared as well and every test starts with sent
        // empty.
        module.stop();
        sent.clear();
    }

    @Test
    public void initStartsAnalyticsAndViewsAreTracked() {
        module.init("1000", "label", "App");
        PublisherConfiguration client = Analytics.getConfiguration().clients.get(0);
        assertEquals("1000", client.publisherId);
        assertEquals("1", client.persistentLabels.get("cs_ucfr"));
        assertEquals("App", Analytics.getConfiguration().applicationName);
        assertTrue(Analytics.started);
        module.trackView("home");
        module.trackEvent("news", new WritableNativeMap());
        // The two newest view events are checked newest first, so trackView must have recorded
        // before trackEvent.
        assertEquals("news", Analytics.viewEvents.get(Analytics.viewEvents.size() - 1).get("ns_category"));
        assertEquals("home", Analytics.viewEvents.get(Analytics.viewEvents.size() - 2).get("ns_category"));
    }

    @Test
    public void liveLabelsGoWithTheLiveContentPlay() {
        WritableNativeMap live = new WritableNativeMap();
        live.putString("videoID", "L1");
        module.startComScoreStreamingTagLiveStreamStatic(live);
        module.playVideoContentPart("live");
        String play = sent.get(0);
        assertTrue(play, play.startsWith("play content 113 {"));
        // Unset labels show as *null, and the exact substring fixes the label order, so both
        // matter to this check.
        assertTrue(play, play.contains("ns_st_ci=L1, ns_st_cl=*null, ns_st_ddt=*null, ns_st_ep=*null, "
                + "ns_st_ge=News, ns_st_ia=1, ns_st_pr=*null, ns_st_pu=*null, ns_st_st=SELRANO, ns_st_tdt=*null, ns_st_ti=*null"));
    }

    @Test
    public void adBreakKeepsTheVodLabelsForTheContentThatFollows() {
        WritableNativeMap vod = new WritableNativeMap();
        vod.putString("TmsId", "T9");
        vod.putString("ProgramName", "Noticias");
        // Duration 12.5 becomes 12500 and the ad's "30" becomes 30000, so both are scaled by 1000.
        // AirDate is cut down to year-month-day.
        vod.putDouble("Duration", 12.5);
        vod.putString("Source", "KMEX");
        vod.putBoolean("isLongform", true);
        vod.putString("AirDate", "Mon Mar 04 06:30:00 UTC 2024");
        module.startComScoreStreamingTag(vod);
        module.playVideoAdvertisement("30", "MID");
        // The content played after the ad must still carry the labels set before the ad.
        assertTrue(TrackingComscoreModule.isAdRunning);
        module.playVideoContentPart("long_form");
        assertEquals("play ad 212 {ns_st_cl=30000}", sent.get(0));
        String content = sent.get(1);
        assertTrue(content, content.startsWith("play content 112 {"));
        assertTrue(content, content.contains("ns_st_ce=1, ns_st_ci=T9, ns_st_cl=12500, ns_st_ddt=2024-03-04, "
                + "ns_st_ep=*null, ns_st_ge=News, ns_st_ia=0, ns_st_pr=Noticias, ns_st_pu=KMEX"));
        assertTrue(content, content.contains("ns_st_ti=T9"));
    }

    @Test
    public void eachNotificationIsSentOnceUntilTheStateChanges() {
        module.initPlaybackSession();
        TrackingComscoreModule.play();
        TrackingComscoreModule.pause();
        TrackingComscoreModule.pause();
        module.notifySeek();
        TrackingComscoreModule.play();
        TrackingComscoreModule.play();
        module.stop();
        module.stop();
        // Nine calls give five entries. Repeated pause, play and stop each add nothing, and the
        // first play right after the session adds nothing either.
        assertEquals(Arrays.asList("session", "pause", "seek", "play", "end"), sent.stream().map(s -> s.split(" ")[0]).collect(Collectors.toList()));
    }

    @Test
    public void failuresAreRecordedInCrashlytics() {
        List<Throwable> recorded = FirebaseCrashlytics.getInstance().recorded;
        module.playVideoAdvertisement("abc", "PRE");
        module.playVideoContentPart(null);
        // Neither bad input escapes the module. "abc" as the ad duration records a
        // NumberFormatException, and a null content part records a NullPointerException, in call
        // order.
        assertTrue(recorded.get(recorded.size() - 2) instanceof NumberFormatException);
        assertTrue(recorded.get(recorded.size() - 1) instanceof NullPointerException);
    }
}
