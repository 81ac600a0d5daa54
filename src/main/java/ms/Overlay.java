/*
 * Covers a video FrameLayout with a full-size black layer holding a centred Status saying the
 * channel is down. The layer carries a fixed tag so clear can find it and remove it again. show
 * calls clear first, so repeated calls leave at most one overlay.
 */
package ms;

import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

public class Overlay {
    private static final String TAG="ms.channel.down";
    public static void clear(FrameLayout video){
        if(video==null) return;
        View view=video.findViewWithTag(TAG);
        if(view!=null) video.removeView(view);
    }
    public static void show(FrameLayout video){
        // Removing any earlier overlay first keeps a single layer, whatever the number of calls.
        if(video==null) return; clear(video);
        Status status=new Status(video.getContext(),null);
        FrameLayout overlay=new FrameLayout(video.getContext());
        overlay.setTag(TAG); overlay.setBackgroundColor(Color.BLACK);
        status.setTextColor(Color.WHITE); status.setTextSize(15);
        status.setGravity(Gravity.CENTER);
        // Converts 6dp to pixels, rounding by adding .5 before truncation; e.g. density 2.0 gives
        // 12px between the logo and the text.
        status.setCompoundDrawablePadding((int)(6*video.getResources().getDisplayMetrics().density+.5f));
        // Status treats this text as an error, so it also shows the logo above it.
        status.setText("Channel is currently down.");
        overlay.addView(status,new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT,Gravity.CENTER));
        video.addView(overlay,new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT));
    }
}
