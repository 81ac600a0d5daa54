/*
 * Lists the signed-in user's guide sources, adds new ones and makes a tapped one the default. The
 * sources field is in the same order as the adapter's strings, so a tapped position indexes
 * straight into it. reloadSources rebuilds both after each change. Choosing a source or pressing
 * refresh passes control to Guide and then shows RefreshLabel.
 */
package com.cynorix.iptvsmarterstvbox.view.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import app.client.core.data.store.AccountStore;
import app.database.EpgDatabaseHandler;
import app.database.EpgSource;

import com.cynorix.ms.R;

import java.util.ArrayList;

import tv.mainstream.Guide;
import tv.mainstream.RefreshLabel;

/** The guide sources: add one, choose the default, refresh the guide. */
public class EPGSettingsActivity extends Activity {
    public ListView rv_epg_sources;
    /**
     * Each reload replaces this list instead of editing it. The click listener reads the field at
     * tap time, so it sees the newest list.
     */
    private ArrayList<EpgSource> sources = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_epg_settings);
        rv_epg_sources = findViewById(R.id.rv_epg_sources);
        rv_epg_sources.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override public void onItemClick(AdapterView<?> list, View row, int position, long id) {
                choose(sources.get(position));
            }
        });
        reloadSources();
    }

    @Override
    protected void onResume() {
        super.onResume();
        RefreshLabel.reattach(this);
    }

    public void reloadSources() {
        EpgDatabaseHandler db = new EpgDatabaseHandler(this);
        sources = db.getAllEpgSources();
        db.close();
        ArrayList<String> rows = new ArrayList<>();
        for (EpgSource source : sources) {
            // Each row shows the name, then the URL, then the two flags; a default source with a
            // stored guide ends in "Default · guide stored".
            rows.add(source.getName() + "\n" + source.getUrl()
                    + (source.isDefault() ? "\nDefault" : "\nNot default")
                    + (source.isStored() ? " · guide stored" : " · no guide stored"));
        }
        rv_epg_sources.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, rows));
    }

    public void addSource(View button) {
        String name = ((TextView) findViewById(R.id.et_source_name)).getText().toString().trim();
        String url = ((TextView) findViewById(R.id.et_source_url)).getText().toString().trim();
        if (url.isEmpty()) {
            Toast.makeText(this, "Enter the guide's URL.", Toast.LENGTH_LONG).show();
            return;
        }
        EpgDatabaseHandler db = new EpgDatabaseHandler(this);
        // When the name is blank, the URL is used as the name so the row still has a title.
        // addEpgSource skips the insert when this user already has that URL, so adding it twice
        // leaves one row.
        db.addEpgSource(AccountStore.getUserId(this), name.isEmpty() ? url : name, url, "custom");
        db.close();
        reloadSources();
    }

    void choose(EpgSource source) {
        EpgDatabaseHandler db = new EpgDatabaseHandler(this);
        db.setDefaultSource(source.getId());
        db.close();
        reloadSources();
        Guide.sourceReady(this);
        RefreshLabel.show(this);
    }

    public void refresh(View button) {
        Guide.manualRefresh(this);
        RefreshLabel.show(this);
    }
}
