/*
 * Plays the channel that its intent's extras name. tune reads the title, logo, URL and EPG channel
 * id from the current intent and finds the current and next programmes in the guide loaded in
 * onCreate. It then starts LivePlayer. Next, previous and list picks go through GuideRemote.step,
 * and guideTune swaps in a new intent and tunes again in place. The intent also serves as the
 * activity result, so the caller gets the channel tuned last.
 */
package com.cynorix.iptvsmarterstvbox.view.ijkplayer.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import app.client.core.ui.epg.grid.ChannelList;
import app.client.core.ui.epg.grid.model.Programme;
import app.database.EpgDatabaseHandler;
import app.epg.util.EpgUtil;

import com.cynorix.iptvsmarterstvbox.view.adapter.OptionExternalPlayerAdapter;
import com.cynorix.iptvsmarterstvbox.view.adapter.PlaylistAdapter;
import com.cynorix.ms.R;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import ms.ChannelKeys;
import ms.LivePlayer;
import tv.mainstream.GuideRemote;
import tv.mainstream.LiveBanner;
import tv.mainstream.LoginDisplay;

/**
 * The full-screen player opened from the guide. Its intent names the channel; the banner mirrors
 * the stock controller, and the channel list and the external players open in side boxes.
 */
public class NSTIJKPlayerEPGActivity extends Activity {
    /**
     * Loaded once with the same getGuide query as the guide screen, so its indexes follow the
     * guide's row order and stay fixed while tuning.
     */
    private ChannelList channels;
    /**
     * At most one of the two boxes is shown at a time, and dispatchKeyEvent treats the shown one
     * as open.
     */
    private ListView episodes, players;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_player);
        EpgDatabaseHandler db = new EpgDatabaseHandler(this);
        channels = db.getGuide();
        db.close();
        findViewById(R.id.ll_next_channel).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) { GuideRemote.step(NSTIJKPlayerEPGActivity.this, getIntent(), 1); }
        });
        findViewById(R.id.ll_previous_channel).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) { GuideRemote.step(NSTIJKPlayerEPGActivity.this, getIntent(), -1); }
        });
        ArrayList<String> names = new ArrayList<>();
        for (int i = 0; i < channels.size(); i++) names.add(channels.get(i).getTitle());
        episodes = findViewById(R.id.rl_episodes_box_player);
        episodes.setAdapter(new PlaylistAdapter(this, names));
        episodes.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override public void onItemClick(AdapterView<?> list, View row, int position, long id) {
                episodes.setVisibility(View.GONE);
                // List positions follow the guide order, so position minus playing is the step
                // count: playing row 3 and tapping row 7 steps by 4. Nothing happens when the URL
                // is not in the guide or the same row is tapped.
                int playing = playing();
                if (playing >= 0 && position != playing) {
                    GuideRemote.step(NSTIJKPlayerEPGActivity.this, getIntent(), position - playing);
                }
            }
        });
        players = findViewById(R.id.rl_settings_box);
        players.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override public void onItemClick(AdapterView<?> list, View row, int position, long id) {
                ResolveInfo app = (ResolveInfo) list.getItemAtPosition(position);
                players.setVisibility(View.GONE);
                startActivity(view().setClassName(app.activityInfo.packageName, app.activityInfo.name));
            }
        });
        // Set before any channel change, so pressing back at once still returns the opening
        // intent.
        setResult(RESULT_OK, getIntent());
        tune();
        LiveBanner.install(this);
    }

    /** Fills the controller from the intent and plays its channel. */
    private void tune() {
        Intent intent = getIntent();
        ((TextView) findViewById(R.id.tv_episode_name)).setText(intent.getStringExtra("VIDEO_TITLE"));
        ImageView logo = findViewById(R.id.iv_channel_logo);
        // Cleared first, so a channel without a logo does not keep the previous channel's image.
        logo.setImageDrawable(null);
        String logoUrl = intent.getStringExtra("EPG_CHANNEL_LOGO");
        if (!TextUtils.isEmpty(logoUrl)) Picasso.with(this).load(logoUrl).into(logo);
        Programme now = null, next = null;
        long time = System.currentTimeMillis();
        String epgChannelId = intent.getStringExtra("EPG_CHANNEL_ID");
        for (int i = 0; i < channels.size(); i++) {
            // Only the first row with a matching, non-empty EPG id is searched; with no id, both
            // listings stay blank.
            if (TextUtils.isEmpty(epgChannelId) || !epgChannelId.equals(channels.get(i).getEpgChannelId())) continue;
            for (Programme programme : channels.getProgrammes(i)) {
                // A programme is on now when start <= time < end, so one ending exactly now does
                // not count. Among later ones, the earliest start becomes next: at 20:30, 21:00
                // beats 22:00.
                if (programme.getStart() <= time && time < programme.getEnd()) now = programme;
                else if (programme.getStart() > time && (next == null || programme.getStart() < next.getStart())) next = programme;
            }
            break;
        }
        listing(R.id.tv_current_program, R.id.tv_current_time, now);
        listing(R.id.tv_next_program, R.id.tv_next_program_time, next);
        LivePlayer.play(this, intent.getStringExtra("VIDEO_URL"));
    }

    private void listing(int titleId, int timeId, Programme programme) {
        ((TextView) findViewById(titleId)).setText(programme == null ? "" : programme.getTitle());
        ((TextView) findViewById(timeId)).setText(programme == null ? "" : EpgUtil.formatTime(this,
                programme.getStart()) + " - " + EpgUtil.formatTime(this, programme.getEnd()));
    }

    /** The playing channel's position in the guide's order, or -1. */
    private int playing() {
        String url = getIntent().getStringExtra("VIDEO_URL");
        // TextUtils.equals accepts null on either side; the first row with an equal URL wins.
        for (int i = 0; i < channels.size(); i++) if (TextUtils.equals(url, channels.get(i).getUrl())) return i;
        return -1;
    }

    private Intent view() {
        return new Intent(Intent.ACTION_VIEW).setDataAndType(
                Uri.parse(getIntent().getStringExtra("VIDEO_URL")), "video/*");
    }

    /** Tunes in place to the intent's channel; false when this player is closing. */
    public boolean guideTune(Intent intent, int direction) {
        if (isFinishing()) return false;
        setIntent(intent);
        // Keeps the result in step with the intent, so the caller gets the channel tuned last, not
        // the one first opened.
        setResult(RESULT_OK, intent);
        tune();
        return true;
    }

    private void open(ListView box) {
        box.setVisibility(View.VISIBLE);
        box.requestFocus();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // ChannelKeys sees every key first; only keys it leaves unhandled reach the box handling
        // below.
        if (ChannelKeys.handle(this, event, LoginDisplay.television(this))) return true;
        int code = event.getKeyCode();
        ListView open = episodes.isShown() ? episodes : players.isShown() ? players : null;
        // Only the first press acts, so holding a key does not toggle a box over and over;
        // releases and repeats fall through to the default handling.
        if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
            if (code == KeyEvent.KEYCODE_BACK && open != null) {
                open.setVisibility(View.GONE);
                return true;
            }
            if (open == null && (code == KeyEvent.KEYCODE_DPAD_CENTER || code == KeyEvent.KEYCODE_ENTER)) {
                // Selects the playing row, or the top row when the current URL is not in the
                // guide.
                episodes.setSelection(Math.max(0, playing()));
                open(episodes);
                return true;
            }
            if (code == KeyEvent.KEYCODE_MENU) {
                List<ResolveInfo> apps = getPackageManager().queryIntentActivities(view(), 0);
                players.setAdapter(new OptionExternalPlayerAdapter(this, apps));
                episodes.setVisibility(View.GONE);
                open(players);
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    protected void onDestroy() {
        LivePlayer.release(this);
        super.onDestroy();
    }
}
