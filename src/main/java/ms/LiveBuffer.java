/*
 * Builds an ExoPlayer load control that buffers up to 50 seconds and starts playback after 1
 * second, or after 5 seconds following a rebuffer.
 */
package ms;

import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.LoadControl;
import com.google.android.exoplayer2.upstream.DefaultAllocator;

public class LiveBuffer {
    public static LoadControl create(){
        DefaultAllocator allocator=new DefaultAllocator(true, 65536);
        return new DefaultLoadControl(allocator, 50000, 50000, 1000, 5000, -1, false, 0, false);
    }
}
