// Stand-in for ExoPlayer (a renderer): nothing is decoded. prepare() fetches the media item's HLS
// playlist, whose #EXTINF total is the duration (without #EXT-X-ENDLIST it is live and has none);
// while playing, the clock moves the position, and reaching the duration ends playback. Listeners
// are called on the main thread.
package com.google.android.exoplayer2;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SimpleExoPlayer {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<Player.Listener> listeners = new CopyOnWriteArrayList<>();
    private final Runnable end = this::ended;
    private MediaItem mediaItem;
    private int state = Player.STATE_IDLE;
    private boolean playWhenReady;
    private long duration = C.TIME_UNSET;
    private long position;
    private long playingSince = -1;
    private float volume = 1f;

    public static final class Builder {
        public Builder(Context context) {
        }

        public SimpleExoPlayer build() {
            return new SimpleExoPlayer();
        }
    }

    public void addListener(Player.Listener listener) {
        listeners.add(listener);
    }

    public void setMediaItem(MediaItem item) {
        setPlaying(false);
        mediaItem = item;
        position = 0;
        duration = C.TIME_UNSET;
        // The state returns to IDLE without telling listeners, and prepare() must be called again
        // for the new item, unlike ExoPlayer, which keeps a prepared player prepared and reports
        // BUFFERING.
        state = Player.STATE_IDLE;
    }

    public void prepare() {
        MediaItem item = mediaItem;
        setState(Player.STATE_BUFFERING);
        new Thread(() -> {
            try {
                long loaded = durationOf(item.uri);
                handler.post(() -> {
                    if (item != mediaItem) return;
                    duration = loaded;
                    setState(Player.STATE_READY);
                    setPlaying(playWhenReady);
                });
            } catch (IOException e) {
                handler.post(() -> {
                    if (item != mediaItem) return;
                    state = Player.STATE_IDLE;
                    for (Player.Listener listener : listeners) {
                        listener.onPlayerError(new PlaybackException("Unable to load " + item.uri, e));
                    }
                });
            }
        }).start();
    }

    private static long durationOf(String uri) throws IOException {
        String playlist;
        try (InputStream in = new URL(uri).openStream()) {
            playlist = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        // Anything other than an HLS playlist fails as a PlaybackException here, unlike ExoPlayer,
        // which also plays progressive files such as MP4.
        if (!playlist.startsWith("#EXTM3U")) throw new IOException("Not an HLS playlist: " + uri);
        if (!playlist.contains("#EXT-X-ENDLIST")) return C.TIME_UNSET;
        double seconds = 0;
        for (String line : playlist.split("\n")) {
            if (line.startsWith("#EXTINF:")) seconds += Double.parseDouble(line.substring(8).split(",")[0]);
        }
        return Math.round(seconds * 1000);
    }

    public void play() {
        playWhenReady = true;
        setPlaying(state == Player.STATE_READY);
    }

    public void pause() {
        playWhenReady = false;
        setPlaying(false);
    }

    public boolean isPlaying() {
        return playingSince >= 0;
    }

    public int getPlaybackState() {
        return state;
    }

    public long getCurrentPosition() {
        if (!isPlaying()) return position;
        long now = position + SystemClock.elapsedRealtime() - playingSince;
        return duration == C.TIME_UNSET ? now : Math.min(now, duration);
    }

    public long getDuration() {
        return duration;
    }

    public void seekTo(long positionMs) {
        boolean playing = isPlaying();
        setPlaying(false);
        position = duration == C.TIME_UNSET ? positionMs : Math.min(positionMs, duration);
        if (state == Player.STATE_ENDED && position < duration) setState(Player.STATE_READY);
        setPlaying(playing || (playWhenReady && state == Player.STATE_READY));
    }

    public void setVolume(float volume) {
        // The value is only stored, because no audio is played, unlike ExoPlayer, which applies it
        // to the audio output.
        this.volume = volume;
    }

    public float getVolume() {
        return volume;
    }

    public void release() {
        setPlaying(false);
        listeners.clear();
        mediaItem = null;
        state = Player.STATE_IDLE;
    }

    private void setState(int newState) {
        state = newState;
        for (Player.Listener listener : listeners) listener.onPlaybackStateChanged(newState);
    }

    private void setPlaying(boolean playing) {
        if (playing == isPlaying()) return;
        if (playing) {
            playingSince = SystemClock.elapsedRealtime();
            if (duration != C.TIME_UNSET) handler.postDelayed(end, duration - position);
        } else {
            position = getCurrentPosition();
            playingSince = -1;
            handler.removeCallbacks(end);
        }
        for (Player.Listener listener : listeners) listener.onIsPlayingChanged(playing);
    }

    private void ended() {
        position = duration;
        state = Player.STATE_ENDED;
        setPlaying(false);
        setState(Player.STATE_ENDED);
    }
}
