/*
 * Hosts the piloting screen: it works out the drone product and the optional remote controller
 * product, builds a PilotingController and a PilotingUIController through PilotingBuilder from the
 * CoreManager model store, and forwards lifecycle, key, gamepad, permission and activity-result
 * callbacks to them. Saved instance state takes precedence over the starting intent's extras. The
 * data controller is started before the UI controller, while resume runs the other way round, and
 * pause and stop handle the data controller first. Listener fields let the UI controller close the
 * screen, change orientation or pin the task. The static getStartingIntent overloads build the
 * intent that opens this screen, reusing a pending auto-launch intent when one is available.
 */
package com.renrinix.freeflight.piloting;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.IntDef;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.renrinix.arsdk.ardiscovery.ARDISCOVERY_PRODUCT_ENUM;
import com.renrinix.freeflight.core.AutoLaunchManager;
import com.renrinix.freeflight.core.CoreManager;
import com.renrinix.freeflight.core.FollowMeManager;
import com.renrinix.freeflight.core.PurchaseManager;
import com.renrinix.freeflight.core.model.DroneModel;
import com.renrinix.freeflight.core.model.ModelStore;
import com.renrinix.freeflight.core.video.VideoStreamingController;
import com.renrinix.freeflight.followme.FollowMeViewController;
import com.renrinix.freeflight.gamepad.GamePadManager;
import com.renrinix.freeflight.gamepad.mapper.GamePadInputListener;
import com.renrinix.freeflight.location.SmartLocationManager;
import com.renrinix.freeflight.piloting.model.PilotingController;
import com.renrinix.freeflight.piloting.model.skycontroller.SkyControllerModel;
import com.renrinix.freeflight.piloting.preference.FpvStatePreference;
import com.renrinix.freeflight.piloting.ui.PilotingUIController;
import com.renrinix.freeflight.piloting.ui.UIController;
import com.renrinix.freeflight.piloting.ui.util.PilotingScreenOrientationProvider;
import com.renrinix.freeflight.util.ActivityLifeCycle;
import com.renrinix.freeflight.util.PermissionChecker;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class PilotingActivity extends FullScreenActivity implements
		GamePadInputListener {

	/**
	 * Sends the UI back button through onBackPressed, so the UI controller gets the first chance
	 * to consume it, just as with the hardware back key.
	 */
	@NonNull
	private final UIController.OnBackButtonClickListener mOnBackButtonClickListener = new UIController.OnBackButtonClickListener() {
		@Override
		public void onBackButtonClick() {
			PilotingActivity.this.onBackPressed();
		}
	};

	/**
	 * Recomputes the requested orientation from PilotingScreenOrientationProvider whenever the UI
	 * asks, using the same provider that onCreate calls with the SkyController flag.
	 */
	@NonNull
	private final UIController.OnOrientationChangeNeededListener mOnOrientationChangeNeededListener = new UIController.OnOrientationChangeNeededListener() {
		@Override
		public void onOrientationChangeNeeded(boolean gyroscopeSensitive) {
			setRequestedOrientation(PilotingScreenOrientationProvider.getOrientation(getApplicationContext(), gyroscopeSensitive));
		}
	};

	@NonNull
	private final UIController.OnHudAccessDeniedListener mOnHudAccessDeniedListener = new UIController.OnHudAccessDeniedListener() {
		@Override
		public void onHudAccessDenied() {
			finish();
		}
	};

	/**
	 * Pins the task while follow-me locked mode is active; the lock task APIs exist only from
	 * Lollipop, so on older versions both callbacks do nothing.
	 */
	@NonNull
	private final FollowMeViewController.FollowMeLockListener mFollowMeLockListener = new FollowMeViewController.FollowMeLockListener() {

		@Override
		public void onLockedModeEntered() {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
				PilotingActivity.this.startLockTask();
		}

		@Override
		public void onLockedModeExited() {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);

				boolean isInLockTaskMode;
				// From M the lock state is an int, and any value other than LOCK_TASK_MODE_NONE
				// counts as locked; before M only the deprecated boolean query exists.
				// stopLockTask is called only when the task is actually locked.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					isInLockTaskMode = am.getLockTaskModeState() != ActivityManager.LOCK_TASK_MODE_NONE;
				} else {
					//noinspection deprecation
					isInLockTaskMode = am.isInLockTaskMode();
				}
				if (isInLockTaskMode) {
					PilotingActivity.this.stopLockTask();
				}
			}
		}
	};

	/**
	 * Request code passed to checkGoogleLocationSettings; the result comes back in
	 * onActivityResult and sets the location settings readiness.
	 */
	private static final int REQUEST_LOCATION = 199;

	/**
	 * These keys serve both as intent extras and as saved-state keys, and each holds the int value
	 * of an ARDISCOVERY_PRODUCT_ENUM.
	 */
	public static final String KEY_EXTRA_PRODUCT = "product";
	public static final String KEY_EXTRA_REMOTE_CTRL_PRODUCT = "remote_ctrl_product";
	public static final String KEY_LAUNCH_MODE = "launch_mode";

	/**
	 * Both controllers stay null if onCreate finishes early for lack of a drone model, which is
	 * why every callback checks them for null.
	 */
	@Nullable
	private PilotingController mController;
	private SmartLocationManager mSmartLocationManager;
	@Nullable
	private PilotingUIController mUIController;
	/**
	 * mProduct falls back to ARDISCOVERY_PRODUCT_MAX when neither saved state nor the intent
	 * supplies one; mRemoteCtrlProduct stays null when no remote controller is known.
	 */
	private ARDISCOVERY_PRODUCT_ENUM mProduct;
	private ARDISCOVERY_PRODUCT_ENUM mRemoteCtrlProduct;
	@Nullable
	private PurchaseManager mPurchaseManager;

	/**
	 * Any change to the model configuration closes the piloting screen.
	 */
	private final PilotingController.OnModelConfigurationChangeListener mOnModelConfigurationChangeListener = new PilotingController.OnModelConfigurationChangeListener() {
		@Override
		public void onModelConfigurationChange() {
			Log.i("FF4.Pilot", "model configuration changed, returning on Homepage");
			PilotingActivity.this.finish();
		}
	};

	/**
	 * Source-only IntDef that limits launch-mode ints to the four constants below.
	 */
	@Retention(RetentionPolicy.SOURCE)
	@IntDef({LAUNCH_PILOTING, LAUNCH_FPV, LAUNCH_FOLLOW_ME, LAUNCH_FLIGHTPLAN})
	public @interface LaunchMode {
	}

	public static final int LAUNCH_PILOTING = 0;
	public static final int LAUNCH_FPV = 1;
	public static final int LAUNCH_FOLLOW_ME = 2;
	public static final int LAUNCH_FLIGHTPLAN = 3;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.v("FF4.Pilot.Life", "onCreate Piloting");

		super.onCreate(savedInstanceState);

		final Intent startingIntent = getIntent();

		ARDISCOVERY_PRODUCT_ENUM savedProduct = null, savedRemoteCtrlProduct = null;
		if (savedInstanceState != null) {
			savedProduct = ARDISCOVERY_PRODUCT_ENUM.getFromValue(savedInstanceState.getInt(KEY_EXTRA_PRODUCT));
			savedRemoteCtrlProduct = ARDISCOVERY_PRODUCT_ENUM.getFromValue(savedInstanceState.getInt(KEY_EXTRA_REMOTE_CTRL_PRODUCT));
		}

		// The intent extras only fill in values that saved state did not supply, so a recreated
		// activity keeps the products it saved.
		if (savedProduct == null && startingIntent != null && startingIntent.hasExtra(KEY_EXTRA_PRODUCT)) {
			savedProduct = ARDISCOVERY_PRODUCT_ENUM.getFromValue(startingIntent.getIntExtra(KEY_EXTRA_PRODUCT, ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_MAX.getValue()));
		}
		if (savedRemoteCtrlProduct == null && startingIntent != null && startingIntent.hasExtra(KEY_EXTRA_REMOTE_CTRL_PRODUCT)) {
			savedRemoteCtrlProduct = ARDISCOVERY_PRODUCT_ENUM.getFromValue(startingIntent.getIntExtra(KEY_EXTRA_REMOTE_CTRL_PRODUCT, ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_SKYCONTROLLER.getValue()));
		}

		if (savedProduct == null)
			savedProduct = ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_MAX;

		mProduct = savedProduct;

		// The unknown enum value is what onSaveInstanceState writes when there is no remote
		// controller, so here it is read back as "no remote" and mRemoteCtrlProduct stays null.
		if (savedRemoteCtrlProduct != null && savedRemoteCtrlProduct != ARDISCOVERY_PRODUCT_ENUM.eARDISCOVERY_PRODUCT_UNKNOWN_ENUM_VALUE) {
			mRemoteCtrlProduct = savedRemoteCtrlProduct;
		}

		// create controllers
		final CoreManager core = CoreManager.getInstance();

		final ModelStore modelStore = core.getModelStore();
		final AutoLaunchManager autoLaunchManager = core.getAutoLaunchManager();

		// Disable rotation if skycontroller with gyroscope is plugged in
		boolean hasSkyController = mRemoteCtrlProduct != null && (mRemoteCtrlProduct == ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_SKYCONTROLLER
				|| mRemoteCtrlProduct == ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_SKYCONTROLLER_2
				|| mRemoteCtrlProduct == ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_SKYCONTROLLER_2P
				|| mRemoteCtrlProduct == ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_SKYCONTROLLER_NG);

		// hasSkyController is true only for the four SkyController variants. For example,
		// SKYCONTROLLER_2 gives true, while null or any other product gives false.
		setRequestedOrientation(PilotingScreenOrientationProvider.getOrientation(this, hasSkyController));

		mSmartLocationManager = core.getSmartLocationManager();
		// The location settings check runs only on a fresh start, so recreating the activity, for
		// example after a rotation, does not prompt again.
		if (savedInstanceState == null)
		{
			mSmartLocationManager.checkGoogleLocationSettings(this, REQUEST_LOCATION);
		}

		final DroneModel model = (DroneModel) modelStore.getModel();
		// Finishing and returning here leaves both controllers null and skips the layout and the
		// keep-screen-on flag.
		if (model == null) {
			Log.e("FF4.Pilot", "Cannot start activity: null drone model not supported");
			finish();
			return;
		}

		// The piloting controller has to exist before createUiController, which takes its remote
		// controller model cast to SkyControllerModel.
		mController = PilotingBuilder.buildPilotingController(model, modelStore.getRemoteCtrlModel(), mOnModelConfigurationChangeListener);

		// The layout comes from getLayoutResId, which subclasses may override, and it is set
		// before the UI controller is built.
		setContentView(getLayoutResId(model));

		// keep screen on
		final Window window = getWindow();
		// Cleared again in onDestroy.
		window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		final GamePadManager gamePadManager = core.getGamePadManager();

		final PermissionChecker permissionChecker = new PermissionChecker(this);

		mPurchaseManager = core.getPurchaseManager();
		final FollowMeManager followMeManager = core.getFollowMeManager();

		// The launch mode is read from the intent only on a fresh start; after recreation it stays
		// LAUNCH_PILOTING, and the UI controller receives savedInstanceState instead.
		int launchMode = LAUNCH_PILOTING;
		if (savedInstanceState == null && startingIntent != null) {
			launchMode = startingIntent.getIntExtra(KEY_LAUNCH_MODE, LAUNCH_PILOTING);
		}

		mUIController = createUiController(
				this, model, (SkyControllerModel) mController.getRemoteCtrlModel(), window,
				permissionChecker, autoLaunchManager.getRegistrationChecker(), mSmartLocationManager, gamePadManager,
				core.getVideoStreamingController(),
				savedInstanceState, mOnBackButtonClickListener, mOnOrientationChangeNeededListener, mOnHudAccessDeniedListener,
				mFollowMeLockListener, autoLaunchManager.getFpvStatePreference(), launchMode, followMeManager
		);
	}

	/**
	 * Overridable hook; by default it hands every argument unchanged to
	 * PilotingBuilder.buildUIController.
	 */
	@NonNull
	protected PilotingUIController createUiController(@NonNull Context context, @NonNull DroneModel model, @Nullable SkyControllerModel remoteCtrlModel,
													  @NonNull Window window,
													  @NonNull PermissionChecker permissionChecker,
													  @NonNull AutoLaunchManager.RegistrationChecker registrationChecker,
													  @NonNull SmartLocationManager smartLocationManager, @NonNull GamePadManager gamePadManager,
													  @NonNull VideoStreamingController videoStreamingController, @Nullable Bundle savedInstanceState,
													  @Nullable UIController.OnBackButtonClickListener onBackButtonClickListener, @Nullable UIController.OnOrientationChangeNeededListener onOrientationChangeNeededListener,
													  @NonNull UIController.OnHudAccessDeniedListener onHudAccessDeniedListener,
													  @NonNull FollowMeViewController.FollowMeLockListener followMeLockListener,
													  @NonNull FpvStatePreference fpvStatePreference, @LaunchMode int launchMode, @NonNull FollowMeManager followMeManager)
	{
		return PilotingBuilder.buildUIController(context, model, remoteCtrlModel, window,
				permissionChecker, registrationChecker, smartLocationManager, gamePadManager,
				videoStreamingController, savedInstanceState, onBackButtonClickListener, onOrientationChangeNeededListener, onHudAccessDeniedListener,
				followMeLockListener, fpvStatePreference, launchMode, followMeManager);
	}

	/**
	 * Overridable hook that by default asks PilotingBuilder for the layout matching the drone
	 * model.
	 */
	protected int getLayoutResId(DroneModel model)
	{
		return PilotingBuilder.getLayoutResId(model);
	}

	@Override
	protected void onStart() {
		Log.v("FF4.Pilot.Life", "onStart Piloting");

		super.onStart();

		// The data controller starts before the UI controller, and onStop stops it first.
		if (mController != null) {
			mController.start();
		}

		if (mUIController != null) {
			mUIController.start();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Resume runs in the reverse order of onPause: the UI first, then the data controller.
		if (mUIController != null) {
			mUIController.resume();
		}

		if (mController != null) {
			mController.resume();
		}
	}

	@Override
	protected void onPause() {
		if (mController != null) {
			mController.pause();
		}

		if (mUIController != null) {
			mUIController.pause();
		}

		super.onPause();
	}

	/**
	 * Saves the products so onCreate can restore them ahead of the intent extras; a missing remote
	 * controller is written as the unknown enum value, which onCreate treats as none.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (mUIController != null) {
			mUIController.onSaveInstanceState(outState);
		}
		outState.putInt(KEY_EXTRA_PRODUCT, mProduct.getValue());
		outState.putInt(KEY_EXTRA_REMOTE_CTRL_PRODUCT, mRemoteCtrlProduct != null ? mRemoteCtrlProduct.getValue() : ARDISCOVERY_PRODUCT_ENUM.eARDISCOVERY_PRODUCT_UNKNOWN_ENUM_VALUE.getValue());
	}

	@Override
	protected void onStop() {
		Log.v("FF4.Pilot.Life", "onStop Piloting");

		if (mController != null) {
			mController.stop();
		}

		if (mUIController != null) {
			mUIController.stop();
		}

		super.onStop();
	}

	@Override
	protected void onDestroy() {
		Log.v("FF4.Pilot.Life", "onDestroy Piloting");

		// Destroys both controllers and then clears the keep-screen-on flag set in onCreate.
		if (mController != null) {
			mController.destroy();
		}
		if (mUIController != null) {
			mUIController.destroy();
		}
		// stop keeping screen on
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		super.onDestroy();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		if (mUIController != null){
			mUIController.lowMemory();
		}
	}

	@Override
	public void onBackPressed() {
		// The UI controller returns true when it consumed the back press. Otherwise the default
		// back handling runs if the activity is resumed; if not, the activity finishes through
		// supportFinishAfterTransition.
		if (mUIController != null && !mUIController.onBackPressed())
		{
			Log.i("FF4.Pilot", "returning on Homepage");
			if (ActivityLifeCycle.isResumed(this)) {
				super.onBackPressed();
			} else {
				supportFinishAfterTransition();
			}
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
										   @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		if (mUIController != null) {
			mUIController.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	/**
	 * The UI controller sees the key first, and the default handling runs only if it did not
	 * consume the event; onKeyDown and onGenericMotionEvent follow the same pattern.
	 */
	@Override
	public boolean onKeyUp(int keyCode, @NonNull KeyEvent event) {
		boolean result = false;

		if (mUIController != null) {
			result = mUIController.onKeyUp(keyCode, event);
		}

		return result || super.onKeyUp(keyCode, event);
	}

	@Override
	public boolean onKeyDown(int keyCode, @NonNull KeyEvent event) {
		boolean result = false;

		if (mUIController != null) {
			result = mUIController.onKeyDown(keyCode, event);
		}

		return result || super.onKeyDown(keyCode, event);
	}

	/**
	 * Gamepad callbacks report unhandled (false) when there is no UI controller.
	 */
	@Override
	public boolean onJoystickEvent(float leftJoystickX, float leftJoystickY, float rightJoystickX, float rightJoystickY, float topLeftJoystickX, float topLeftJoystickY, float topRightJoystickX, float topRightJoystickY) {
		return mUIController != null && mUIController.onJoystickEvent(leftJoystickX, leftJoystickY, rightJoystickX, rightJoystickY, topLeftJoystickX, topLeftJoystickY, topRightJoystickX, topRightJoystickY);
	}

	@Override
	public boolean onTriggerEvent(float leftTriggerValue, float rightTriggerValue) {
		return mUIController != null && mUIController.onTriggerEvent(leftTriggerValue, rightTriggerValue);
	}

	@Override
	public boolean onGenericMotionEvent(@NonNull MotionEvent event) {
		boolean result = false;

		if (mUIController != null) {
			result = mUIController.onGenericMotionEvent(event);
		}

		return result || super.onGenericMotionEvent(event);
	}

	/**
	 * Convenience overloads: checkPendingAutoLaunchManager defaults to true and the launch mode to
	 * LAUNCH_PILOTING.
	 */
	@NonNull
	public static Intent getStartingIntent(@NonNull Context context, @NonNull ARDISCOVERY_PRODUCT_ENUM product, @Nullable ARDISCOVERY_PRODUCT_ENUM remoteCtrlProduct) {
		return getStartingIntent(context, product, remoteCtrlProduct, true);
	}

	@NonNull
	public static Intent getStartingIntent(@NonNull Context context, @NonNull ARDISCOVERY_PRODUCT_ENUM product, @Nullable ARDISCOVERY_PRODUCT_ENUM remoteCtrlProduct, boolean checkPendingAutoLaunchManager) {
		return getStartingIntent(context, product, remoteCtrlProduct, checkPendingAutoLaunchManager, LAUNCH_PILOTING);
	}

	@NonNull
	public static Intent getStartingIntent(@NonNull Context context, @NonNull ARDISCOVERY_PRODUCT_ENUM product, @Nullable ARDISCOVERY_PRODUCT_ENUM remoteCtrlProduct, boolean checkPendingAutoLaunchManager, @LaunchMode int launchMode) {
		int productValue = product.getValue();
		// A null remote controller is encoded as -1, and the private overload skips the extra for
		// negative values, so onCreate sees no remote controller.
		int remoteCtrlProductValue = (remoteCtrlProduct != null) ? remoteCtrlProduct.getValue() : -1;
		return getStartingIntent(context, productValue, remoteCtrlProductValue, checkPendingAutoLaunchManager, launchMode);
	}

	/**
	 * When asked to, this reuses the auto-launch manager's pending intent. Only the flight plan
	 * and follow-me launch modes are written into a reused intent, so piloting or FPV leaves its
	 * existing launch mode untouched. Without a pending intent, it builds a fresh intent carrying
	 * the launch mode, the product and, when present, the remote controller product.
	 */
	@NonNull
	private static Intent getStartingIntent(@NonNull Context context, int product, int remoteCtrlProduct, boolean checkPendingAutoLaunchManager, int launchMode) {
		Intent intent = null;
		if (checkPendingAutoLaunchManager) {
			intent = CoreManager.getInstance().getAutoLaunchManager().getPendingIntent();
		}
		if (intent == null) {
			intent = new Intent(context, PilotingActivity.class);
			intent.putExtra(KEY_LAUNCH_MODE, launchMode);

			intent.putExtra(KEY_EXTRA_PRODUCT, product);

			if (remoteCtrlProduct >= 0)
				intent.putExtra(KEY_EXTRA_REMOTE_CTRL_PRODUCT, remoteCtrlProduct);

			// NEW_TASK lets the intent start from a non-activity context, and CLEAR_TOP removes
			// activities sitting above an existing instance of this screen.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_CLEAR_TOP);
		}
		else if (launchMode == PilotingActivity.LAUNCH_FLIGHTPLAN || launchMode == PilotingActivity.LAUNCH_FOLLOW_ME) {
			intent.putExtra(KEY_LAUNCH_MODE, launchMode);
		}

		return intent;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d("FF4.Location", "onActivityResult request=" + requestCode + ", result=" + resultCode);
		// Handle all Sub Activity results
		if (mUIController != null) {
			mUIController.onActivityResult(requestCode, resultCode, data);
		}

		switch (requestCode) {
			case REQUEST_LOCATION:
				// Location settings count as ready only when the user's result is RESULT_OK; any
				// other result marks them not ready.
				mSmartLocationManager.setLocationSettingsReady(resultCode == Activity.RESULT_OK);
				break;
			case 200:
				// Request code 200 goes to the purchase manager, when one exists.
				if (mPurchaseManager != null)
					mPurchaseManager.handleActivityResult(requestCode, resultCode, data);
				break;
		}
	}

	/*
	 * Thermal button
	 */
	public void onThermalButtonClick(View view) {
		// The screen finishes only when the UI controller reports true for the thermal button
		// click.
		if (mUIController != null && mUIController.onThermalButtonClick()) {
			finish();
		}
	}



}
