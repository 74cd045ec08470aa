/*
 * Builds a screen from a Version passed as a serialized intent extra. The version's name goes into
 * the title, and each feature is inflated as one row with its picture, title and text. Callers
 * build the intent with getStartingIntent, which sets the single extra that onCreate reads. The
 * version name is recorded with WhatsNewManager as soon as the screen is built, even if the user
 * closes it right away.
 */
package com.renrinix.freeflight.whatsnew;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.renrinix.freeflight.R;
import com.renrinix.freeflight.whatsnew.model.Feature;
import com.renrinix.freeflight.whatsnew.model.Version;

/**
 * Shows the new features of one version. Once shown, the version is known, so that
 * {@link WhatsNewManager#checkVersionUpdate} does not open it again.
 */
public class WhatsNewActivity extends AppCompatActivity {

    /**
     * This key is shared by getStartingIntent and onCreate. Its value is the whole Version,
     * features included.
     */
    private static final String EXTRA_VERSION = "EXTRA_VERSION";

    @NonNull
    public static Intent getStartingIntent(@NonNull Context context, @NonNull Version version) {
        return new Intent(context, WhatsNewActivity.class).putExtra(EXTRA_VERSION, version);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_whats_new);

        // onCreate needs this extra to be set, because the title below reads the version's name.
        final Version version = (Version) getIntent().getSerializableExtra(EXTRA_VERSION);
        final TextView titleView = (TextView) findViewById(R.id.textview_whats_new_title);
        final ViewGroup featuresLayout = (ViewGroup) findViewById(R.id.layout_whats_new_features);
        titleView.setText(getString(R.string.whats_new_version_title, version.name));

        final LayoutInflater inflater = LayoutInflater.from(this);
        for (Feature feature : version.features) {
            // The row is inflated against the container but not attached, so its layout params
            // suit the container. addView attaches it below.
            final View featureView = inflater.inflate(R.layout.item_whats_new_feature, featuresLayout, false);
            ((ImageView) featureView.findViewById(R.id.imageview_whats_new_feature)).setImageResource(feature.imageRes);
            ((TextView) featureView.findViewById(R.id.textview_whats_new_feature_title)).setText(feature.titleRes);
            ((TextView) featureView.findViewById(R.id.textview_whats_new_feature_text)).setText(feature.textRes);
            featuresLayout.addView(featureView);
        }

        findViewById(R.id.button_whats_new_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // This runs in onCreate, so a recreated activity, for example after a rotation, records
        // the name again.
        WhatsNewManager.addToKnownVersions(this, version.name);
    }
}
