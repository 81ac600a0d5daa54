/*
 * Robolectric tests that drive the guide screen after Fixtures has signed in, stored three
 * channels and imported a guide for the first two. They press keys or send touches, then check
 * three things: the player intents the grid starts, the preview that becomes a full-screen box in
 * place, and how often an empty guide asks for a refresh. guide() fills the streams field, so its
 * URLs can be compared by channel index.
 */
package tv.mainstream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tv.mainstream.Fixtures.account;
import static tv.mainstream.Fixtures.awaitGuide;
import static tv.mainstream.Fixtures.press;
import static tv.mainstream.Fixtures.rows;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import app.database.EpgDatabaseHandler;

import com.cynorix.iptvsmarterstvbox.view.activity.EPGActivity;
import com.cynorix.iptvsmarterstvbox.view.ijkplayer.activities.NSTIJKPlayerEPGActivity;
import com.cynorix.iptvsmarterstvbox.view.utility.epg.EPG;
import com.cynorix.ms.R;

import java.time.Duration;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GuideScreenTest {
    /**
     * Holds guide.xml and the stream files that Fixtures writes for each test.
     */
    @Rule public TemporaryFolder dir = new TemporaryFolder();
    final Context context = RuntimeEnvironment.getApplication();
    String[] streams;

    /**
     * The guide import is awaited before the activity is built, so the grid opens with rows and
     * programmes already stored.
     */
    EPGActivity guide() throws Exception {
        streams = Fixtures.signedInWithGuide(context, dir.getRoot());
        return Robolectric.buildActivity(EPGActivity.class).setup().get();
    }

    /**
     * Each call takes one started intent off the shadow's queue, so it must be called once per
     * press that opens the player.
     */
    static String playerUrl(Activity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(NSTIJKPlayerEPGActivity.class.getName(), intent.getComponent().getClassName());
        return intent.getStringExtra("VIDEO_URL");
    }

    @Test
    public void aChannelOpensInThePlayerThenPreviewsAndGoesFullScreenInPlace() throws Exception {
        EPGActivity activity = guide();
        EPG grid = activity.findViewById(R.id.epg);
        View preview = activity.findViewById(R.id.app_video_box), header = activity.findViewById(R.id.ll_cat_title);
        assertEquals(View.GONE, preview.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.appbar_toolbar).getVisibility());
        // With no preview open, centre on the first row starts the player activity instead of
        // previewing.
        press(activity, KeyEvent.KEYCODE_DPAD_CENTER);
        Intent player = shadowOf(activity).getNextStartedActivity();
        assertEquals("Channel 1", player.getStringExtra("VIDEO_TITLE"));
        // The test hands the player's own intent back as an OK result, and expects the grid to
        // record that URL and show the preview box.
        shadowOf(activity).receiveResult(player, Activity.RESULT_OK, player);
        assertEquals(streams[0], grid.getOpenedVideoUrl());
        assertEquals(View.VISIBLE, preview.getVisibility());

        // A second centre press while a preview is open starts no activity. Instead, a GuideScreen
        // is hung on the content view under GuideScreen.BOX, and the grid and header are hidden.
        press(activity, KeyEvent.KEYCODE_DPAD_CENTER);
        assertNull(shadowOf(activity).getNextStartedActivity());
        GuideScreen screen = (GuideScreen) activity.findViewById(android.R.id.content).getTag(GuideScreen.BOX);
        assertEquals("Channel 1 - Group", screen.channel.getText().toString());
        // Fixture titles are "Show <channel>.<index>", so only the channel part is fixed; the
        // index depends on the clock.
        assertTrue(screen.current.getText().toString().startsWith("Now: Show 1."));
        assertEquals(View.GONE, grid.getVisibility());
        assertEquals(View.GONE, header.getVisibility());
        // In full screen, up switches to the next channel (channel 1 to channel 2) and relabels
        // the box.
        press(activity, KeyEvent.KEYCODE_DPAD_UP);
        assertEquals(streams[1], grid.getOpenedVideoUrl());
        assertEquals("Channel 2 - Group", screen.channel.getText().toString());

        // Back only closes the full-screen box: the tag is cleared, the grid and header return,
        // and the activity keeps running.
        press(activity, KeyEvent.KEYCODE_BACK);
        assertNull(activity.findViewById(android.R.id.content).getTag(GuideScreen.BOX));
        assertEquals(View.VISIBLE, grid.getVisibility());
        assertEquals(View.VISIBLE, header.getVisibility());
        assertTrue(!activity.isFinishing());
    }

    @Test
    public void keysAndTouchesMoveBetweenRowsWithinTheGuide() throws Exception {
        EPGActivity activity = guide();
        EPG grid = activity.findViewById(R.id.epg);
        // Up on the top row keeps the first row, and right only moves along its programmes, so
        // centre still opens channel 1.
        press(activity, KeyEvent.KEYCODE_DPAD_UP);
        press(activity, KeyEvent.KEYCODE_DPAD_RIGHT);
        press(activity, KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals(streams[0], playerUrl(activity));
        // Three downs from row 0 go 0→1→2→2: the last row holds rather than wrapping, and enter
        // acts as centre.
        for (int i = 0; i < 3; i++) press(activity, KeyEvent.KEYCODE_DPAD_DOWN);
        press(activity, KeyEvent.KEYCODE_ENTER);
        assertEquals(streams[2], playerUrl(activity));

        // A tap in the middle of row 1 at x = 10, with down at 0 ms and up at 10 ms on the same
        // point, opens channel 2.
        float y = grid.getRowTop(1) + grid.rowHeight / 2f;
        grid.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, y, 0));
        grid.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 10, y, 0));
        assertEquals(streams[1], playerUrl(activity));
    }

    @Test
    public void anEmptyGuideAsksForARefreshAtMostEveryTwoMinutes() throws Exception {
        // The clock first moves three minutes on, so the first opening lies more than two minutes
        // after the clock's start.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(3));
        account(context, "panel", Fixtures.guide(dir.getRoot()));
        // One channel with a missing stream file is enough. The feed still has 16 programmes on
        // each of c1 and c2, giving the 32 rows counted below.
        Fixtures.channels(context, "file:/missing.ts");
        Robolectric.buildActivity(EPGActivity.class).setup();
        awaitGuide();
        assertEquals(32, rows(context, "epg", "1"));

        EpgDatabaseHandler db = new EpgDatabaseHandler(context);
        // Emptying the table and reopening within two minutes must not trigger a new import, so
        // the count stays 0.
        db.getWritableDatabase().delete("epg", null, null);
        Robolectric.buildActivity(EPGActivity.class).setup();
        awaitGuide();
        assertEquals(0, rows(context, "epg", "1"));
        // Once two more minutes pass, the next opening refreshes again and the 32 rows return.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        Robolectric.buildActivity(EPGActivity.class).setup();
        awaitGuide();
        assertEquals(32, rows(context, "epg", "1"));
        db.close();
    }
}
