/*
 * Shows one text row per known drone and remote controller. Each row holds either the latest
 * firmware version kept in the "firmware_checker" preferences or an unknown-version text. The list
 * is drawn at once from what is stored. A background thread then runs a check against the server,
 * and on the UI thread it sets the status text and rebuilds the list from the preferences as they
 * stand.
 */
package com.renrinix.freeflight.update;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.renrinix.freeflight.R;
import com.renrinix.freeflight.core.CoreManager;
import com.renrinix.freeflight.user.UserProduct;
import com.renrinix.freeflight.user.UserSettings;
import com.renrinix.freeflight.util.FirmwareVersionChecker;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the user's drones and remote controllers with the latest firmware the update server
 * offers for each. Opening it checks the server again (a manual check, at most once an hour).
 */
public class UpdateListActivity extends AppCompatActivity {

    private TextView mStatusView;
    private ListView mListView;

    @NonNull
    public static Intent getStartingIntent(@NonNull Context context) {
        return new Intent(context, UpdateListActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update_list);
        mStatusView = (TextView) findViewById(R.id.textview_update_list_status);
        mListView = (ListView) findViewById(R.id.listview_update_list);
        showProducts();

        // The check reads the network: it runs off the main thread.
        final Context context = getApplicationContext();
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The result only picks the status text; the list is rebuilt either way.
                final boolean updateOk = new UpdateSyncable().checkUpdates(context, true);
                // Views may be changed only on the UI thread, so the result is posted back to it.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mStatusView.setText(updateOk ? R.string.update_list_checked : R.string.update_list_check_failed);
                        showProducts();
                    }
                });
            }
        }, "UpdateCheck").start();
    }

    private void showProducts() {
        // The latest versions are read from these preferences, which hold one entry per product
        // and which the update check fills.
        final SharedPreferences prefs = getSharedPreferences("firmware_checker", Context.MODE_PRIVATE);
        final UserSettings userSettings = CoreManager.getInstance().getUserSettings();
        // Drones come first, then remote controllers, and that is the order of the rows.
        final List<UserProduct> products = new ArrayList<>(userSettings.getKnownDrones());
        products.addAll(userSettings.getKnownRemoteCtrls());
        final List<String> rows = new ArrayList<>(products.size());
        for (UserProduct product : products) {
            final String key = FirmwareVersionChecker.getFirmwareSharedPrefNameFromProduct(product.getProduct());
            // A product with no preference key, or no stored version under its key, gets the
            // unknown row.
            final String latest = key != null ? prefs.getString(key, null) : null;
            rows.add(latest != null ? getString(R.string.update_list_latest, product.getName(), latest)
                    : getString(R.string.update_list_unknown, product.getName()));
        }
        // A new adapter replaces the whole list on each call, so the second call after the check
        // shows the refreshed versions.
        mListView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, rows));
    }
}
