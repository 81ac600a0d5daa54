/*
 * Turns the guide's inline video player into full-screen playback and overlays the inherited
 * channel banner. enter() checks that the playing stream belongs to a guide row. It then walks
 * from the player up to that row, hiding sibling views and stretching each level, and records an
 * undo step for every change. The screen object is stored as a tag on the activity's content view,
 * which is how key() and leave() find it. key() must receive the activity's key events; up and
 * down call tune(), which selects and plays the adjacent row and refreshes the banner through
 * show(), and leave() replays the undo steps in reverse.
 */
package tv.mainstream;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import app.client.core.ui.epg.grid.model.Channel;
import app.client.core.ui.epg.grid.model.Programme;

import com.squareup.picasso.Picasso;

import com.cynorix.iptvsmarterstvbox.view.utility.epg.EPG;
import com.cynorix.ms.R;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

/** Full-screen playback from the TV guide with a channel banner; up/down change the channel. */
public final class GuideScreen extends ChannelBanner {
    /**
     * Also used as the tag key on the content view that holds the active screen; a non-null tag
     * means full-screen mode is on.
     */
    static final int BOX = R.id.app_video_box;
    static final int HEADER = R.id.ll_cat_title;
    static final int ROW = R.id.ll_epg_view;

    final EPG grid;
    final FrameLayout content;
    /**
     * Restore actions for each visibility and layout change made by hide() and expand(), run
     * newest first by leave().
     */
    final ArrayList<Runnable> undo = new ArrayList<>();
    /**
     * Posted with a 4500 ms delay by show() to hide the banner again.
     */
    final Runnable dismiss = new Runnable() { @Override public void run() {
        info.setVisibility(View.GONE);
        channel.setVisibility(View.GONE);
    }};
    /**
     * Position of the shown channel in grid.epgData; tune() moves it and leave() scrolls the guide
     * back to it.
     */
    int index;

    GuideScreen(Activity activity, EPG grid, FrameLayout content, int index) {
        super(activity);
        this.grid = grid;
        this.content = content;
        this.index = index;
    }

    /**
     * Only hides views that are currently visible, so undo never reveals a view that was already
     * gone or invisible.
     */
    void hide(View view) {
        if (view == null || view.getVisibility() != View.VISIBLE) return;
        view.setVisibility(View.GONE);
        undo.add(new Runnable() { @Override public void run() { view.setVisibility(View.VISIBLE); } });
    }

    /**
     * Makes the view fill its parent with no margins by copying its params, keeping the old params
     * object for undo. Params of any other layout type are left unchanged and record no undo step.
     */
    void expand(View view) {
        final ViewGroup.LayoutParams old = view.getLayoutParams();
        final ViewGroup.MarginLayoutParams next;
        if (old instanceof LinearLayout.LayoutParams) {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams((LinearLayout.LayoutParams) old);
            // Weight 0 so the LinearLayout sizes the view from MATCH_PARENT instead of sharing
            // space by weight.
            params.weight = 0; next = params;
        } else if (old instanceof FrameLayout.LayoutParams) {
            next = new FrameLayout.LayoutParams((FrameLayout.LayoutParams) old);
        } else if (old instanceof RelativeLayout.LayoutParams) {
            next = new RelativeLayout.LayoutParams((RelativeLayout.LayoutParams) old);
        } else return;
        next.width = ViewGroup.LayoutParams.MATCH_PARENT;
        next.height = ViewGroup.LayoutParams.MATCH_PARENT;
        next.setMargins(0, 0, 0, 0);
        next.setMarginStart(0);
        next.setMarginEnd(0);
        view.setLayoutParams(next);
        undo.add(new Runnable() { @Override public void run() { view.setLayoutParams(old); } });
    }

    /**
     * A non-numeric stream id yields -1, which never equals the positive stream id that enter()
     * requires.
     */
    static int id(Channel station) {
        try { return Integer.parseInt(station.getStreamId()); } catch (NumberFormatException e) { return -1; }
    }

    /**
     * Returns true when full-screen mode is active after the call, including when it already was;
     * every false return happens before any view is changed.
     */
    public static boolean enter(EPG grid, int streamID, String url) {
        Context context = grid.getContext();
        // Unwraps ContextWrapper layers until an Activity is found, and stops if a wrapper returns
        // itself as its base.
        while (!(context instanceof Activity) && context instanceof ContextWrapper) {
            Context base = ((ContextWrapper) context).getBaseContext();
            if (base == context) break;
            context = base;
        }
        if (!(context instanceof Activity) || grid.epgData == null) return false;
        Activity activity = (Activity) context;
        View box = activity.findViewById(BOX), row = activity.findViewById(ROW);
        View player = activity.findViewById(R.id.video_view);
        if (box == null || row == null || player == null || !player.isShown()) return false;
        // If the video view is not inside the box, the climb below starts from the player itself.
        if (box.findViewById(R.id.video_view) != player) box = player;
        // A non-empty URL is matched against the opened URL; otherwise the stream id must be
        // positive and equal the opened one. Example: empty url, streamID 42, opened id 42 gives a
        // match.
        boolean match = !TextUtils.isEmpty(url)
            ? url.equals(grid.getOpenedVideoUrl())
            : streamID > 0 && streamID == grid.getOpenedStreamID();
        if (!match) return false;
        int rowIndex = 0;
        // Finds the guide row of the playing channel by the same URL-or-id rule; ending at size()
        // means the channel is not listed.
        for (; rowIndex < grid.epgData.size(); rowIndex++) {
            Channel station = grid.epgData.get(rowIndex);
            if (station != null && (!TextUtils.isEmpty(url) ? url.equals(station.getUrl()) : streamID == id(station))) break;
        }
        if (rowIndex == grid.epgData.size()) return false;
        View child = box;
        while (child != row && child.getParent() instanceof ViewGroup) child = (View) child.getParent();
        if (child != row) return false;
        FrameLayout content = activity.findViewById(android.R.id.content);
        // Already full screen: report success without stacking a second screen.
        if (content.getTag(BOX) != null) return true;
        GuideScreen screen = new GuideScreen(activity, grid, content, rowIndex);
        content.setTag(BOX, screen);
        screen.hide(activity.findViewById(HEADER));
        // From the player up to the guide row: hide every sibling and stretch each level.
        while (box != row) {
            ViewGroup parent = (ViewGroup) box.getParent();
            for (int i = 0; i < parent.getChildCount(); i++) if (parent.getChildAt(i) != box) screen.hide(parent.getChildAt(i));
            // For a player two levels below row this runs twice: the player fills its parent, then
            // that parent fills row.
            screen.expand(box);
            box = parent;
        }
        // Banner views go into the content view, from which leave() removes them.
        screen.attach(content); screen.show();
        return true;
    }

    /**
     * Builds one banner line with times in the device's 12/24-hour format, e.g. Now: News then
     * 7:00 PM – 8:00 PM on a second line; a null programme gives the label followed by No listing.
     */
    String program(String label, Programme program) {
        if (program == null) return label + "  •  No listing";
        DateFormat time = android.text.format.DateFormat.getTimeFormat(activity);
        return label + ": " + program.getTitle() + "\n"
            + time.format(new Date(program.getStart())) + " – "
            + time.format(new Date(program.getEnd()));
    }

    void show() {
        Channel selected = grid.epgData.get(index);
        long now = System.currentTimeMillis();
        Programme current = grid.getProgramAt(index, now);
        Programme next = null;
        // Picks the programme with the earliest start strictly after now; programmes that have
        // already started are skipped.
        for (Programme program : grid.epgData.getProgrammes(index)) {
            if (program.getStart() <= now) continue;
            if (next == null || program.getStart() < next.getStart()) next = program;
        }
        channel.setText(selected.getTitle() + " - " + selected.getCategoryId());
        channel.setVisibility(View.VISIBLE);
        this.current.setText(listing(program("Now", current)));
        this.next.setText(listing(program("Next", next)));
        logo.setImageDrawable(null);
        if (!TextUtils.isEmpty(selected.getLogo())) Picasso.with(activity).load(selected.getLogo()).into(logo);
        // Removing the pending dismiss first restarts the 4.5 s countdown on each show().
        info.removeCallbacks(dismiss);
        info.setVisibility(View.VISIBLE);
        info.postDelayed(dismiss, 4500);
    }

    /**
     * Moves by delta rows; a move past either end or onto a null row does nothing.
     */
    void tune(int delta) {
        int target = index + delta;
        if (target < 0 || target >= grid.epgData.size()) return;
        Channel station = grid.epgData.get(target);
        if (station == null) return;
        Programme program = grid.getProgramAt(target, System.currentTimeMillis());
        // With nothing airing now, falls back to the row's first programme so the guide selection
        // still follows the channel.
        if (program == null && !grid.epgData.getProgrammes(target).isEmpty()) program = grid.epgData.getProgrammes(target).get(0);
        if (program != null) grid.selectProgram(program, true);
        // Skips restarting playback when the target stream is already open, using the same
        // URL-or-id rule as enter().
        boolean playing = !TextUtils.isEmpty(station.getUrl())
            ? station.getUrl().equals(grid.getOpenedVideoUrl())
            : id(station) == grid.getOpenedStreamID();
        if (!playing) grid.playChannel(activity, "", id(station), station.getTitle(), station.getCategoryId(),
            "", station.getLogo(), "", station.getUrl(), "");
        // index changes only after playback starts, so show() reads the new row.
        index = target; show();
    }

    /**
     * Returns false when full-screen mode is not active.
     */
    public static boolean leave(Activity activity) {
        FrameLayout content = activity.findViewById(android.R.id.content);
        GuideScreen screen = (GuideScreen) content.getTag(BOX);
        if (screen == null) return false;
        // Clearing the tag first makes key() stop handling events for this screen.
        content.setTag(BOX, null);
        screen.info.removeCallbacks(screen.dismiss);
        content.removeView(screen.info);
        content.removeView(screen.channel);
        // Runs the undo steps newest first, so the outermost level is restored before the player's
        // own params.
        for (int index = screen.undo.size() - 1; index >= 0; index--) screen.undo.get(index).run();
        screen.grid.requestFocus();
        // Posted so row positions are read after the restored layout. Scrolls only when the row
        // top is above the view or within 40 px of its bottom, then centres it. Example: height
        // 1000, scrollY 0, top 2500 scrolls to 2000.
        screen.grid.post(new Runnable() { @Override public void run() {
            int top = screen.grid.getRowTop(screen.index), height = screen.grid.getHeight();
            if (height > 0 && (top < screen.grid.getScrollY() || top > screen.grid.getScrollY() + height - 40)) {
                screen.grid.scrollTo(screen.grid.getScrollX(), Math.max(0, top - (height / 2)));
            }
        }});
        return true;
    }

    /**
     * Returns true when the event is consumed.
     */
    public static boolean key(Activity activity, KeyEvent event) {
        GuideScreen screen = (GuideScreen) activity.findViewById(android.R.id.content).getTag(BOX);
        if (screen == null) return false;
        int code = event.getKeyCode();
        if (code == KeyEvent.KEYCODE_BACK) {
            // Back is consumed on both down and up but leaves only on an uncancelled up, so the
            // guide never sees half of the press.
            if (event.getAction() == KeyEvent.ACTION_UP && !event.isCanceled()) leave(activity);
            return true;
        }
        if (code != KeyEvent.KEYCODE_DPAD_UP && code != KeyEvent.KEYCODE_DPAD_DOWN
            && code != KeyEvent.KEYCODE_DPAD_CENTER && code != KeyEvent.KEYCODE_ENTER) return false;
        // Acts only on the first down event, so held keys and up events are consumed without
        // repeating; centre and Enter just show the banner again.
        if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
            if (code == KeyEvent.KEYCODE_DPAD_UP || code == KeyEvent.KEYCODE_DPAD_DOWN) {
                // Up moves to the next row (index + 1) and down to the previous one.
                screen.tune(code == KeyEvent.KEYCODE_DPAD_UP ? 1 : -1);
            } else screen.show();
        }
        return true;
    }
}
