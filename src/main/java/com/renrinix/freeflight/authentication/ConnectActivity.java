package com.renrinix.freeflight.authentication;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import com.renrinix.freeflight.R;

/**
 * Sign-in invitation opened from the home screen's account notification.
 */
public class ConnectActivity extends AppCompatActivity {

    @NonNull
    public static Intent getStartingIntent(@NonNull Context context) {
        return new Intent(context, ConnectActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_simple_screen);
        ((TextView) findViewById(R.id.text_screen_title)).setText(R.string.connect_title);
    }
}
