/*
 * Shows a simple screen with a fixed title and a content line formatted from the drone name and
 * the product's display name, both read from the starting intent.
 */
package com.renrinix.freeflight.infos;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import com.renrinix.arsdk.ardiscovery.ARDISCOVERY_PRODUCT_ENUM;
import com.renrinix.arsdk.ardiscovery.ARDiscoveryService;
import com.renrinix.freeflight.R;
import com.renrinix.freeflight.home.HomeUIController;

/**
 * Drone information: the drone's name and product, opened from the home screen's drone status bar.
 */
public class DroneInfosActivity extends AppCompatActivity {

    /**
     * The product travels as its int value and is turned back into the enum in onCreate.
     */
    private static final String EXTRA_PRODUCT = "product";

    @NonNull
    public static Intent getStartingIntent(@NonNull Context context, @NonNull ARDISCOVERY_PRODUCT_ENUM product) {
        // Only the product is put here; the drone name is read from the
        // HomeUIController.DRONE_NAME_EXTRA_KEY extra, which the caller has to add.
        return new Intent(context, DroneInfosActivity.class).putExtra(EXTRA_PRODUCT, product.getValue());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_simple_screen);
        ((TextView) findViewById(R.id.text_screen_title)).setText(R.string.drone_infos_title);
        final TextView nameView = (TextView) findViewById(R.id.text_screen_content);
        // Uses the same transition name as HomeUIController, so a shared-element transition can
        // pair this view with the view it starts from.
        nameView.setTransitionName(HomeUIController.TRANSITION_NAME);
        // Without the extra, the product falls back to the unknown value.
        final ARDISCOVERY_PRODUCT_ENUM product = ARDISCOVERY_PRODUCT_ENUM.getFromValue(
                getIntent().getIntExtra(EXTRA_PRODUCT, ARDISCOVERY_PRODUCT_ENUM.eARDISCOVERY_PRODUCT_UNKNOWN_ENUM_VALUE.getValue()));
        nameView.setText(getString(R.string.drone_infos_content,
                getIntent().getStringExtra(HomeUIController.DRONE_NAME_EXTRA_KEY), ARDiscoveryService.getProductName(product)));
    }
}
