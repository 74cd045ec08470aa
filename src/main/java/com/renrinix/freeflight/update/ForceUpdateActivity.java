/*
 * Tells the user that a product's firmware must be updated before piloting, naming the product in
 * the message. The button opens the updater for that product and closes this screen. The product
 * travels in the starting intent as its int value, and onCreate turns it back into the enum.
 */
package com.renrinix.freeflight.update;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import com.renrinix.arsdk.ardiscovery.ARDISCOVERY_PRODUCT_ENUM;
import com.renrinix.arsdk.ardiscovery.ARDiscoveryService;
import com.renrinix.freeflight.R;

/**
 * Tells the user that the firmware of a product is black-listed and must be updated before the
 * product can be piloted, and leads to the updater.
 */
public class ForceUpdateActivity extends AppCompatActivity {

    private static final String KEY_EXTRA_PRODUCT = "product";

    @NonNull
    public static Intent getStartingIntent(@NonNull Context context, @NonNull ARDISCOVERY_PRODUCT_ENUM product) {
        Intent intent = new Intent(context, ForceUpdateActivity.class);
        // Stored as the enum's int value, which onCreate turns back with getFromValue.
        intent.putExtra(KEY_EXTRA_PRODUCT, product.getValue());
        // Started from the application context too.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_force_update);

        final ARDISCOVERY_PRODUCT_ENUM product = ARDISCOVERY_PRODUCT_ENUM.getFromValue(
                getIntent().getIntExtra(KEY_EXTRA_PRODUCT, ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_MAX.getValue()));
        TextView message = (TextView) findViewById(R.id.force_update_message);
        message.setText(getString(R.string.force_update_message, ARDiscoveryService.getProductName(product)));
        findViewById(R.id.force_update_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(UpdaterActivity.getStartingIntent(ForceUpdateActivity.this, product));
                // Closed once the updater starts, so going back from the updater does not return
                // to this screen.
                finish();
            }
        });
    }
}
