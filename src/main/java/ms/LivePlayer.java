package ms;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;

import com.cynorix.ms.R;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;

/**
 * Plays a live stream in the activity's video box: a player built with LiveBuffer, its state in
 * the box's Status, and the channel-down overlay on an error. One player a box.
 */
public class LivePlayer implements Player.Listener {
    private final FrameLayout box;
    private final Status status;
    private final ExoPlayer player;

    private LivePlayer(Activity activity, FrameLayout box) {
        this.box = box;
        status = box.findViewById(R.id.tv_status);
        player = new ExoPlayer.Builder(activity).setLoadControl(LiveBuffer.create()).build();
        player.addListener(this);
    }

    /** Replaces what the box plays with the URL; an empty URL only stops it and hides the box. */
    public static void play(Activity activity, String url) {
        FrameLayout box = activity.findViewById(R.id.app_video_box);
        release(activity);
        Overlay.clear(box);
        box.setVisibility(TextUtils.isEmpty(url) ? View.GONE : View.VISIBLE);
        if (TextUtils.isEmpty(url)) return;
        LivePlayer wiring = new LivePlayer(activity, box);
        box.setTag(R.id.video_view, wiring);
        wiring.player.setMediaItem(MediaItem.fromUri(url));
        wiring.player.setPlayWhenReady(true);
        wiring.player.prepare();
    }

    public static void release(Activity activity) {
        FrameLayout box = activity.findViewById(R.id.app_video_box);
        LivePlayer wiring = (LivePlayer) box.getTag(R.id.video_view);
        if (wiring == null) return;
        box.setTag(R.id.video_view, null);
        wiring.player.release();
    }

    @Override public void onPlaybackStateChanged(int state) {
        status.setText(state == Player.STATE_BUFFERING ? "Buffering" : "");
    }

    @Override public void onPlayerError(PlaybackException error) {
        Overlay.show(box);
    }
}
