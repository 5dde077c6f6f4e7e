/*
 * Checks VideoUtilities' helpers directly: date parsing and countdown arithmetic, ad-tag parameter
 * building from a URL plus the stored player size, the rule for skipping the TVSS token request,
 * and video id sanitising.
 */
package com.selrano.unvideoplayer.utils

import com.selrano.unvideoplayer.interfaces.EditorialVideoItem
import com.selrano.unvideoplayer.interfaces.LiveStreamItem
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class VideoUtilitiesTest {
    @Test
    fun datesAndTimeLeft() {
        // Date's constructor takes the year minus 1900 and a zero-based month, so this matches the
        // parsed text in local time.
        assertEquals(Date(2024 - 1900, 2, 4, 18, 30), VideoUtilities.parseDate("Mon March 04 2024 18:30:00"))
        assertNull(VideoUtilities.parseDate("yesterday"))
        // A date a minute ahead compares as negative.
        assertTrue(VideoUtilities.compareDates(Date(System.currentTimeMillis() + 60_000)) < 0)
        // 125_900 yields 2 minutes and 5 seconds, so the remaining fraction of a second is
        // dropped.
        val seconds = VideoUtilities.getTimeRemaining(125_900)
        assertEquals("2:5", VideoUtilities.getMinutes(seconds) + ":" + VideoUtilities.getSeconds(seconds))
    }

    @Test
    fun adParametersTakeTheLastCustomParamsLowercasedWithThePlayerSize() {
        // Width and height are static state read by getParamsFromURL, and they appear as pw and ph
        // in cust_params.
        VideoUtilities.setVideoWidth(1080.0)
        VideoUtilities.setVideoHeight(1920.0)
        // From the URL only cust_params survives, lowercased; iu is replaced by the given one, and
        // description_url and vpa come from the arguments.
        val parameters = VideoUtilities.getParamsFromURL("http://ads/tag?iu=x&cust_params=Section%3DNews", "/1/a_b", "link", "click")
        assertEquals(
            mapOf("iu" to "/1/a_b", "description_url" to "link", "cust_params" to "section=news&pw=1080.0&ph=1920.0", "vpa" to "click"),
            parameters
        )
        assertEquals("/123/android_sports", VideoUtilities.getIU("123", "android", "sports"))
        // getPlayType turns "Click" into "auto".
        assertEquals("auto", VideoUtilities.getPlayType("Click"))
    }

    @Test
    fun onlyPlainLiveStreamsThatNeedNoProtectionSkipTvss() {
        fun live(source: String, auth: Boolean?) = LiveStreamItem().apply {
            id = "l1"
            streamSource = source
            requiresMVPDAuthentication = auth
        }
        // Only a false auth flag skips; a source on the second host listed also needs an hmac
        // path, and a null flag or a non-live item never skips.
        assertTrue(VideoUtilities.shouldSkipTvssRequest(live("http://cdn/live", false)))
        assertFalse(VideoUtilities.shouldSkipTvssRequest(live("http://cdn/live", true)))
        assertFalse(VideoUtilities.shouldSkipTvssRequest(live("http://akamai/live", false)))
        assertTrue(VideoUtilities.shouldSkipTvssRequest(live("http://akamai/hmac/live", false)))
        assertFalse(VideoUtilities.shouldSkipTvssRequest(live("http://cdn/live", null)))
        assertFalse(VideoUtilities.shouldSkipTvssRequest(EditorialVideoItem()))
    }

    @Test
    fun sanitizingStripsTheItemsIdAndReturnsIt() {
        // The prefix is stripped both in the returned id and on the item itself.
        val item = EditorialVideoItem().apply { mcpID = "BS_123" }
        assertEquals("123", VideoUtilities.sanitizeVideoId(item))
        assertEquals("123", item.mcpID)
    }
}
