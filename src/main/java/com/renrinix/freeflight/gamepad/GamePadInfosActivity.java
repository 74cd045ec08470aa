package com.renrinix.freeflight.gamepad;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import com.renrinix.freeflight.R;
import com.renrinix.freeflight.core.CoreManager;

/**
 * Information on the gamepads the app can be driven with.
 */
public class GamePadInfosActivity extends AppCompatActivity {

    @NonNull
    public static Intent getStartingIntent(@NonNull Context context) {
        return new Intent(context, GamePadInfosActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_simple_screen);
        ((TextView) findViewById(R.id.text_screen_title)).setText(R.string.gamepad_infos_title);
        final GamePad gamePad = CoreManager.getInstance().getGamePadManager().getSelectedGamePad();
        ((TextView) findViewById(R.id.text_screen_content)).setText(gamePad != null && gamePad.isConnected()
                ? getString(R.string.gamepad_infos_connected, gamePad.getBatteryLevel()) : getString(R.string.gamepad_infos_none));
    }
}
