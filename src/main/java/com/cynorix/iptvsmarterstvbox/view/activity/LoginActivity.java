/*
 * Signs in on a background thread. importAccount downloads an M3U playlist: either the given URL,
 * or the panel's get.php export when a username is entered. playlist parses it. The channels
 * replace the account's earlier ones, and a panel account also gets its xmltv.php guide source.
 * Only after that is the account saved. Back on the UI thread, an error is toasted; on success
 * Guide is told a source is ready and the dashboard opens.
 */
package com.cynorix.iptvsmarterstvbox.view.activity;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import app.client.core.data.store.AccountStore;
import app.database.EpgDatabaseHandler;

import com.cynorix.ms.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import tv.mainstream.Guide;
import tv.mainstream.LoginDisplay;

/**
 * Sign-in: a panel account (URL, username and password) or an M3U playlist URL. The playlist's
 * channels are stored for the account before it is kept in loginPrefs.
 */
public class LoginActivity extends Activity {
    /**
     * Matches key="value" attributes in an #EXTINF line; tvg-id="x.y" gives group 1 tvg-id and
     * group 2 x.y. A value cannot contain a double quote.
     */
    private static final Pattern ATTRIBUTE = Pattern.compile("([\\w-]+)=\"([^\"]*)\"");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        LoginDisplay.apply(this);
    }

    private String field(int id) {
        return ((TextView) findViewById(id)).getText().toString().trim();
    }

    public void signIn(View button) {
        // All trailing slashes are stripped, so appending /get.php or /xmltv.php yields exactly
        // one slash.
        final String url = field(R.id.et_server_url).replaceAll("/+$", "");
        final String username = field(R.id.et_username), password = field(R.id.et_password);
        if (url.isEmpty()) {
            Toast.makeText(this, "Enter the server or playlist URL.", Toast.LENGTH_LONG).show();
            return;
        }
        // Stays disabled until the import finishes, so a second tap cannot start a parallel
        // import; the UI-thread runnable re-enables it on both outcomes.
        button.setEnabled(false);
        new Thread(new Runnable() { public void run() {
            final String error = importAccount(url, username, password);
            runOnUiThread(new Runnable() { public void run() {
                button.setEnabled(true);
                if (error != null) {
                    Toast.makeText(LoginActivity.this, error, Toast.LENGTH_LONG).show();
                    return;
                }
                Guide.sourceReady(LoginActivity.this);
                Guide.finishImport(LoginActivity.this,
                        new Intent(LoginActivity.this, DashboardActivity.class));
                finish();
            }});
        }}, "Channel import").start();
    }

    /** Downloads and stores the account's channels; the message to show when that fails. */
    String importAccount(String url, String username, String password) {
        // A non-empty username is what marks a panel account. With none, the URL is read as a
        // playlist and the channels go to the _m3u table.
        boolean panel = !username.isEmpty();
        String account = "";
        // UTF-8 is a charset every Java platform supports, so the catch only satisfies the checked
        // exception.
        try {
            account = "username=" + URLEncoder.encode(username, "UTF-8")
                    + "&password=" + URLEncoder.encode(password, "UTF-8");
        } catch (IOException ignored) {}
        ArrayList<ContentValues> channels;
        try {
            channels = playlist(panel ? url + "/get.php?" + account + "&type=m3u_plus&output=ts" : url);
        } catch (IOException e) {
            return "Could not sign in. Check the URL, username and password.";
        }
        // Refused before the database is opened, so a playlist with no entries leaves the stored
        // channels and the saved account as they were.
        if (channels.isEmpty()) return "No channels were found for this account.";
        EpgDatabaseHandler db = new EpgDatabaseHandler(this);
        try {
            // For a playlist account the username is empty, so the URL alone tells its users rows
            // apart.
            int user = db.userId(url, username);
            db.replaceChannels(panel ? "iptv_live_streams" : "iptv_live_streams_m3u", user, channels);
            if (panel) db.addEpgSource(user, "Panel", url + "/xmltv.php?" + account, "panel");
            // Saved last, because AccountStore picks the tables the handler reads; it switches to
            // the new user only once that user's channels are stored.
            AccountStore.save(this, user, panel ? "panel" : "m3u");
        } finally {
            db.close();
        }
        return null;
    }

    /** The playlist's #EXTINF entries, each with the URL on the line after it. */
    static ArrayList<ContentValues> playlist(String url) throws IOException {
        URLConnection connection = new URL(url).openConnection();
        connection.setConnectTimeout(30000);
        connection.setReadTimeout(30000);
        ArrayList<ContentValues> channels = new ArrayList<>();
        try (BufferedReader in = new BufferedReader(
                new InputStreamReader(connection.getInputStream(), "UTF-8"))) {
            // Holds the entry waiting for its URL line and is reset after use. A URL line with no
            // #EXTINF before it is skipped, and an #EXTINF followed by another #EXTINF is dropped.
            ContentValues channel = null;
            for (String line; (line = in.readLine()) != null; ) {
                line = line.trim();
                if (line.startsWith("#EXTINF:")) {
                    channel = new ContentValues();
                    Matcher attribute = ATTRIBUTE.matcher(line);
                    channel.put("epg_channel_id", "");
                    channel.put("stream_icon", "");
                    channel.put("categoryID", "");
                    // Marks where the last attribute ends, so the comma search skips commas inside
                    // quoted values; in #EXTINF:-1 group-title="A,B",News the name is News.
                    int end = 0;
                    while (attribute.find()) {
                        end = attribute.end();
                        String key = attribute.group(1);
                        String column = key.equals("tvg-id") ? "epg_channel_id" : key.equals("tvg-logo")
                                ? "stream_icon" : key.equals("group-title") ? "categoryID" : null;
                        if (column != null) channel.put(column, attribute.group(2));
                    }
                    int comma = line.indexOf(',', end);
                    channel.put("name", comma < 0 ? "" : line.substring(comma + 1).trim());
                } else if (channel != null && !line.isEmpty() && !line.startsWith("#")) {
                    channel.put("url", line);
                    // A 1-based position that counts only entries that got a URL.
                    channel.put("num", String.valueOf(channels.size() + 1));
                    channel.put("stream_type", "live");
                    channels.add(channel);
                    channel = null;
                }
            }
        }
        return channels;
    }
}
