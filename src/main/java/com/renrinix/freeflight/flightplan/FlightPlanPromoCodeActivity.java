/*
 * Hosts a promo code entry fragment for the current drone and forwards each submitted code to the
 * flight plan registration manager. The outcome comes back through the registration listener,
 * which shows Continue on code -1, offers the Wi-Fi settings on code 0, and then passes every code
 * to the fragment. The screen finishes with RESULT_OK from Continue, RESULT_CANCELED from Back, or
 * RESULT_DRONE_CHANGED when the current drone model changes, so the calling screen can react.
 */
package com.renrinix.freeflight.flightplan;

import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.renrinix.freeflight.R;
import com.renrinix.freeflight.core.CoreManager;
import com.renrinix.freeflight.core.model.DroneModel;
import com.renrinix.freeflight.core.model.Model;
import com.renrinix.freeflight.core.model.ModelStore;
import com.renrinix.freeflight.core.registration.RegistrationManager;
import com.renrinix.freeflight.piloting.ui.util.ProductColor;
import com.renrinix.freeflight.registration.RegistrationEnterPromoCodeFragment;
import com.renrinix.freeflight.util.ui.FontUtils;
import com.renrinix.freeflight.util.ui.ThemeTintDrawable;

public class FlightPlanPromoCodeActivity extends AppCompatActivity
	implements RegistrationEnterPromoCodeFragment.RegistrationEnterPromoCodeListener {

	/**
	 * The free trial screen closes itself on this result; it must not equal RESULT_OK (-1) or
	 * RESULT_CANCELED (0).
	 */
	public static final int RESULT_DRONE_CHANGED = 23;

	/**
	 * Only promotion results are handled; the other callbacks are left empty.
	 */
	@NonNull
	private final RegistrationManager.RegistrationListener mRegistrationListener = new RegistrationManager.RegistrationListener() {
		@Override
		public void onRegistrationInformationChanged() { }

		@Override
		public void onTrialStartEnded(int errorCode) { }

		@Override
		public void onPromotionStartEnded(int errorCode) {
			switch (errorCode) {
				case -1:
					// promotion started
					mContinueButton.setVisibility(View.VISIBLE);
					break;
				case 0:
					// no internet connection
					Snackbar.make(mRootLayout, R.string.connect_to_internet, Snackbar.LENGTH_LONG)
							.setAction(R.string.settings, new View.OnClickListener() {
								@Override
								public void onClick(View view) {
									startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
								}
							}).show();
					break;
			}

			// Runs after the switch for every code, including codes with no case above.
			mPromoCodeFragment.onPromotionStartEnded(errorCode);
		}

		@Override
		public void onPurchaseInformationChanged() { }
	};

	/**
	 * Compares by reference with the model read in onCreate; a cleared model or another instance
	 * ends the screen with RESULT_DRONE_CHANGED.
	 */
	@NonNull
	private final ModelStore.Listener mModelStoreListener = new ModelStore.Listener() {
		@Override
		public void onModelChange(@Nullable Model model) {
			if (model == null || model != mDroneModel) {
				setResult(RESULT_DRONE_CHANGED);
				finish();
			}
		}
	};

	private Button							mContinueButton;
	private FlightPlanRegistrationManager	mRegistrationManager;
	private View							mRootLayout;
	@Nullable
	private ModelStore			mModelStore;
	@Nullable
	private DroneModel			mDroneModel;
	private RegistrationEnterPromoCodeFragment	mPromoCodeFragment;

	private ProductColor mProductColor;

	@Override
	protected void onCreate(@Nullable Bundle savedInstance) {
		super.onCreate(savedInstance);

		setContentView(R.layout.activity_flightplan_enter_promo_code);

		mModelStore = CoreManager.getInstance().getModelStore();
		// The drone is captured once and used both for the fragment's product details and for the
		// model listener's comparison.
		mDroneModel = (DroneModel) mModelStore.getModel();

		mRegistrationManager = CoreManager.getInstance().getFlightPlanRegistrationManager();

		mRootLayout = findViewById(R.id.layout_flight_plan_promo_code_root);

		ImageButton backButton = (ImageButton)findViewById(R.id.button_flight_plan_promo_code_back);
		TextView title = (TextView)findViewById(R.id.text_flight_plan_promo_code_title);
		ImageView icon = (ImageView)findViewById(R.id.image_flight_plan_promo_code_icon);
		mContinueButton = (Button)findViewById(R.id.button_flight_plan_promo_code_continue);
		// The fragment is looked up by id right after setContentView and given the captured
		// drone's product, name and serial.
		mPromoCodeFragment = (RegistrationEnterPromoCodeFragment)getSupportFragmentManager()
				.findFragmentById(R.id.fragment_flightplan_promo_code);

		mPromoCodeFragment.setProductInfos(mDroneModel.getProduct(), mDroneModel.getName(),
				mDroneModel.getProductSerial());

		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
		mContinueButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				setResult(RESULT_OK);
				finish();
			}
		});

		FontUtils.applyFont(this, mContinueButton);
		FontUtils.applyFont(this, title);
		mContinueButton.setBackground(ThemeTintDrawable.getTintedDrawable(this, mContinueButton.getBackground(),
				R.color.colorAccent));
		backButton.setImageDrawable(ThemeTintDrawable.getTintedDrawable(this, backButton.getDrawable()));
		icon.setImageDrawable(ThemeTintDrawable.getTintedDrawable(this, icon.getDrawable()));


		mProductColor = new ProductColor(getApplicationContext());
		mProductColor.setOnThemeChangedListener(new ProductColor.OnThemeChangedListener() {
			@Override
			public void onThemeChanged() {
				applyUiTheme();
			}
		});
	}

	/**
	 * Listeners are attached only while resumed, so a promotion result delivered while paused is
	 * not handled here.
	 */
	@Override
	protected void onResume() {
		super.onResume();

		mRegistrationManager.addListener(mRegistrationListener);
		mModelStore.addListener(mModelStoreListener);
	}

	@Override
	protected void onPause() {
		super.onPause();

		mModelStore.removeListener(mModelStoreListener);
		mRegistrationManager.removeListener(mRegistrationListener);
	}

	private void applyUiTheme() {
		mRootLayout.setBackground(mProductColor.getProductBackgroundDrawable());
	}

	/*
	 * RegistrationEnterPromoCodeListener implementation
	 */

	@Override
	public void sendPromoCode(@NonNull String promoCode) {
		// The outcome is reported later through onPromotionStartEnded of the registration
		// listener.
		mRegistrationManager.startPromotion(promoCode);
	}

	@Override
	public void requestUpdate() {
		// Refreshes the fragment's product details from the same captured drone, and does nothing
		// when none was captured.
		if (mDroneModel != null) {
			mPromoCodeFragment.setProductInfos(mDroneModel.getProduct(), mDroneModel.getName(),
					mDroneModel.getProductSerial());
		}
	}

}
