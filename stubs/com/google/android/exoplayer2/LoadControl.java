// Stand-in for ExoPlayer's LoadControl (ExoPlayer is not served here): how much a player buffers.
package com.google.android.exoplayer2;

public interface LoadControl {
    /** Whether playback may start with this much media buffered. */
    boolean shouldStartPlayback(long bufferedDurationMs, boolean rebuffering);
}
