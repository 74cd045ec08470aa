/*
 * Shows every version returned by WhatsNewManager.getVersionList as one titled row of a plain
 * list. Tapping a row opens WhatsNewActivity for that Version. The titles are built in the same
 * order as the version list, so the tapped position indexes straight into it.
 */
package com.renrinix.freeflight.whatsnew;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.renrinix.freeflight.R;
import com.renrinix.freeflight.whatsnew.model.Version;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the versions of whats_new/versions.json; choosing one shows its new features.
 */
public class WhatsNewHistoryActivity extends AppCompatActivity {

    @NonNull
    public static Intent getStartingIntent(@NonNull Context context) {
        return new Intent(context, WhatsNewHistoryActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_whats_new_history);

        List<Version> versions = WhatsNewManager.getVersionList(this);
        // A null list is treated as empty, so the screen shows no rows.
        final List<Version> versionList = versions != null ? versions : new ArrayList<Version>();
        final List<String> names = new ArrayList<>(versionList.size());
        for (Version version : versionList) {
            // Uses the same title format as the heading of WhatsNewActivity.
            names.add(getString(R.string.whats_new_version_title, version.name));
        }

        final ListView listView = (ListView) findViewById(R.id.listview_whats_new_history);
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A version opened from here is also marked as known, because WhatsNewActivity
                // records every version it shows.
                startActivity(WhatsNewActivity.getStartingIntent(WhatsNewHistoryActivity.this, versionList.get(position)));
            }
        });
    }
}
