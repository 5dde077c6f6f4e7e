/*
 * Holds the event name strings that the player code uses, grouped by the receiver named in each
 * comment block. Every entry is a plain String val on the companion, read as EventsConstants.NAME
 * without an instance. Most values are snake_case with a video_, player_ or button_ prefix, while
 * the native and close events use camelCase, so any matching must use the exact text.
 */
package com.selrano.unvideoplayer.utils

internal class EventsConstants {
    companion object {
        // MCP Events
        val COMPLETED = "video_complete"
        val CHANGE_CAPTIONS = "captions_changed"
        val PAUSE = "video_pause"
        val AdCLICK = "video_ad_clicked"
        val AdCOMPLETED = "video_ad_complete"
        val START = "video_start"
        val AdPAUSE = "video_ad_paused"
        val AdSTART = "video_ad_start"
        val AdEND = "video_ad_end"
        val AdRESUMED = "video_ad_resumed"
        val LOADED = "video_ready"
        val AdError = "video_ad_error"
        val ERROR = "video_error"

        /**
         * RESUMEAD and RESUME carry different text, so a resume after an ad is reported apart from
         * an ordinary resume.
         */
        val HEARTBEAT = "video_heartbeat"
        val RESUME = "video_resume"
        val STOP = "video_stop"
        val AdStop = "video_ad_stop"
        val RESUMEAD = "video_resume_after_ad"

        /**
         * Progress milestones; PERCENT100 differs in text from COMPLETED, so a listener keyed on
         * one does not see the other.
         */
        val PERCENT25 = "video_25_percent"
        val PERCENT50 = "video_50_percent"
        val PERCENT75 = "video_75_percent"
        val PERCENT95 = "video_95_percent"
        val PERCENT100 = "video_100_percent"

        val PLAYHEAD = "video_playhead_position"

        // Authentication event
        val MVPD_AUTH = "mvpd_authentication"

        // Conviva Event
        val CONVIVA_SESSION = "create_conviva_session"
        val RELEASE_CONVIVA = "release_conviva_session"

        // Facebook/UNUI Events
        val ON_FULLSCREEN = "video_click_fullscreen"
        val EXIT_FULLSCREEN = "video_click_exit_fullscreen"
        /**
         * These name button states and differ from ON_FULLSCREEN and EXIT_FULLSCREEN above, whose
         * text starts with video_click.
         */
        val CLICK_FULLSCREEN = "button_fullscreen_on"
        val CLICK_EXIT_FULLSCREEN = "button_fullscreen_off"
        val VIDEO_BUFFER = "video_buffer"
        val VIDEO_IDLE = "video_idle"
        val VIDEO_SEEKED_START = "video_seek_start"
        val VIDEO_SEEKED_END = "video_seek_end"
        val QUALITYCHANGE = "video_quality_change"
        val AD_REQUESTED = "video_ad_requested"
        val AD_IMPRESION = "video_ad_impression"
        val ON_VIDEO_LINK_SHARE = "video_link_share"
        val VIDEO_MUTE = "video_mute"
        val VIDEO_UNMUTE = "video_unmute"
        val PLAYER_DATA_LOADED = "player_data_loaded"
        val PLAYER_CLICK = "player_click"
        val PLAYER_PAUSE = "player_pause"
        val PLAYER_RESUME = "player_resume"
        val PLAYER_STOP = "player_stop"

        // Player initialization event for MCP
        val PLAYER_INIT = "video_player_initialize"

        // Native Events
        val ON_LANGUAGE_TOGGLE = "onLanguageToggle"

        // TVSS MOBILE APP Events
        val SHOW_MVPD_MODAL = "show_mvpd_modal"
        val FIVE_MINUTES_TIME_OVER = "five_minutes_time_over"
        val VIDEO_PLAYER_CLOSE = "onVideoPlayerClose"

        // DAI event
        val DAI_VOD_REQUEST_FAIL = "dai_vod_request_fail"
    }
}
