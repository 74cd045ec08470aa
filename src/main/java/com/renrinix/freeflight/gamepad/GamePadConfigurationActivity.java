/*
 * Shows the gamepad configuration screen: the shared simple-screen layout with its title set to
 * the configuration title, while its content text is left as the layout has it.
 */
package com.renrinix.freeflight.gamepad;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import com.renrinix.freeflight.R;

/**
 * Configuration of the connected gamepad.
 */
public class GamePadConfigurationActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_simple_screen);
        ((TextView) findViewById(R.id.text_screen_title)).setText(R.string.gamepad_configuration_title);
    }
}
