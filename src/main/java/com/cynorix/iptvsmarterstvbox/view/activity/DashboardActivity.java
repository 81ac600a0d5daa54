/*
 * Home screen: openCompanion hands the tapped tile to Companions, openGuide starts EPGActivity and
 * openGuideSources starts EPGSettingsActivity.
 */
package com.cynorix.iptvsmarterstvbox.view.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.cynorix.ms.R;

import ms.Companions;

/** The companion-app tiles, the live TV guide and its sources. */
public class DashboardActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dashboard);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Called on every resume, not only in onCreate, so Companions.icons runs again each time
        // the dashboard comes back to the front.
        Companions.icons(this);
    }

    public void openCompanion(View tile) {
        Companions.open(this, tile);
    }

    public void openGuide(View tile) {
        startActivity(new Intent(this, EPGActivity.class));
    }

    public void openGuideSources(View tile) {
        startActivity(new Intent(this, EPGSettingsActivity.class));
    }
}
