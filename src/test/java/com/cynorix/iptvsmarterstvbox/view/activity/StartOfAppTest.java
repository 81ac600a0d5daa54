/*
 * Robolectric tests of the app's start against a local panel server, which each test starts from
 * stubs/panel/data and stops afterwards. They cover sign-in with panel credentials and with a
 * playlist URL, failed sign-in messages, the dashboard's companion and live TV tiles, and the
 * return to the splash after a long pause. Stored results are checked with Fixtures.rows, and
 * asynchronous work is waited out with await and awaitGuide.
 */
package com.cynorix.iptvsmarterstvbox.view.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tv.mainstream.Fixtures.await;
import static tv.mainstream.Fixtures.awaitGuide;
import static tv.mainstream.Fixtures.rows;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.client.core.data.store.AccountStore;

import com.cynorix.ms.R;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import panel.PanelServer;

@RunWith(RobolectricTestRunner.class)
public class StartOfAppTest {
    HttpServer panel;
    String url;

    @Before
    public void startPanel() throws Exception {
        // Port 0 lets the system pick a free port; url is built from the port actually bound.
        panel = PanelServer.start(0, new File("stubs/panel/data"));
        url = "http://localhost:" + panel.getAddress().getPort();
    }

    @After
    public void stopPanel() {
        panel.stop(0);
    }

    /** Fills in the sign-in and waits for it to finish or to show its message. */
    LoginActivity signIn(String server, String username, String password) throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((TextView) login.findViewById(R.id.et_server_url)).setText(server);
        ((TextView) login.findViewById(R.id.et_username)).setText(username);
        ((TextView) login.findViewById(R.id.et_password)).setText(password);
        login.findViewById(R.id.bt_sign_in).performClick();
        // Success is detected by the login finishing and failure by a toast. An earlier toast also
        // satisfies the wait, which is why the failure test resets the toasts between attempts.
        await(() -> login.isFinishing() || ShadowToast.getLatestToast() != null);
        return login;
    }

    @Test
    public void panelSignInStoresChannelsAndOpensTheDashboardWithAGuide() throws Exception {
        // With no stored account, the splash sends the user to the login.
        assertEquals(LoginActivity.class.getName(), started(Robolectric.buildActivity(SplashActivity.class).setup().get()));
        LoginActivity login = signIn(url, "demo", "demo");
        assertEquals(DashboardActivity.class.getName(), started(login));
        assertTrue(login.isFinishing());
        assertEquals("panel", AccountStore.getSourceType(login));
        // The condition "1" selects every row, so the panel's four channels are all expected.
        assertEquals(4, rows(login, "iptv_live_streams", "1"));
        assertEquals(1, rows(login, "iptv_live_streams", "num='3' AND name='Mainstream Movies' AND categoryID="
                + "'Movies' AND epg_channel_id='movies.ms' AND url LIKE 'http%/live/demo/demo/3.ts'"));
        // Waits for the guide to load before checking the epg table.
        awaitGuide();
        assertTrue(rows(login, "epg", "channel_id='sport.ms'") > 0);
        // A second splash, now with a stored account, skips the login.
        assertEquals(DashboardActivity.class.getName(), started(Robolectric.buildActivity(SplashActivity.class).setup().get()));
    }

    String started(Activity activity) {
        // The shadow removes the intent it returns, so each call sees the next start; null means
        // nothing was started.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return intent == null ? null : intent.getComponent().getClassName();
    }

    @Test
    public void aPlaylistUrlIsAnM3uAccount() throws Exception {
        // A full get.php playlist URL with empty credentials is stored as an m3u account in the
        // separate m3u table.
        LoginActivity login = signIn(url + "/get.php?username=demo&password=demo&type=m3u_plus", "", "");
        assertEquals(DashboardActivity.class.getName(), started(login));
        assertEquals("m3u", AccountStore.getSourceType(login));
        assertEquals(4, rows(login, "iptv_live_streams_m3u", "1"));
        awaitGuide();
    }

    @Test
    public void wrongCredentialsAndAnEmptyUrlShowAMessage() throws Exception {
        LoginActivity login = signIn(url, "demo", "wrong");
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Could not sign in"));
        assertNull(started(login));
        // -1 means no user was stored.
        assertEquals(-1, AccountStore.getUserId(login));
        // Clears the first toast so the second sign-in's wait cannot return on it.
        ShadowToast.reset();
        login = signIn("", "demo", "demo");
        assertEquals("Enter the server or playlist URL.", ShadowToast.getTextOfLatestToast());
        assertNull(started(login));
    }

    @Test
    public void companionTilesOpenTheirAppOrShowHowToInstallIt() throws Exception {
        // Registers a fake companion app with a leanback launcher filter, so the dashboard treats
        // it as installed.
        ComponentName app = new ComponentName("com.mainstream.select", "com.mainstream.select.Main");
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        packages.addActivityIfNotPresent(app);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER);
        packages.addIntentFilterForActivity(app, launcher);
        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        LinearLayout select = dashboard.getWindow().getDecorView().findViewWithTag("Mainstream Select");
        // An installed app's tile shows a drawable other than the default tile image.
        assertNotSame(dashboard.getDrawable(R.drawable.tile_select).getConstantState(),
                ((ImageView) select.getChildAt(0)).getDrawable().getConstantState());
        select.performClick();
        assertEquals(app.getClassName(), started(dashboard));

        // A tile whose app is not registered opens a dialog instead.
        dashboard.getWindow().getDecorView().findViewWithTag("Random On Demand").performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Random On Demand Plus", shadowOf(dialog).getTitle().toString());
        assertTrue(shadowOf(dialog).getMessage().toString().contains("1337422"));

        dashboard.findViewById(R.id.ll_live_tv).performClick();
        assertEquals(EPGActivity.class.getName(), started(dashboard));
    }

    @Test
    public void anActivityResumedAfterAnHourRestartsAtTheSplash() {
        ActivityController<DashboardActivity> controller = Robolectric.buildActivity(DashboardActivity.class).setup();
        controller.pause();
        // idleFor moves the fake clock; resuming after 30 minutes starts nothing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(30));
        controller.resume();
        assertNull(started(controller.get()));
        controller.pause();
        // After 61 minutes the resume sends the app back to the splash, so the cut-off lies
        // between these two waits.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(61));
        controller.resume();
        assertEquals(SplashActivity.class.getName(), started(controller.get()));
    }
}
