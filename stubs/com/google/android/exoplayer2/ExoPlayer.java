// Stand-in for ExoPlayer (ExoPlayer is not served here, and a renderer is not rebuilt): prepare()
// opens the media URL on a background thread and reports, on the main thread, an error to the
// listeners or the ready state. It renders nothing.
package com.google.android.exoplayer2;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.concurrent.CopyOnWriteArrayList;

public class ExoPlayer implements Player {
    private final Handler main = new Handler(Looper.getMainLooper());
    private final CopyOnWriteArrayList<Listener> listeners = new CopyOnWriteArrayList<>();
    private final LoadControl loadControl;
    private MediaItem item;
    private boolean playWhenReady, released;

    ExoPlayer(LoadControl loadControl) {
        this.loadControl = loadControl;
    }

    public static class Builder {
        private LoadControl loadControl;

        public Builder(Context context) {}

        public Builder setLoadControl(LoadControl loadControl) {
            this.loadControl = loadControl;
            return this;
        }

        public ExoPlayer build() {
            return new ExoPlayer(loadControl);
        }
    }

    public void addListener(Listener listener) { listeners.add(listener); }
    public void setMediaItem(MediaItem item) { this.item = item; }
    /**
     * Stored but never read here, whereas in ExoPlayer it decides whether playback starts once
     * ready.
     */
    public void setPlayWhenReady(boolean playWhenReady) { this.playWhenReady = playWhenReady; }

    /**
     * Unlike ExoPlayer, which loads and renders media, this only reads one byte from the URL on a
     * new thread and then reports ready or an error.
     */
    public void prepare() {
        final MediaItem media = item;
        setState(STATE_BUFFERING);
        new Thread(new Runnable() { public void run() {
            PlaybackException error = null;
            try {
                URLConnection connection = new URL(media.uri).openConnection();
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(15000);
                try (InputStream in = connection.getInputStream()) {
                    in.read();
                }
            } catch (Exception e) {
                error = new PlaybackException("Source error: " + e, e);
            }
            final PlaybackException failure = error;
            main.post(new Runnable() { public void run() {
                if (released || item != media) return;
                if (failure == null) { setState(STATE_READY); return; }
                setState(STATE_IDLE);
                for (Listener listener : listeners) listener.onPlayerError(failure);
            }});
        }}, "ExoPlayer stand-in").start();
    }

    private void setState(int state) {
        for (Listener listener : listeners) listener.onPlaybackStateChanged(state);
    }

    public void release() {
        released = true;
        listeners.clear();
    }
}
