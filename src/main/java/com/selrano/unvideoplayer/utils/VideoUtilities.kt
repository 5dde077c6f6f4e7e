/*
 * Gathers player helpers for date parsing and countdown math, ad request parameters, livestream
 * checks and video id cleanup. The companion keeps screen width and height as shared mutable
 * state: setVideoWidth, setVideoHeight or updateVideoDimensions write it, and getParamsFromURL
 * reads it through addPlayerDimensions. If no size is set first, ad parameters go out with 0.0.
 * Parse and compare failures are logged and returned as null or 0 rather than thrown.
 */
package com.selrano.unvideoplayer.utils

import android.app.Activity
import android.util.DisplayMetrics
import com.google.android.exoplayer2.util.Log
import com.selrano.unvideoplayer.interfaces.EditorialVideoItem
import com.selrano.unvideoplayer.interfaces.LiveStreamItem
import com.selrano.unvideoplayer.interfaces.PlaybackItem

import java.net.URLDecoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.HashMap
import java.util.Locale

internal class VideoUtilities {
    companion object {

        // Player dimensions
        var videoWidthDim: Double = 0.0
        var videoHeightDim: Double = 0.0

        fun parseDate(dateEntry: String?): Date? {
            var date: Date?
            try {
                // Expects a day name, full month name, two-digit day, four-digit year and 24-hour
                // time in US English; a null entry or text that does not fit ends in the catch and
                // yields null.
                val formatter = SimpleDateFormat("E MMMM dd yyyy HH:mm:ss", Locale.US)
                date = formatter.parse(dateEntry)
            }
            catch (e: Exception) {
                date = null
                Log.e("parseDate-Error", e.message.toString())
            }
            return date
        }

        fun compareDates(dateInitial: Date): Long {
            try {
                val today = Date().time
                val startTimeInitial = dateInitial.time

                // Milliseconds elapsed since dateInitial, negative when that date is still ahead.
                return today - startTimeInitial
            }
            catch (e: Exception) {
                Log.e("parseDate-Error", e.message.toString())
            }
            return 0
        }

        fun getTimeRemaining(timeUntilEnd: Long) : Long {
            // Truncates milliseconds to whole seconds, e.g. 125999 gives 125, which getMinutes and
            // getSeconds then split.
            return timeUntilEnd / 1000
        }

        fun getMinutes(timeRemaining: Long) : String {
            // With 125 seconds this gives "2", and getSeconds gives 5.
            return (timeRemaining / 60).toString()
        }

        fun getSeconds(timeRemaining: Long) : Long {
            return timeRemaining % 60
        }

        fun getIU(dfpNetworkID: String, dfpPlatform: String, adValue: String) : String {
            // For example, network 123, platform app and value video give /123/app_video.
            return "/" + dfpNetworkID + "/" + dfpPlatform + "_" + adValue
        }

        fun getParamsFromURL(adTagURL: String, iuValue: String, permaLink: String, playType: String) : HashMap<String, String> {
            val parameters = HashMap<String, String>()
            // Keeps only the text after the last &, with cust_params= removed; e.g.
            // ...&cust_params=a%3D1%26b%3D2 decodes to a=1&b=2 before lowercasing.
            val allCustomParams = adTagURL.split("&").last().replace("cust_params=", "")
            val urlCustomParams = URLDecoder.decode(allCustomParams)
            val sdkCustomParams = urlCustomParams.toLowerCase()

            parameters["iu"] = iuValue
            parameters["description_url"] = permaLink
            parameters["cust_params"] = addPlayerDimensions(sdkCustomParams)
            parameters["vpa"] = playType

            return parameters
        }

        private fun addPlayerDimensions(customParams: String): String {
            // Doubles print with a decimal part, so 1080 by 1920 appends &pw=1080.0&ph=1920.0.
            return "$customParams&pw=$videoWidthDim&ph=$videoHeightDim"
        }

        fun getPlayType(playType: String): String {
            // Exact, case-sensitive match: only "click" stays, and anything else, including
            // "Click", becomes "auto".
            return if(playType.contentEquals("click")) {
                "click"
            }
            else {
                "auto"
            }
        }

        fun setVideoWidth(width: Double){
            videoWidthDim = width
        }

        fun setVideoHeight(height: Double){
            videoHeightDim = height
        }

        @Suppress("INACCESSIBLE_TYPE")
        fun shouldSkipTvssRequest(videoItem: PlaybackItem?): Boolean {
            try {
                // If videoObject is from type LiveStream and isn't from Akamai
                if (videoItem is LiveStreamItem) {
                    val isAkamaiStream = isAkamaiLivestream(videoItem)
                    // A missing authentication flag throws and ends up in the catch below
                    val mayRequireTvssProtection =
                        videoItem.requiresMVPDAuthentication!! && videoItem.id != null
                    // Returns true only for a non-Akamai livestream that does not both require
                    // MVPD authentication and have an id; null or non-live items fall through to
                    // false.
                    if (!isAkamaiStream && !mayRequireTvssProtection) {
                        return true
                    }
                }
            } catch (e: Exception){
                // Common execution, we can catch any Exception to avoid possible crashes
                e.printStackTrace()
                return false
            }

            return false
        }

        @Suppress("INACCESSIBLE_TYPE")
        fun isAkamaiLivestream(videoItem: LiveStreamItem?): Boolean {
            // Both checks are case-sensitive; a null item or source makes the first check false,
            // so the result is false.
            return videoItem?.streamSource?.contains("akamai") == true &&
                    videoItem?.streamSource?.contains("hmac") != true
        }

        fun updateVideoDimensions(mActivity: Activity){
            val displayMetrics = DisplayMetrics()
            val windowManager = mActivity.windowManager
            // Reads the full display size in pixels, replacing any width and height set earlier.
            windowManager.defaultDisplay.getMetrics(displayMetrics)
            videoWidthDim = displayMetrics.widthPixels.toDouble()
            videoHeightDim = displayMetrics.heightPixels.toDouble()
        }

        fun sanitizeVideoId(mPlaybackItem: PlaybackItem?): String {
            if (mPlaybackItem is EditorialVideoItem) {
                // replace removes every BS_ occurrence and writes the result back onto the item,
                // so a second call has nothing left to strip.
                mPlaybackItem.mcpID = mPlaybackItem.mcpID?.replace("BS_", "")
                // Returns the stripped id, or "" when it was null.
                return mPlaybackItem.mcpID ?: ""
            }

            return ""
        }
    }
}
