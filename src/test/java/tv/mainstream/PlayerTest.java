/*
 * Tests of the player screen, opened from the guide's first channel as a click there would open
 * it. They cover remote keys that change channel, the banner's channel and now-playing text, the
 * channel list box, the menu of external players, and the overlay for a dead stream. Stream files
 * hold one byte each, so the ExoPlayer stub reads them as ready, while a deleted file makes it
 * report an error. The last test checks LiveBanner.slot directly.
 */
package tv.mainstream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tv.mainstream.Fixtures.await;
import static tv.mainstream.Fixtures.press;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.cynorix.iptvsmarterstvbox.view.activity.EPGActivity;
import com.cynorix.iptvsmarterstvbox.view.ijkplayer.activities.NSTIJKPlayerEPGActivity;
import com.cynorix.ms.R;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    @Rule public TemporaryFolder dir = new TemporaryFolder();
    final Context context = RuntimeEnvironment.getApplication();
    String[] streams;
    EPGActivity guide;

    /** Opens the guide's first channel in the player, as a click in the guide does. */
    NSTIJKPlayerEPGActivity player() throws Exception {
        streams = Fixtures.signedInWithGuide(context, dir.getRoot());
        guide = Robolectric.buildActivity(EPGActivity.class).setup().get();
        press(guide, KeyEvent.KEYCODE_DPAD_CENTER);
        Intent intent = shadowOf(guide).getNextStartedActivity();
        // The player is built with the intent the guide started, so it gets the same URL and title
        // extras.
        return Robolectric.buildActivity(NSTIJKPlayerEPGActivity.class, intent).setup().get();
    }

    /**
     * The test expects each channel change to put the new URL into the player's current intent.
     */
    static String playing(NSTIJKPlayerEPGActivity player) {
        return player.getIntent().getStringExtra("VIDEO_URL");
    }

    @Test
    @Config(qualifiers = "television")
    public void onATvTheRemoteStepsThroughTheGuidesChannelsUnderTheBanner() throws Exception {
        NSTIJKPlayerEPGActivity player = player();
        assertFalse(player.findViewById(R.id.ll_player_footer).isShown());
        // These child indexes follow the banner's view order; reordering its children breaks the
        // lookups below.
        ViewGroup layer = (ViewGroup) ((ViewGroup) player.findViewById(R.id.ll_player_header_footer)).getChildAt(1);
        TextView channel = (TextView) layer.getChildAt(1);
        TextView now = (TextView) ((ViewGroup) layer.getChildAt(0)).getChildAt(1);
        // The banner's text is checked only after a pre-draw pass, so one is dispatched by hand.
        player.getWindow().getDecorView().getViewTreeObserver().dispatchOnPreDraw();
        assertEquals("Channel 1", channel.getText().toString());
        // The guide starts 60 minutes back with half-hour shows, so show 2 (from +0 to +30
        // minutes) covers now. Its times follow on a second line with an en dash.
        assertTrue(now.getText().toString().matches("Now: Show 1\\.2\\n\\d\\d:\\d\\d – \\d\\d:\\d\\d"));

        // A key held down with one repeat at 1050 ms, then released, steps just one channel:
        // channel 1 to channel 2.
        KeyEvent held = new KeyEvent(1000, 1000, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP, 0);
        assertTrue(player.dispatchKeyEvent(held));
        assertTrue(player.dispatchKeyEvent(KeyEvent.changeTimeRepeat(held, 1050, 1)));
        assertTrue(player.dispatchKeyEvent(KeyEvent.changeAction(held, KeyEvent.ACTION_UP)));
        assertEquals(streams[1], playing(player));
        // Two more ups from channel 2 end on channel 3: at the last channel, up holds rather than
        // wrapping.
        press(player, KeyEvent.KEYCODE_DPAD_UP);
        press(player, KeyEvent.KEYCODE_DPAD_UP);
        assertEquals(streams[2], playing(player));
        press(player, KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals(streams[1], playing(player));
        player.getWindow().getDecorView().getViewTreeObserver().dispatchOnPreDraw();
        assertEquals("Channel 2", channel.getText().toString());

        // Centre opens the channel list, so the next up moves in the list and leaves channel 2
        // playing. The result intent carries the URL now playing back to the guide.
        press(player, KeyEvent.KEYCODE_DPAD_CENTER);
        press(player, KeyEvent.KEYCODE_DPAD_UP);
        assertEquals(streams[1], playing(player));
        assertEquals(streams[1], shadowOf(player).getResultIntent().getStringExtra("VIDEO_URL"));
    }

    @Test
    public void theBoxesListTheChannelsAndTheExternalPlayers() throws Exception {
        ComponentName app = new ComponentName("org.video", "org.video.Play");
        // One activity is registered for VIEW of file video URLs, so the players menu lists
        // exactly that app.
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(app);
        IntentFilter video = new IntentFilter(Intent.ACTION_VIEW);
        video.addCategory(Intent.CATEGORY_DEFAULT);
        video.addDataType("video/*");
        video.addDataScheme("file");
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(app, video);
        NSTIJKPlayerEPGActivity player = player();
        press(player, KeyEvent.KEYCODE_DPAD_UP);
        assertEquals(streams[0], playing(player));

        // Centre opens the channel list. Choosing row 2 plays channel 3 and closes the list.
        press(player, KeyEvent.KEYCODE_DPAD_CENTER);
        ListView channels = player.findViewById(R.id.rl_episodes_box_player);
        assertTrue(channels.isShown());
        assertEquals("Channel 3", ((TextView) channels.getAdapter().getView(2, null, channels)).getText().toString());
        channels.performItemClick(null, 2, 2);
        assertEquals(streams[2], playing(player));
        assertFalse(channels.isShown());

        press(player, KeyEvent.KEYCODE_MENU);
        ListView players = player.findViewById(R.id.rl_settings_box);
        assertEquals(1, players.getCount());
        players.performItemClick(null, 0, 0);
        Intent opened = shadowOf(player).getNextStartedActivity();
        assertEquals(app, opened.getComponent());
        // The external player receives the stream now playing as its data.
        assertEquals(streams[2], opened.getDataString());

        // The first back only closes the open menu; only the second back finishes the player.
        press(player, KeyEvent.KEYCODE_MENU);
        press(player, KeyEvent.KEYCODE_BACK);
        assertFalse(players.isShown());
        assertFalse(player.isFinishing());
        press(player, KeyEvent.KEYCODE_BACK);
        assertTrue(player.isFinishing());
    }

    @Test
    public void aDeadStreamShowsTheOverlayUntilTheNextChannelPlays() throws Exception {
        NSTIJKPlayerEPGActivity player = player();
        FrameLayout video = player.findViewById(R.id.app_video_box);
        ListView channels = player.findViewById(R.id.rl_episodes_box_player);
        // Deleting channel 2's file makes the stub's read fail. That error is posted to the main
        // thread from another thread, so the test polls for the overlay.
        assertTrue(new File(dir.getRoot(), "stream1.ts").delete());
        channels.performItemClick(null, 1, 1);
        await(() -> video.findViewWithTag("ms.channel.down") != null);
        View overlay = video.findViewWithTag("ms.channel.down");
        assertEquals("Channel is currently down.",
                ((TextView) ((ViewGroup) overlay).getChildAt(0)).getText().toString());
        channels.performItemClick(null, 2, 2);
        // The overlay is gone right after the click, before the next stream reports anything.
        assertNull(video.findViewWithTag("ms.channel.down"));
    }

    @Test
    public void bannerSlotsDropARepeatedLabelAndNameAMissingListing() {
        // The repeated "NOW:" is dropped regardless of case and the text is trimmed, and "20:00 -
        // 21:00" becomes "20:00 – 21:00" on its own line. A title that is only its label becomes
        // "No listing", and the time is left out.
        assertEquals("Now: News\n20:00 – 21:00", LiveBanner.slot("Now", " NOW: News ", "20:00 - 21:00"));
        assertEquals("Next  •  No listing", LiveBanner.slot("Next", "Next:", "21:00 - 22:00"));
    }
}
