/*
 * Shows a single marketing offer. A caller builds the intent with getStartingIntent, which carries
 * the offer id as an extra. onCreate reads that id back and looks up the offer's text in the
 * offers preferences through the core's offer manager.
 */
package com.renrinix.freeflight.offer;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import com.renrinix.freeflight.R;
import com.renrinix.freeflight.core.CoreManager;

/**
 * One offer of the in-app notifications, by its id.
 */
public class OfferActivity extends AppCompatActivity {

    /**
     * Key of the offer id extra: getStartingIntent writes it and onCreate reads it, so both must
     * use this constant.
     */
    private static final String EXTRA_OFFER_ID = "offer_id";

    @NonNull
    public static Intent getStartingIntent(@NonNull Context context, @NonNull String offerId) {
        return new Intent(context, OfferActivity.class).putExtra(EXTRA_OFFER_ID, offerId);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before the findViewById calls below, or they find no views. A
        // missing extra or an unknown id makes getOfferText return null, so the content text is
        // left empty.
        setContentView(R.layout.activity_simple_screen);
        ((TextView) findViewById(R.id.text_screen_title)).setText(R.string.offer_title);
        ((TextView) findViewById(R.id.text_screen_content)).setText(
                CoreManager.getInstance().getOfferManager().getOfferText(getIntent().getStringExtra(EXTRA_OFFER_ID)));
    }
}
