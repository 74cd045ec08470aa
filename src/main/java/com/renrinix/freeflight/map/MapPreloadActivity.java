package com.renrinix.freeflight.map;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import com.renrinix.freeflight.R;

/**
 * Map preload: keeps maps of a place for flights without internet.
 */
public class MapPreloadActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_simple_screen);
        ((TextView) findViewById(R.id.text_screen_title)).setText(R.string.map_preload_title);
    }
}
