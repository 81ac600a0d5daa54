/*
 * Draws a scrollable TV guide grid and turns taps and D-pad keys into a programme selection that
 * can open a channel. All geometry goes through x() and time(), which map a time in milliseconds
 * to a pixel column and back using origin and pxPerMs; scrolling, hit-testing, reveal and drawing
 * all depend on that pair. The selection lives in selectedRow, selected and focusTime, which
 * selectProgram, move, reveal and onDraw share, and click reads selectedRow to choose the channel
 * to open. epgData must be set before getProgramAt or selectProgram is called, because neither
 * checks it for null. playChannel records the opened channel, which onDraw then marks in green.
 */
package com.cynorix.iptvsmarterstvbox.view.utility.epg;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Scroller;

import app.client.core.ui.epg.grid.ChannelList;
import app.client.core.ui.epg.grid.model.Channel;
import app.client.core.ui.epg.grid.model.Programme;
import app.client.core.util.convert.NumberUtils;
import app.epg.util.EpgUtil;

import com.cynorix.iptvsmarterstvbox.view.ijkplayer.activities.NSTIJKPlayerEPGActivity;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.util.HashMap;
import java.util.List;

import ms.LivePlayer;
import tv.mainstream.GuideScreen;

/**
 * The TV guide grid: a time bar, then a row a channel with its logo and name and its programmes
 * as boxes along the time axis. The selected programme and the opened channel are marked.
 */
public class EPG extends View {
    /**
     * 1,800,000 ms. It is the unit origin is rounded to and the spacing of the time bar labels.
     */
    private static final long HALF_HOUR = 30L * 60L * 1000L;
    /**
     * Read on every draw and key press; while it is null nothing but the background is drawn and
     * keys go to View.
     */
    public ChannelList epgData;
    public final Scroller scroller;
    /**
     * Pixel sizes set from the density in the constructor; row r starts at timeBarHeight + r *
     * rowHeight in content coordinates.
     */
    public int rowHeight, timeBarHeight;
    private final int channelWidth, logoSize, padding;
    /**
     * Five dp per minute, so at density 2 a minute is 10 px and an hour is 600 px.
     */
    private final float pxPerMs;
    /** The time at the left edge of the programme area when it is not scrolled. */
    private final long origin;
    /** The time that up and down look for in the next row. */
    private long focusTime = System.currentTimeMillis();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF box = new RectF();
    private final GestureDetector gestures;
    /** Picasso holds its targets weakly, so the grid keeps them. */
    private final HashMap<Channel, Logo> logos = new HashMap<>();
    /**
     * Can be null while selectedRow still names a row, when nothing airs at the focus time; onDraw
     * then highlights that row's channel cell instead.
     */
    private Programme selected;
    private int selectedRow;
    /**
     * -1 means none; opened() only matches an ID greater than zero.
     */
    private int openedStreamID = -1;
    /**
     * When non-empty, it decides which channel counts as opened and the stream ID is ignored.
     */
    private String openedVideoUrl;

    public EPG(Context context, AttributeSet attributes) {
        super(context, attributes);
        float density = getResources().getDisplayMetrics().density;
        rowHeight = Math.round(56 * density);
        timeBarHeight = Math.round(32 * density);
        channelWidth = Math.round(180 * density);
        logoSize = Math.round(40 * density);
        padding = Math.round(8 * density);
        pxPerMs = 5 * density / 60000f;
        // Floors the current time to a multiple of HALF_HOUR and steps back one, so at 10:47 the
        // grid starts at 10:00.
        origin = (System.currentTimeMillis() / HALF_HOUR - 1) * HALF_HOUR;
        paint.setTextSize(14 * density);
        scroller = new Scroller(context);
        setFocusable(true);
        setFocusableInTouchMode(true);
        gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override public boolean onDown(MotionEvent e) {
                // Stops any running fling; returning true lets the detector go on to see the rest
                // of the gesture.
                scroller.forceFinished(true);
                return true;
            }
            @Override public boolean onScroll(MotionEvent down, MotionEvent e, float dx, float dy) {
                // dx and dy are the distance moved since the last event, so adding them follows
                // the finger; scrollTo clamps the result.
                scrollTo(getScrollX() + (int) dx, getScrollY() + (int) dy);
                return true;
            }
            @Override public boolean onFling(MotionEvent down, MotionEvent e, float vx, float vy) {
                // The velocities are negated because content moves against the finger. The
                // scroller then runs through computeScroll, which the invalidate starts.
                scroller.fling(getScrollX(), getScrollY(), (int) -vx, (int) -vy, 0, maxScrollX(), 0, maxScrollY());
                postInvalidateOnAnimation();
                return true;
            }
            @Override public boolean onSingleTapUp(MotionEvent e) {
                // Adds the scroll to the tap y to get a content y, takes off the time bar and
                // divides by the row height to get the row.
                int row = (int) ((e.getY() + getScrollY() - timeBarHeight) / rowHeight);
                if (epgData == null || row < 0 || row >= epgData.size()) return false;
                selectedRow = row;
                // The tap's content x becomes a time; selected is null when no programme covers
                // it.
                selected = getProgramAt(row, time(e.getX() + getScrollX()));
                invalidate();
                // One tap both selects and opens the channel.
                click();
                return true;
            }
        });
    }

    public int getOpenedStreamID() { return openedStreamID; }
    public void setOpenedStreamID(int openedStreamID) { this.openedStreamID = openedStreamID; invalidate(); }
    public String getOpenedVideoUrl() { return openedVideoUrl; }
    public void setOpenedVideoUrl(String openedVideoUrl) { this.openedVideoUrl = openedVideoUrl; invalidate(); }

    /**
     * The result is a content y, so subtract getScrollY() to get a screen position.
     */
    public int getRowTop(int row) {
        return timeBarHeight + row * rowHeight;
    }

    private float x(long time) {
        // With the density at 2, the time origin + 1 h maps to 360 + 600 = 960 px.
        return channelWidth + (time - origin) * pxPerMs;
    }

    private long time(float x) {
        // The inverse of x(), truncated to whole milliseconds.
        return origin + (long) ((x - channelWidth) / pxPerMs);
    }

    private int maxScrollX() {
        // The grid spans 48 hours (96 half hours) from origin; scrolling stops when its end meets
        // the right edge, and never goes below 0.
        return Math.max(0, (int) x(origin + 48 * 2 * HALF_HOUR) - getWidth());
    }

    private int maxScrollY() {
        // Lets the last row's bottom reach the view's bottom; 0 when the rows fit or there is no
        // data.
        return epgData == null ? 0 : Math.max(0, getRowTop(epgData.size()) - getHeight());
    }

    @Override public void scrollTo(int x, int y) {
        // Every scroll, whether by drag, fling or reveal, passes through this clamp.
        super.scrollTo(Math.max(0, Math.min(x, maxScrollX())), Math.max(0, Math.min(y, maxScrollY())));
    }

    @Override public void computeScroll() {
        // The scroller reports false once the fling has finished, which stops the redraw loop.
        if (!scroller.computeScrollOffset()) return;
        scrollTo(scroller.getCurrX(), scroller.getCurrY());
        postInvalidateOnAnimation();
    }

    /** The row's programme that is on at the time, or null. */
    public Programme getProgramAt(int row, long time) {
        // A linear scan over the half-open interval start to end, so at a boundary time the
        // programme starting then wins over the one ending.
        for (Programme programme : epgData.getProgrammes(row)) {
            if (programme.getStart() <= time && time < programme.getEnd()) return programme;
        }
        return null;
    }

    /** Selects the programme in its row and, with reveal, scrolls it into view. */
    public void selectProgram(Programme programme, boolean reveal) {
        // Takes the first row whose list contains the programme; if no row contains it, nothing
        // changes.
        for (int row = 0; row < epgData.size(); row++) {
            if (!epgData.getProgrammes(row).contains(programme)) continue;
            selectedRow = row;
            selected = programme;
            // Uses the later of the start and the time at the visible left edge, so a programme
            // that began off-screen keeps the focus column in view.
            focusTime = Math.max(programme.getStart(), time(getScrollX() + channelWidth));
            if (reveal) reveal();
            invalidate();
            return;
        }
    }

    private void reveal() {
        int x = getScrollX(), y = getScrollY(), top = getRowTop(selectedRow);
        if (selected != null) {
            // left is the scroll value that puts the start just right of the channel column; right
            // is the end in content x.
            int left = (int) x(selected.getStart()) - channelWidth, right = (int) x(selected.getEnd());
            // Aligns the start when it is hidden or when the programme is wider than the programme
            // area; otherwise it scrolls just far enough to show the end.
            if (left < x || right - left > getWidth() - channelWidth) x = left;
            else if (right > x + getWidth()) x = right - getWidth();
        }
        // Keeps the row below the time bar, which is drawn pinned at the scroll top, or scrolls up
        // just enough to show its bottom.
        if (top - timeBarHeight < y) y = top - timeBarHeight;
        else if (top + rowHeight > y + getHeight()) y = top + rowHeight - getHeight();
        scrollTo(x, y);
    }

    /** Moves the selection by rows and, within a row, by programmes. */
    private void move(int rows, int step) {
        // Up and down (step 0) pick whatever airs at focusTime in the new row, which may be
        // nothing.
        int row = selectedRow + rows;
        if (row < 0 || row >= epgData.size()) return;
        List<Programme> programmes = epgData.getProgrammes(row);
        int index = programmes.indexOf(selected);
        Programme target = getProgramAt(row, focusTime);
        // Left and right move by index within the row and stop at either end; without a current
        // index, the programme at focusTime is used.
        if (step != 0 && index >= 0) {
            if (index + step < 0 || index + step >= programmes.size()) return;
            target = programmes.get(index + step);
        }
        selectedRow = row;
        selected = target;
        // Only a sideways move updates focusTime, so repeated up and down moves stay in the same
        // time column.
        if (target != null && step != 0) focusTime = Math.max(target.getStart(), time(getScrollX() + channelWidth));
        reveal();
        invalidate();
    }

    @Override public boolean onKeyDown(int keyCode, KeyEvent event) {
        // With no rows, keys go to View so focus can leave the grid.
        if (epgData == null || epgData.size() == 0) return super.onKeyDown(keyCode, event);
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_LEFT: move(0, -1); return true;
            case KeyEvent.KEYCODE_DPAD_RIGHT: move(0, 1); return true;
            case KeyEvent.KEYCODE_DPAD_UP: move(-1, 0); return true;
            case KeyEvent.KEYCODE_DPAD_DOWN: move(1, 0); return true;
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER: click(); return true;
            default: return super.onKeyDown(keyCode, event);
        }
    }

    @Override public boolean onTouchEvent(MotionEvent event) {
        // The detector handles the gesture first; View only sees events it does not consume.
        return gestures.onTouchEvent(event) || super.onTouchEvent(event);
    }

    /** Full screen in place when the selected channel is the previewing one, else the player. */
    private void click() {
        // selectedRow starts at 0, so with data present a press before any selection opens the
        // first channel.
        if (epgData == null || selectedRow >= epgData.size()) return;
        Channel c = epgData.get(selectedRow);
        // When GuideScreen.enter returns true, nothing else is done.
        if (GuideScreen.enter(this, NumberUtils.toInt(c.getStreamId()), c.getUrl())) return;
        // Otherwise it starts the player activity with the channel's fields, under request code 1;
        // the cast requires the view's context to be an Activity.
        Intent intent = new Intent(getContext(), NSTIJKPlayerEPGActivity.class)
                .putExtra("OPENED_STREAM_ID", NumberUtils.toInt(c.getStreamId()))
                .putExtra("VIDEO_NUM", NumberUtils.toInt(c.getNum()))
                .putExtra("VIDEO_TITLE", c.getTitle())
                .putExtra("EPG_CHANNEL_ID", c.getEpgChannelId())
                .putExtra("EPG_CHANNEL_LOGO", c.getLogo())
                .putExtra("OPENED_CAT_ID", c.getCategoryId())
                .putExtra("VIDEO_URL", c.getUrl());
        ((Activity) getContext()).startActivityForResult(intent, 1);
    }

    /** Marks the channel opened, remembers it for the next visit and plays it in the preview. */
    public void playChannel(Activity activity, String num, int streamID, String title,
            String categoryID, String epgChannelID, String logo, String streamType, String url,
            String extension) {
        // Both setters redraw, so the green mark moves at once.
        setOpenedStreamID(streamID);
        setOpenedVideoUrl(url);
        // Stores the stream ID and URL in the "openedVideo" preferences.
        activity.getSharedPreferences("openedVideo", Context.MODE_PRIVATE).edit()
                .putInt("openedVideoID", streamID)
                .putString("LOGIN_PREF_OPENED_VIDEO_URL_M3U", url).apply();
        // Replaces whatever the activity's preview box was playing.
        LivePlayer.play(activity, url);
    }

    private boolean opened(Channel c) {
        // A non-empty URL decides by URL equality; otherwise it needs a positive stream ID equal
        // to the channel's parsed ID.
        return openedVideoUrl != null && !openedVideoUrl.isEmpty() ? openedVideoUrl.equals(c.getUrl())
                : openedStreamID > 0 && openedStreamID == NumberUtils.toInt(c.getStreamId());
    }

    @Override protected void onDraw(Canvas canvas) {
        canvas.drawColor(0xFF101820);
        if (epgData == null) return;
        int sx = getScrollX(), sy = getScrollY(), width = getWidth();
        // Draws only rows near the viewport: with a scroll y of 300, a row height of 112 and a
        // height of 1080, that is rows 1 to 12, one extra above.
        int last = Math.min(epgData.size() - 1, (sy + getHeight()) / rowHeight);
        for (int row = Math.max(0, sy / rowHeight - 1); row <= last; row++) {
            int top = getRowTop(row);
            for (Programme programme : epgData.getProgrammes(row)) {
                // left is clamped to the visible edge of the programme area, so a programme that
                // began off-screen still shows its title there.
                float left = Math.max(x(programme.getStart()), sx + channelWidth), right = x(programme.getEnd());
                // Skips programmes that end before the visible area or start past the right edge.
                if (right <= left || left > sx + width) continue;
                // The 1 px inset leaves a gap between neighbouring boxes.
                box.set(left + 1, top + 1, right - 1, top + rowHeight - 1);
                cell(canvas, programme == selected ? 0xFF1E88E5 : 0xFF243447, programme.getTitle(), padding);
            }
            // The channel column is drawn after the programmes and at the scroll x, so it stays
            // fixed over them during sideways scrolling.
            Channel channel = epgData.get(row);
            box.set(sx, top + 1, sx + channelWidth - 1, top + rowHeight - 1);
            // Green for the opened channel wins; otherwise blue only for the selected row when no
            // programme is selected.
            int colour = opened(channel) ? 0xFF2E7D32 : row == selectedRow && selected == null ? 0xFF1E88E5 : 0xFF1B2838;
            cell(canvas, colour, channel.getTitle(), logoSize + 2 * padding);
            // Null until the image arrives; the row is then drawn without a logo.
            Bitmap logo = logo(channel);
            if (logo != null) {
                box.set(sx + padding, top + (rowHeight - logoSize) / 2f, sx + padding + logoSize, top + (rowHeight + logoSize) / 2f);
                canvas.drawBitmap(logo, null, box, paint);
            }
        }
        // The current-time line is drawn below the time bar, which is painted next and covers its
        // top.
        float now = x(System.currentTimeMillis());
        paint.setColor(0xFFFFCE48);
        canvas.drawRect(now - 1, sy + timeBarHeight, now + 1, sy + getHeight(), paint);
        // The time bar is painted last at the scroll y, so it stays on top during vertical
        // scrolling.
        box.set(sx, sy, sx + width, sy + timeBarHeight);
        cell(canvas, 0xFF0B1118, "", 0);
        // Starts at the half hour at or before the left edge time; labels left of the programme
        // area are skipped, and each box runs to the right edge until the next label paints over
        // it.
        for (long t = time(sx + channelWidth) / HALF_HOUR * HALF_HOUR; x(t) < sx + width; t += HALF_HOUR) {
            if (x(t) < sx + channelWidth) continue;
            box.set(x(t), sy, sx + width, sy + timeBarHeight);
            cell(canvas, 0xFF0B1118, EpgUtil.formatTime(getContext(), t), padding / 2);
        }
        box.set(sx, sy, sx + channelWidth, sy + timeBarHeight);
        // The corner cell over the channel column shows the date at the left edge time.
        cell(canvas, 0xFF0B1118, EpgUtil.formatShortDate(time(sx + channelWidth)), padding);
    }

    /** Fills the box and writes the text in it, clipped to the box, from the inset on. */
    private void cell(Canvas canvas, int colour, String text, int inset) {
        paint.setColor(colour);
        canvas.drawRect(box, paint);
        paint.setColor(0xFFFFFFFF);
        canvas.save();
        canvas.clipRect(box);
        // ascent is negative, so subtracting half of ascent plus descent centres the text
        // vertically on the box.
        canvas.drawText(text == null ? "" : text, box.left + inset,
                box.centerY() - (paint.ascent() + paint.descent()) / 2, paint);
        // The restore stops the clip from affecting later drawing.
        canvas.restore();
    }

    private Bitmap logo(Channel channel) {
        // Each channel gets one Logo and one load, kept for the view's lifetime; a failed load
        // leaves the bitmap null and is not retried.
        Logo target = logos.get(channel);
        if (target == null) {
            logos.put(channel, target = new Logo());
            EpgUtil.loadImage(getContext(), channel.getLogo(), logoSize, logoSize, target);
        }
        return target.bitmap;
    }

    private class Logo implements Target {
        Bitmap bitmap;

        @Override public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
            this.bitmap = bitmap;
            // Redraws so that the newly loaded logo appears.
            invalidate();
        }

        @Override public void onBitmapFailed(Drawable errorDrawable) {}

        @Override public void onPrepareLoad(Drawable placeHolderDrawable) {}
    }
}
