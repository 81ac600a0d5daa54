/*
 * Tests of the guide settings screen. Sources are added through its two text fields and add
 * button, a default is chosen by clicking a list row, and a status label under the list is read.
 * The label shows a refresh in progress, then its result, and then disappears. settle() waits
 * until the static Guide flags clear and then gives the label its delay.
 */
package tv.mainstream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tv.mainstream.Fixtures.account;
import static tv.mainstream.Fixtures.awaitGuide;
import static tv.mainstream.Fixtures.rows;

import android.content.Context;
import android.os.Looper;
import android.widget.TextView;

import app.database.EpgDatabaseHandler;
import app.database.EpgSource;

import com.cynorix.iptvsmarterstvbox.view.activity.EPGSettingsActivity;
import com.cynorix.ms.R;

import java.io.File;
import java.time.Duration;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GuideSourcesTest {
    @Rule public TemporaryFolder dir = new TemporaryFolder();
    final Context context = RuntimeEnvironment.getApplication();

    /**
     * An empty URL is turned away with a toast and adds nothing, as the second test checks.
     */
    void add(EPGSettingsActivity settings, String name, String url) {
        ((TextView) settings.findViewById(R.id.et_source_name)).setText(name);
        ((TextView) settings.findViewById(R.id.et_source_url)).setText(url);
        settings.findViewById(R.id.bt_add_source).performClick();
    }

    /**
     * The label is found by tag on the list's parent view; null means it is not shown.
     */
    static String label(EPGSettingsActivity settings) {
        TextView label = ((android.view.View) settings.rv_epg_sources.getParent())
                .findViewWithTag("mainstream.refresh.status");
        return label == null ? null : label.getText().toString();
    }

    /** Waits for the refresh, then lets the label show its result. */
    static void settle() throws InterruptedException {
        awaitGuide();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    }

    @Test
    public void anM3uAccountAddsAndChoosesASourceAndItsGuideIsStored() throws Exception {
        account(context, "m3u", null);
        EPGSettingsActivity settings = Robolectric.buildActivity(EPGSettingsActivity.class).setup().get();
        // This file is never written, yet the source is still listed (count 2), so adding does not
        // fetch the URL.
        add(settings, "Broken", new File(dir.getRoot(), "none.xml").toURI().toString());
        add(settings, "Guide", Fixtures.guide(dir.getRoot()));
        assertEquals(2, settings.rv_epg_sources.getCount());
        // Row 1 is "Guide", the second source added. Clicking it makes it the default and starts a
        // refresh, and the label reads as refreshing before anything is awaited.
        settings.rv_epg_sources.performItemClick(null, 1, 1);
        assertEquals("Refreshing TV Guide…", label(settings));
        settle();
        assertEquals("TV Guide updated.", label(settings));
        List<EpgSource> sources = new EpgDatabaseHandler(context).getAllEpgSources();
        assertFalse(sources.get(0).isDefault());
        assertTrue(sources.get(1).isDefault());
        assertTrue(settings.rv_epg_sources.getItemAtPosition(1).toString().endsWith("Default · guide stored"));
        // An m3u account's programmes go to epg_m3u: 16 shows × 2 channels = 32.
        assertEquals(32, rows(context, "epg_m3u", "1"));
        // Four seconds after the result, the label is removed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals(null, label(settings));
    }

    @Test
    public void anEmptyUrlAFailingSourceAndAReturnDuringARefreshAreShown() throws Exception {
        // The account's only source points at a file that does not exist, so a refresh of it
        // fails.
        account(context, "m3u", new File(dir.getRoot(), "none.xml").toURI().toString());
        EPGSettingsActivity settings = Robolectric.buildActivity(EPGSettingsActivity.class).setup().get();
        add(settings, "Nameless", "");
        assertEquals("Enter the guide's URL.", ShadowToast.getTextOfLatestToast());
        // The count stays at 1, the account's own source, because the empty URL was not added.
        assertEquals(1, settings.rv_epg_sources.getCount());
        settings.findViewById(R.id.bt_refresh).performClick();
        settle();
        assertEquals("TV Guide could not refresh. Please try again.", label(settings));

        // Guide.importing is static and shared, and a screen opened while it is set starts with
        // the refreshing label. It is cleared in finally because awaitGuide in later tests would
        // otherwise wait its full ten seconds.
        Guide.importing = true;
        try {
            settings = Robolectric.buildActivity(EPGSettingsActivity.class).setup().get();
            assertEquals("Refreshing TV Guide…", label(settings));
        } finally {
            Guide.importing = false;
        }
    }
}
