/*
 * Lets the player move focus and switch channels using the guide grid it was opened from. remember
 * keeps the EPG view weakly. restore finds the channel named by a player intent in that grid,
 * records it as opened, selects its current programme and scrolls it into view. step picks the
 * neighbouring grid channel and hands a rewritten intent to the player, and both do nothing when
 * the grid is gone, has no data or lacks the channel.
 */
package tv.mainstream;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;

import app.client.core.ui.epg.grid.ChannelList;
import app.client.core.ui.epg.grid.model.Channel;
import app.client.core.ui.epg.grid.model.Programme;
import app.client.core.util.convert.NumberUtils;

import com.cynorix.iptvsmarterstvbox.view.ijkplayer.activities.NSTIJKPlayerEPGActivity;
import com.cynorix.iptvsmarterstvbox.view.utility.epg.EPG;

import java.lang.ref.WeakReference;
import java.util.List;

public final class GuideRemote {

    private static WeakReference<EPG> grid;

    public static void remember(EPG view) {
        grid = new WeakReference<EPG>(view);
    }

    private static EPG grid() {
        return grid == null ? null : grid.get();
    }

    /**
     * Matches by VIDEO_URL when it is non-empty, otherwise by a positive OPENED_STREAM_ID; a URL
     * with no match does not fall back to the stream ID. Null channels are skipped, and -1 means
     * not found.
     */
    private static int index(ChannelList channels, Intent data) {
        String url = data.getStringExtra("VIDEO_URL");
        int stream = data.getIntExtra("OPENED_STREAM_ID", -1);
        int size = channels.size();
        for (int i = 0; i < size; i++) {
            Channel c = channels.get(i);
            if (c == null) continue;
            if (!TextUtils.isEmpty(url) ? url.equals(c.getUrl())
                    : (stream > 0 && stream == NumberUtils.toInt(c.getStreamId())))
                return i;
        }
        return -1;
    }

    public static void restore(Activity a, Intent data) {
        EPG v = grid();
        if (v == null || v.epgData == null) return;
        ChannelList channels = v.epgData;
        int position = index(channels, data);
        if (position < 0) return;
        int stream = data.getIntExtra("OPENED_STREAM_ID", -1);
        String url = data.getStringExtra("VIDEO_URL");
        // mark the playing channel as the opened one in the grid
        v.setOpenedStreamID(stream);
        v.setOpenedVideoUrl(url);
        SharedPreferences.Editor e =
                a.getSharedPreferences("openedVideo",
                        android.content.Context.MODE_PRIVATE).edit();
        // A stream ID of 0 is stored as -1, the same as a missing one.
        e.putInt("openedVideoID", stream == 0 ? -1 : stream);
        e.putString("LOGIN_PREF_OPENED_VIDEO_URL_M3U", url);
        e.apply();
        // Falls back to the channel's first programme when none runs now; a channel with no
        // programmes is left unselected.
        Programme current = v.getProgramAt(position,
                System.currentTimeMillis());
        if (current == null) {
            List<Programme> all = channels.getProgrammes(position);
            if (all == null || all.isEmpty()) return;
            current = all.get(0);
        }
        if (current == null) return;
        v.selectProgram(current, true);
        if (v.scroller != null) v.scroller.abortAnimation();
        // scroll only when the row is above or below the visible area
        int y = v.getRowTop(position);
        int scrollY = v.getScrollY();
        int target = y - v.timeBarHeight;
        if (target < scrollY
                || (target = v.rowHeight + y - v.getHeight()) > scrollY) {
            v.scrollTo(v.getScrollX(), Math.max(target, 0));
        }
        v.requestFocus();
    }

    public static void step(Activity a, Intent current, int direction) {
        EPG v = grid();
        if (v == null || v.epgData == null) return;
        ChannelList channels = v.epgData;
        int position = index(channels, current);
        if (position < 0) return;
        // direction is added to the position, for example +1 for the next row; stepping past
        // either end does nothing.
        int target = position + direction;
        if (target < 0 || target >= channels.size()) return;
        Channel c = channels.get(target);
        if (c == null) return;
        // Copies the current intent, so extras not replaced below are kept.
        Intent intent = new Intent(current);
        // the next channel replaces the current one in the player intent
        intent.putExtra("OPENED_STREAM_ID", NumberUtils.toInt(c.getStreamId()));
        intent.putExtra("VIDEO_NUM", NumberUtils.toInt(c.getNum()));
        intent.putExtra("VIDEO_TITLE", c.getTitle());
        intent.putExtra("EPG_CHANNEL_ID", c.getEpgChannelId());
        intent.putExtra("EPG_CHANNEL_LOGO", c.getLogo());
        intent.putExtra("OPENED_CAT_ID", c.getCategoryId());
        intent.putExtra("VIDEO_URL", c.getUrl());
        // a must be an NSTIJKPlayerEPGActivity, or the cast throws. When guideTune returns false,
        // the activity is restarted with the new intent and no transition animation.
        if (!((NSTIJKPlayerEPGActivity) a).guideTune(intent, direction)) {
            a.startActivity(intent);
            a.finish();
            a.overridePendingTransition(0, 0);
        }
    }

}
