package com.renrinix.freeflight.home;

import android.content.Intent;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.renrinix.freeflight.R;
import com.renrinix.freeflight.core.CoreManager;
import com.renrinix.freeflight.gamepad.mapper.GamePadInputListener;
import com.renrinix.freeflight.util.PermissionChecker;
import com.renrinix.freeflight.whatsnew.WhatsNewManager;

/**
 * The home screen, the app's launcher: it hosts the {@link HomeUIController} and hands it the
 * lifecycle, the results, the back key and the gamepad input.
 */
public class HomeActivity extends AppCompatActivity implements GamePadInputListener {

    private HomeUIController mController;
    private PermissionChecker mPermissionChecker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // super.onCreate restores the fragments (the Wi-Fi password dialog) that the controller looks up.
        super.onCreate(savedInstanceState);
        // Android opens the home screen when the remote controller is plugged in: its link opens.
        if (UsbManager.ACTION_USB_ACCESSORY_ATTACHED.equals(getIntent().getAction())) {
            CoreManager.getInstance().getUsbAccessoryManager().startMux(getApplicationContext());
        }
        setContentView(R.layout.activity_home);

        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        final DrawerLayout drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        final NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_menu);
        toolbar.setNavigationContentDescription(R.string.home_open_drawer);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawerLayout.openDrawer(GravityCompat.START);
            }
        });
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }

        mPermissionChecker = new PermissionChecker(this);
        mController = new HomeUIController(this, savedInstanceState, getWindow(), navigationView, toolbar,
                drawerLayout, mPermissionChecker);

        if (savedInstanceState == null) {
            WhatsNewManager.checkVersionUpdate(this);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        mController.start();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mController.resume();
    }

    @Override
    protected void onPause() {
        mController.pause();
        super.onPause();
    }

    @Override
    protected void onStop() {
        mController.stop();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        mController.destroy();
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mController.onSaveInstanceState(outState);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        mController.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        mPermissionChecker.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onBackPressed() {
        if (!mController.onBackPressed()) {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, @NonNull KeyEvent event) {
        return mController.onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, @NonNull KeyEvent event) {
        return mController.onKeyUp(keyCode, event) || super.onKeyUp(keyCode, event);
    }

    @Override
    public boolean onGenericMotionEvent(@NonNull MotionEvent event) {
        return mController.onGenericMotionEvent(event) || GamePadInputListener.dispatchJoystickEvent(event, this)
                || super.onGenericMotionEvent(event);
    }

    @Override
    public boolean onJoystickEvent(float leftJoystickX, float leftJoystickY, float rightJoystickX, float rightJoystickY,
                                   float topLeftJoystickX, float topLeftJoystickY, float topRightJoystickX, float topRightJoystickY) {
        return mController.onJoystickEvent(leftJoystickX, leftJoystickY, rightJoystickX, rightJoystickY,
                topLeftJoystickX, topLeftJoystickY, topRightJoystickX, topRightJoystickY);
    }

    @Override
    public boolean onTriggerEvent(float leftTriggerValue, float rightTriggerValue) {
        return mController.onTriggerEvent(leftTriggerValue, rightTriggerValue);
    }
}
