/*
 * Builds the guide screen once, in onCreate. It loads the signed-in user's channels with the
 * default source's programmes into the grid. It calls Guide.ensureEmpty when the default source
 * has no stored programmes. It then starts the preview on the last opened channel. Key events go
 * to GuideScreen first, and a result intent from a launched activity goes to GuideRemote before
 * the preview restarts.
 */
package com.cynorix.iptvsmarterstvbox.view.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;

import app.database.EpgDatabaseHandler;
import app.database.EpgSource;

import com.cynorix.iptvsmarterstvbox.view.utility.epg.EPG;
import com.cynorix.ms.R;

import java.util.ArrayList;

import ms.LivePlayer;
import tv.mainstream.Guide;
import tv.mainstream.GuideRemote;
import tv.mainstream.GuideScreen;
import tv.mainstream.LiveBackdrop;

/** The live browser: the TV guide grid beside a preview of the opened channel. */
public class EPGActivity extends Activity {
    EPG grid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_epg);
        LiveBackdrop.apply(this);
        grid = findViewById(R.id.epg);
        GuideRemote.remember(grid);
        EpgDatabaseHandler db = new EpgDatabaseHandler(this);
        grid.epgData = db.getGuide();
        ArrayList<EpgSource> sources = db.getEpgSources();
        // Is true only when a default source exists but none of its programmes are stored for this
        // user; with no default source, nothing is requested.
        boolean empty = !sources.isEmpty() && !db.hasProgrammes(sources.get(0).getId());
        db.close();
        if (empty) Guide.ensureEmpty(this, String.valueOf(sources.get(0).getId()));
        SharedPreferences opened = getSharedPreferences("openedVideo", MODE_PRIVATE);
        grid.setOpenedStreamID(opened.getInt("openedVideoID", -1));
        grid.setOpenedVideoUrl(opened.getString("LOGIN_PREF_OPENED_VIDEO_URL_M3U", null));
        LivePlayer.play(this, grid.getOpenedVideoUrl());
        grid.requestFocus();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Guide.resume(this);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        return GuideScreen.key(this, event) || super.dispatchKeyEvent(event);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A null result intent has nothing to restore, so the grid and the preview stay as they
        // are.
        if (data == null) return;
        GuideRemote.restore(this, data);
        LivePlayer.play(this, grid.getOpenedVideoUrl());
    }

    @Override
    protected void onDestroy() {
        LivePlayer.release(this);
        super.onDestroy();
    }
}
