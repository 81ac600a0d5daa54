// Stand-in for ExoPlayer's DefaultLoadControl (ExoPlayer is not served here): the buffer durations
// that a player waits for before it plays.
package com.google.android.exoplayer2;

import com.google.android.exoplayer2.upstream.DefaultAllocator;

public class DefaultLoadControl implements LoadControl {
    private final DefaultAllocator allocator;
    private final long bufferForPlaybackMs, bufferForPlaybackAfterRebufferMs;

    /**
     * The stub keeps only the two playback thresholds, while DefaultLoadControl also uses the min,
     * max and byte arguments.
     */
    public DefaultLoadControl(DefaultAllocator allocator, int minBufferMs, int maxBufferMs,
            int bufferForPlaybackMs, int bufferForPlaybackAfterRebufferMs, int targetBufferBytes,
            boolean prioritizeTimeOverSizeThresholds, int backBufferDurationMs,
            boolean retainBackBufferFromKeyframe) {
        this.allocator = allocator;
        this.bufferForPlaybackMs = bufferForPlaybackMs;
        this.bufferForPlaybackAfterRebufferMs = bufferForPlaybackAfterRebufferMs;
    }

    @Override
    public boolean shouldStartPlayback(long bufferedDurationMs, boolean rebuffering) {
        return bufferedDurationMs >= (rebuffering ? bufferForPlaybackAfterRebufferMs : bufferForPlaybackMs);
    }
}
