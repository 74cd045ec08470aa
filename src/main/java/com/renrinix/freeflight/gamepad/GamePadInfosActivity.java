/*
 * Shows whether the selected gamepad is connected and its battery level, kept current while the
 * activity is started. From onStart it listens to the manager for the selected gamepad, and each
 * time that changes it moves its state listener from the old gamepad to the new one and redraws.
 * Both kinds of change end in showState, and onStop drops both listeners so no gamepad keeps
 * calling into a stopped activity.
 */
package com.renrinix.freeflight.gamepad;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import com.renrinix.freeflight.R;
import com.renrinix.freeflight.core.CoreManager;

/**
 * Information on the gamepads the app can be driven with; it follows the selected gamepad's state
 * while shown.
 */
public class GamePadInfosActivity extends AppCompatActivity {

    @Nullable
    private GamePad mGamePad;

    private final GamePad.StateListener mGamePadStateListener = new GamePad.StateListener() {
        @Override
        public void onChange(@NonNull GamePad gamePad) {
            showState();
        }
    };

    private final GamePadManager.SelectedGamePadListener mSelectedGamePadListener =
            new GamePadManager.SelectedGamePadListener() {
                @Override
                public void onGamePadChange(@Nullable GamePad activeGamePad) {
                    // The state listener must leave the old gamepad before mGamePad is replaced,
                    // or the old gamepad would keep redrawing this screen.
                    if (mGamePad != null) {
                        mGamePad.removeStateListener(mGamePadStateListener);
                    }
                    mGamePad = activeGamePad;
                    if (mGamePad != null) {
                        // addStateListener calls onChange at once for a newly added listener, so
                        // showState runs here and again on the next step.
                        mGamePad.addStateListener(mGamePadStateListener);
                    }
                    showState();
                }
            };

    @NonNull
    public static Intent getStartingIntent(@NonNull Context context) {
        return new Intent(context, GamePadInfosActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_simple_screen);
        ((TextView) findViewById(R.id.text_screen_title)).setText(R.string.gamepad_infos_title);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The manager answers at once with the current gamepad, which fills the text; the layout
        // exists by then because onCreate runs before onStart.
        CoreManager.getInstance().getGamePadManager().addSelectedGamePadListener(mSelectedGamePadListener);
    }

    @Override
    protected void onStop() {
        CoreManager.getInstance().getGamePadManager().removeSelectedGamePadListener(mSelectedGamePadListener);
        if (mGamePad != null) {
            mGamePad.removeStateListener(mGamePadStateListener);
            mGamePad = null;
        }
        super.onStop();
    }

    private void showState() {
        ((TextView) findViewById(R.id.text_screen_content)).setText(mGamePad != null && mGamePad.isConnected()
                ? getString(R.string.gamepad_infos_connected, mGamePad.getBatteryLevel()) : getString(R.string.gamepad_infos_none));
    }
}
