/*
 * Shows every WifiCountry by its localized country name in a plain list. A tap sets that country
 * on the current model when it is a drone, then closes the screen. The model comes from the
 * CoreManager model store at the moment of the tap.
 */
package com.renrinix.freeflight.start;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.renrinix.freeflight.R;
import com.renrinix.freeflight.core.CoreManager;
import com.renrinix.freeflight.core.model.DroneModel;
import com.renrinix.freeflight.core.model.Model;
import com.renrinix.freeflight.piloting.model.WifiCountry;

import java.util.Locale;

/**
 * Asks the user in which country the drone flies, and sets the drone's Wi-Fi country to it. It is
 * opened when the drone is in automatic country mode with a country whose rules are not known.
 */
public class CountryChoiceActivity extends AppCompatActivity {

    private static final String TAG = "CountryChoiceActivity";

    /**
     * List positions index this array, so the names built in onCreate and the clicked position
     * refer to the same country.
     */
    @NonNull
    private final WifiCountry[] mCountries = WifiCountry.values();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_country_choice);

        String[] names = new String[mCountries.length];
        for (int i = 0; i < mCountries.length; i++) {
            // A Locale with an empty language and only a country code yields that country's name
            // in the user's display language.
            names[i] = new Locale("", mCountries[i].getCode()).getDisplayCountry();
        }
        ListView list = (ListView) findViewById(R.id.country_choice_list);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onCountryChosen(mCountries[position]);
            }
        });
    }

    private void onCountryChosen(@NonNull WifiCountry country) {
        Model model = CoreManager.getInstance().getModelStore().getModel();
        Log.d(TAG, "country chosen: " + country + ", drone: " + model);
        // Only a drone model takes a Wi-Fi country. With any other model the choice is just logged
        // and the screen still closes.
        if (model instanceof DroneModel) {
            ((DroneModel) model).setWifiCountry(country);
        }
        finish();
    }
}
