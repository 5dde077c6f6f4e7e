/*
 * Wraps a SimpleExoPlayer and turns its callbacks into PlayEventListener calls, while keeping its
 * own VideoState. Playback-state changes move IDLE to READY on the first ready after a prepare,
 * and to COMPLETE on end. isPlaying changes set PLAYING or PAUSED and start or stop a main-looper
 * runnable that reports the playhead. Callers prepare a stream, then play, seek or pause it.
 * release stops the progress loop before it frees the player.
 */
package com.selrano.unvideoplayer.player;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.ui.PlayerView;

import java.util.HashMap;
import java.util.List;

/**
 * The player that content and ads play in: wraps ExoPlayer and tells its listener of each change,
 * and of the playhead every PROGRESS_INTERVAL_MS while playing. Used on the main thread.
 */
public class ExoPlayer implements Player.Listener {
    /**
     * State is tracked here, not read back from ExoPlayer, and READY is entered only from IDLE, so
     * onVideoReady fires once per prepare.
     */
    public enum VideoState {
        IDLE, READY, PLAYING, PAUSED, COMPLETE
    }

    public interface PlayEventListener {
        void onAdIsShowing();

        void onAdIsHiden();

        void checkAudio();

        void createAdLink(String link);

        boolean makeTheAdRequest();

        void onDAIStart(String adTitle, String adString, String adID, String adDuration);

        void onVideoReady();

        void onVideoStart();

        void onVideoBuffering();

        void onVideoPaused();

        void onVideoResumed();

        void onVideoCompleted();

        void onVideoError(String error);

        void onVideoReleased();

        void onVideoPlaying(long ms);

        void onVideoSeek();
    }

    /**
     * At 250 ms, the listener gets four playhead reports a second while playing.
     */
    private static final long PROGRESS_INTERVAL_MS = 250;
    private final SimpleExoPlayer player;
    private final PlayEventListener listener;
    /**
     * Bound to the main looper, so onVideoPlaying always runs on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private VideoState state = VideoState.IDLE;
    /**
     * Reschedules itself until it is removed; onIsPlayingChanged, onPlayerError and release remove
     * it.
     */
    private final Runnable progress = new Runnable() {
        @Override
        public void run() {
            listener.onVideoPlaying(player.getCurrentPosition());
            handler.postDelayed(this, PROGRESS_INTERVAL_MS);
        }
    };

    public ExoPlayer(Activity activity, PlayEventListener listener) {
        this.listener = listener;
        player = new SimpleExoPlayer.Builder(activity).build();
        player.addListener(this);
    }

    public VideoState getState() {
        return state;
    }

    public void setView(PlayerView view) {
        view.setPlayer(player);
    }

    /**
     * Loads the stream without playing it; subtitles are not shown by this player.
     */
    public void prepare(String url, List<HashMap<String, String>> subtitles) {
        // Resetting to IDLE lets the next STATE_READY report onVideoReady again for the new
        // stream.
        state = VideoState.IDLE;
        player.setMediaItem(MediaItem.fromUri(url));
        player.prepare();
    }

    public void setVideoPath(String url) {
        prepare(url, null);
    }

    /**
     * Plays the loaded ad from its start.
     */
    public void startAd() {
        player.seekTo(0);
        player.play();
    }

    public void play() {
        player.play();
    }

    public void pause() {
        player.pause();
    }

    public void seekTo(long positionMs) {
        // onVideoSeek is called as soon as the seek is requested, before the player has buffered
        // at the new position.
        player.seekTo(positionMs);
        listener.onVideoSeek();
    }

    public void setVolume(float volume) {
        player.setVolume(volume);
        listener.checkAudio();
    }

    public float getVolume() {
        return player.getVolume();
    }

    public long getCurrentPosition() {
        return player.getCurrentPosition();
    }

    public long getDuration() {
        return player.getDuration();
    }

    public void release() {
        // Removing the callback first keeps the runnable from reading the position of a released
        // player.
        handler.removeCallbacks(progress);
        player.release();
        listener.onVideoReleased();
    }

    @Override
    public void onPlaybackStateChanged(int playbackState) {
        if (playbackState == Player.STATE_BUFFERING) {
            listener.onVideoBuffering();
        } else if (playbackState == Player.STATE_READY && state == VideoState.IDLE) {
            state = VideoState.READY;
            listener.onVideoReady();
        } else if (playbackState == Player.STATE_ENDED) {
            state = VideoState.COMPLETE;
            listener.onVideoCompleted();
        }
    }

    @Override
    public void onIsPlayingChanged(boolean isPlaying) {
        handler.removeCallbacks(progress);
        if (isPlaying) {
            // Example: PLAYING, then PAUSED, then playing again reports onVideoResumed; starting
            // from IDLE, READY or COMPLETE reports onVideoStart.
            boolean resumed = state == VideoState.PAUSED;
            state = VideoState.PLAYING;
            handler.post(progress);
            if (resumed) {
                listener.onVideoResumed();
            } else {
                listener.onVideoStart();
            }
        } else if (player.getPlaybackState() != Player.STATE_ENDED) {
            state = VideoState.PAUSED;
            listener.onVideoPaused();
        }
    }

    @Override
    public void onPlayerError(PlaybackException error) {
        // Stops the progress reports, but the state is left as it was.
        handler.removeCallbacks(progress);
        listener.onVideoError(error.getMessage());
    }
}
