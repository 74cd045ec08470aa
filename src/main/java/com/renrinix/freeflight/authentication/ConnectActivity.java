package com.renrinix.freeflight.authentication;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;

import com.renrinix.freeflight.myparrot.MyParrotLoginActivity;

/**
 * Sign-in opened from the home screen's account notification: it starts the same sign-in as the
 * drawer's button.
 */
public class ConnectActivity extends AppCompatActivity {

    @NonNull
    public static Intent getStartingIntent(@NonNull Context context) {
        return new Intent(context, ConnectActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startActivity(new Intent(this, MyParrotLoginActivity.class));
        finish();
    }
}
