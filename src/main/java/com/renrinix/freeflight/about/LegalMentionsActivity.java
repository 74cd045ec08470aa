/*
 * Shows a static screen: onCreate only calls through to the superclass and then inflates the legal
 * mentions layout, with no state or listeners.
 */
package com.renrinix.freeflight.about;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.renrinix.freeflight.R;

/**
 * Shows the application's legal mentions.
 */
public class LegalMentionsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_legal_mentions);
    }
}
