// Stand-in for ExoPlayer's DefaultAllocator (ExoPlayer is not served here): hands out the byte
// buffers that loaded media is kept in.
package com.google.android.exoplayer2.upstream;

public class DefaultAllocator {
    private final boolean trimOnReset;
    private final int individualAllocationSize;

    public DefaultAllocator(boolean trimOnReset, int individualAllocationSize) {
        this.trimOnReset = trimOnReset;
        this.individualAllocationSize = individualAllocationSize;
    }
}
