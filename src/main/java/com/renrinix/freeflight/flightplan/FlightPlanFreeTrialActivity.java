/*
 * Shows a five-page swipeable introduction to the flight plan feature and lets the user buy it,
 * start a trial, enter a promo code, or go on once the feature is unlocked. Each page is a
 * RegistrationPageFragment that asks this activity for a status code through getStatus, and the
 * adapter refreshes every live page when registration, purchase or trial state changes. Actions
 * that need an account send the user to the login screen first, with a request code that
 * onActivityResult uses to resume the interrupted action. Listeners are attached only between
 * onResume and onPause, and the activity closes itself when the current drone model changes.
 */
package com.renrinix.freeflight.flightplan;

import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.renrinix.freeflight.R;
import com.renrinix.freeflight.core.CoreManager;
import com.renrinix.freeflight.core.PurchaseManager;
import com.renrinix.freeflight.core.model.DroneModel;
import com.renrinix.freeflight.core.model.Model;
import com.renrinix.freeflight.core.model.ModelStore;
import com.renrinix.freeflight.core.registration.RegistrationManager;
import com.renrinix.freeflight.myparrot.MyParrotLoginActivity;
import com.renrinix.freeflight.myparrot.MyParrotManager;
import com.renrinix.freeflight.piloting.ui.util.ProductColor;
import com.renrinix.freeflight.registration.RegistrationPageFragment;
import com.renrinix.freeflight.util.ActivityLifeCycle;
import com.renrinix.freeflight.util.ui.FontUtils;
import com.renrinix.freeflight.util.ui.ThemeTintDrawable;
import com.renrinix.freeflight.view.ViewPagerIndicator;

public class FlightPlanFreeTrialActivity extends AppCompatActivity
		implements RegistrationPageFragment.RegistrationPageListener {

	@SuppressWarnings({"unused", "WeakerAccess"})
	private static final String		TAG	= "FF4.FP.FreeTrialAct";

	/**
	 * Request codes routed in onActivityResult; each connect code records which action to resume
	 * after a successful login, so all must stay distinct from each other and from the code 200
	 * used for purchase results.
	 */
	private static final int REQUEST_PROMO_CODE							= 1;
	private static final int REQUEST_CONNECT_FOR_BUY					= 2;
	private static final int REQUEST_CONNECT_FOR_START_TRIAL			= 3;
	private static final int REQUEST_CONNECT_FOR_ENTER_PROMO_CODE		= 4;

	/**
	 * Every callback refreshes the pages, because each page's content depends on getStatus;
	 * callbacks arrive only while the activity is resumed, since the listener is added in onResume
	 * and removed in onPause.
	 */
	@NonNull
	private final RegistrationManager.RegistrationListener mFlightPlanRegistrationListener = new RegistrationManager.RegistrationListener() {
		@Override
		public void onTrialStartEnded(int errorCode) {
			// Cleared before updatePages so the pages stop reporting status 12 and show the
			// outcome of the trial request instead.
			mStartingTrial = false;
			mPagerAdapter.updatePages();
			displayTrialStartErrorIfAny(errorCode);
		}

		@Override
		public void onPromotionStartEnded(int errorCode) {
			// A promotion may now be active, which makes updateStartButton hide Buy and show
			// Start.
			mPagerAdapter.updatePages();
			updateStartButton();

		}

		@Override
		public void onRegistrationInformationChanged() {
			mPagerAdapter.updatePages();
			updateStartButton();
		}

		@Override
		public void onPurchaseInformationChanged() {
			mPagerAdapter.updatePages();
			updateStartButton();
		}
	};

	/**
	 * Compares by reference against the model captured in onCreate, so either a cleared model or a
	 * different instance closes this screen.
	 */
	@NonNull
	private final ModelStore.Listener mModelStoreListener = new ModelStore.Listener() {
		@Override
		public void onModelChange(@Nullable Model model) {
			if (model == null || model != mDroneModel) {
				finish();
			}
		}
	};

	/**
	 * The four arrays are parallel and indexed by page position in getItem, so each needs
	 * PAGE_COUNT entries; a shorter one throws ArrayIndexOutOfBoundsException when its page is
	 * built.
	 */
	@StringRes
	private static final int[] TITLES = new int[] {
			R.string.registration_flightplan_page_1_title,
			R.string.registration_flightplan_page_3_title,
			R.string.registration_flightplan_page_2_title,
			R.string.registration_flightplan_page_4_title,
			R.string.registration_flightplan_page_5_title,
	};

	@StringRes
	private static final int[] CONTENTS = new int[] {
			R.string.registration_flightplan_page_1_content,
			R.string.registration_flightplan_page_3_content,
			R.string.registration_flightplan_page_2_content,
			R.string.registration_flightplan_page_4_content,
			R.string.registration_flightplan_page_5_content,
	};

	@DrawableRes
	private static final int[] IMAGES = new int[] {
			R.drawable.flightplan_registration_page_1,
			R.drawable.flightplan_registration_page_2,
			R.drawable.flightplan_registration_page_3,
			R.drawable.flightplan_registration_page_4,
			R.drawable.flightplan_registration_page_5,
	};

	/**
	 * Only the first page has a video id; the null entries are passed unchanged to
	 * RegistrationPageFragment.newInstance.
	 */
	@NonNull
	private static final String[] VIDEOS = new String[] {
			"53R-vP7JROo",
			null,
			null,
			null,
			null,
	};

	/**
	 * The page count follows TITLES, so adding a page means extending all four arrays together.
	 */
	private static final int PAGE_COUNT = TITLES.length;

	private MyParrotManager							mMyParrotManager;
	private FlightPlanRegistrationManager			mFlightPlanRegistrationManager;
	private PurchaseManager 						mPurchaseManager;
	private ViewPager								mViewPager;
	private View									mRootLayout;
	private FlightPlanRegistrationAdapter			mPagerAdapter;
	private DroneModel 								mDroneModel;
	private ModelStore 								mModelStore;

	private ProductColor mProductColor;

	private Button									mBuyButton;
	private Button									mStartButton;

	/**
	 * True from doStartTrial until onTrialStartEnded; while set, getStatus returns 12 without
	 * asking about trial validity.
	 */
	private boolean	mStartingTrial;

	@Override
	protected void onCreate(@Nullable Bundle savedInstance) {
		super.onCreate(savedInstance);

		setContentView(R.layout.activity_flight_plan_free_trial);

		final CoreManager coreManager = CoreManager.getInstance();
		mMyParrotManager = coreManager.getMyParrotManager();

		mFlightPlanRegistrationManager = coreManager.getFlightPlanRegistrationManager();
		mPurchaseManager = coreManager.getPurchaseManager();
		mModelStore = coreManager.getModelStore();
		// The cast expects the store to hold a DroneModel; this instance is also the one the model
		// listener compares against.
		mDroneModel = (DroneModel) mModelStore.getModel();

		// Registration state is refreshed up front; changes are reported through the registration
		// listener once it is attached in onResume.
		mFlightPlanRegistrationManager.performRegistrationCheck();

		mRootLayout = findViewById(R.id.layout_flight_plan_free_trial);

		mViewPager = (ViewPager)findViewById(R.id.viewpager_flight_plan_free_trial);
		final ViewPagerIndicator viewPagerIndicator = (ViewPagerIndicator)
				findViewById(R.id.viewpagerindicator_flight_plan_free_trial);

		mPagerAdapter = new FlightPlanRegistrationAdapter(getSupportFragmentManager());
		mViewPager.setAdapter(mPagerAdapter);
		// Every pager event is forwarded to the indicator so its position follows the swipe.
		mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				viewPagerIndicator.onPageScrolled(position, positionOffset, positionOffsetPixels);
			}

			@Override
			public void onPageSelected(int position) {
				viewPagerIndicator.onPageSelected(position);
			}

			@Override
			public void onPageScrollStateChanged(int state) {
				viewPagerIndicator.onPageScrollStateChanged(state);
			}
		});
		viewPagerIndicator.setPagerAdapter(mPagerAdapter);

		final TextView title = (TextView)findViewById(R.id.text_flight_plan_free_trial_title);
		final ImageView icon = (ImageView)findViewById(R.id.image_flight_plan_free_trial_icon);
		final ImageButton backButton = (ImageButton)findViewById(R.id.button_flight_plan_back);

		mBuyButton = (Button)findViewById(R.id.button_buy_flight_plan);
		mStartButton = (Button)findViewById(R.id.button_flight_plan_start);

		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ActivityLifeCycle.onBackPressed(FlightPlanFreeTrialActivity.this);
			}
		});
		// Buying requires a logged-in account; otherwise login runs first, and
		// REQUEST_CONNECT_FOR_BUY makes onActivityResult retry the purchase on RESULT_OK.
		mBuyButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mMyParrotManager.isUserConnected()) {
					mFlightPlanRegistrationManager.purchase(FlightPlanFreeTrialActivity.this);
				} else {
					loginToMyParrot(REQUEST_CONNECT_FOR_BUY);
				}
			}
		});
		// Start is visible only once the feature is purchased or promotion-activated, and it
		// finishes with RESULT_OK for the caller.
		mStartButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_OK);
				finish();
			}
		});

		FontUtils.applyFont(this, title);
		FontUtils.applyFont(this, mBuyButton);
		FontUtils.applyFont(this, mStartButton);
		mBuyButton.setBackground(ThemeTintDrawable.getTintedDrawable(this, mBuyButton.getBackground(),
				R.color.colorAccent));
		mStartButton.setBackground(ThemeTintDrawable.getTintedDrawable(this, mStartButton.getBackground(),
				R.color.colorAccent));
		icon.setImageDrawable(ThemeTintDrawable.getTintedDrawable(this, icon.getDrawable()));
		backButton.setImageDrawable(ThemeTintDrawable.getTintedDrawable(this, backButton.getDrawable()));

		// The root background is changed only from this callback, through applyUiTheme.
		mProductColor = new ProductColor(getApplicationContext());
		mProductColor.setOnThemeChangedListener(new ProductColor.OnThemeChangedListener() {
			@Override
			public void onThemeChanged() {
				applyUiTheme();
			}
		});
	}

	/**
	 * Attaching here means no callbacks while the screen is hidden; updateStartButton picks up
	 * purchase or promotion changes made while paused, which no callback reported.
	 */
	@Override
	protected void onResume() {
		super.onResume();

		mFlightPlanRegistrationManager.addListener(mFlightPlanRegistrationListener);
		mModelStore.addListener(mModelStoreListener);

		updateStartButton();
	}

	@Override
	protected void onPause() {
		super.onPause();

		mModelStore.removeListener(mModelStoreListener);
		mFlightPlanRegistrationManager.removeListener(mFlightPlanRegistrationListener);
	}

	/**
	 * Each login request code resumes the action that triggered the login, but only on RESULT_OK;
	 * a cancelled login leaves the screen as it was. When the promo code screen reports
	 * RESULT_DRONE_CHANGED, this screen closes too.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
			case REQUEST_PROMO_CODE:
				if (resultCode == FlightPlanPromoCodeActivity.RESULT_DRONE_CHANGED) {
					finish();
				}
				break;
			case REQUEST_CONNECT_FOR_BUY:
				if (resultCode == RESULT_OK) {
					mFlightPlanRegistrationManager.purchase(this);
				}
				break;
			case REQUEST_CONNECT_FOR_START_TRIAL:
				if (resultCode == RESULT_OK) {
					doStartTrial();
				}
				break;
			case REQUEST_CONNECT_FOR_ENTER_PROMO_CODE:
				if (resultCode == RESULT_OK) {
					startActivityForResult(
							new Intent(this, FlightPlanPromoCodeActivity.class),
							REQUEST_PROMO_CODE);
				}
				break;
			// Results arriving with request code 200 are passed, with their data intent, to
			// PurchaseManager.
			case 200:
				// result of the purchase flow
				mPurchaseManager.handleActivityResult(requestCode, resultCode, data);
				break;
		}
	}

	private void applyUiTheme() {
		mRootLayout.setBackground(mProductColor.getProductBackgroundDrawable());
	}

	/**
	 * Exactly one of the two buttons is visible: Start when purchased or a promotion is active,
	 * Buy otherwise; trial state alone never shows Start.
	 */
	private void updateStartButton() {
		if (mFlightPlanRegistrationManager.isPurchased() || mFlightPlanRegistrationManager.isPromotionActivated()) {
			mBuyButton.setVisibility(View.GONE);
			mStartButton.setVisibility(View.VISIBLE);
		} else {
			mBuyButton.setVisibility(View.VISIBLE);
			mStartButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Without internet, the login screen is not opened and the pending action is dropped; a
	 * snackbar offers the Wi-Fi settings, and the user must tap the action again afterwards.
	 */
	private void loginToMyParrot(int requestCode) {
		if (mMyParrotManager.isInternetAvailable()) {
			startActivityForResult(new Intent(this, MyParrotLoginActivity.class), requestCode);
		} else {
			Snackbar.make(mRootLayout, R.string.connect_to_internet, Snackbar.LENGTH_LONG)
					.setAction(R.string.settings, new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
						}
					}).show();
		}
	}

	/**
	 * The flag is set and the pages refreshed before the request, so pages show status 12 at once;
	 * the result arrives through onTrialStartEnded.
	 */
	private void doStartTrial() {
		mStartingTrial = true;
		mPagerAdapter.updatePages();
		mFlightPlanRegistrationManager.startTrial();
	}

	/*
	 * RegistrationPageListener implementation
	 */

	@Override
	public void startTrial() {
		// Called from a page; without an account, login runs first and onActivityResult calls
		// doStartTrial on success.
		if (mMyParrotManager.isUserConnected()) {
			doStartTrial();
		} else {
			loginToMyParrot(REQUEST_CONNECT_FOR_START_TRIAL);
		}
	}

	@Override
	public void continueTrial() {
		// Ends the screen the same way as the Start button.
		setResult(RESULT_OK);
		finish();
	}

	@Override
	public void enterPromoCode() {
		// Login-first like the other actions; either path opens the promo screen with
		// REQUEST_PROMO_CODE, so its RESULT_DRONE_CHANGED is always caught.
		if (mMyParrotManager.isUserConnected()) {
			startActivityForResult(
					new Intent(this, FlightPlanPromoCodeActivity.class),
					REQUEST_PROMO_CODE);
		} else {
			loginToMyParrot(REQUEST_CONNECT_FOR_ENTER_PROMO_CODE);
		}
	}

	// Status codes as interpreted by RegistrationPageFragment
	@Override
	public int getStatus() {
		// Checks run in priority order and the first match wins: an empty cpu id gives 0 before
		// anything else is read, and a purchased drone with a promotion also active gives 1.
		if (TextUtils.isEmpty(mDroneModel.getCpuId())) {
			return 0;
		}

		if (mFlightPlanRegistrationManager.isPurchased()) {
			return 1;
		}

		if (mFlightPlanRegistrationManager.isPromotionActivated()) {
			return 2;
		}

		if (!mFlightPlanRegistrationManager.isTrialAvailable()) {
			return 3;
		}

		// Reached only when the feature is neither purchased nor promoted and a trial is still
		// available.
		if (mStartingTrial) {
			return 12;
		}

		// checkTrialValid results 0 and 1 map to 10 and 11; any other value falls through to the
		// registration check.
		switch (mFlightPlanRegistrationManager.checkTrialValid()) {
			case 0:
				return 10;
			case 1:
				return 11;
		}

		// For example, if checkTrialValid returns 2 and checkRegistration returns 2, the status is
		// 13; a checkRegistration value other than 0, 1 or 2 ends in the default 10.
		switch (mFlightPlanRegistrationManager.checkRegistration()) {
			case 0:
			case 1:
				return -1;

			case 2:
				return 13;
		}

		return 10;
	}

	/**
	 * Error codes other than 0 and 1 show nothing.
	 */
	private void displayTrialStartErrorIfAny(int errorCode) {
		switch (errorCode) {
			case 0:
				// no internet connection
				Snackbar.make(mRootLayout, R.string.connect_to_internet, Snackbar.LENGTH_LONG)
						.setAction(R.string.settings, new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
							}
						}).show();
				break;
			case 1:
				Snackbar.make(mRootLayout, R.string.generic_error_message, Snackbar.LENGTH_LONG).show();
				break;
		}
	}

	/**
	 * Tracks the fragments currently held by the pager so updatePages can refresh them;
	 * FragmentPagerAdapter can reuse a fragment already in the FragmentManager without calling
	 * getItem, which is why tracking happens in instantiateItem and not in getItem.
	 */
	private static class FlightPlanRegistrationAdapter extends FragmentPagerAdapter {
		private SparseArray<RegistrationPageFragment> mCreatedFragments = new SparseArray<>();

		public FlightPlanRegistrationAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			// Builds a new page from the arrays at this position, with null as the last argument.
			return RegistrationPageFragment.newInstance(IMAGES[position],
					VIDEOS[position], TITLES[position], CONTENTS[position], null);
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			RegistrationPageFragment fragment = (RegistrationPageFragment)
					super.instantiateItem(container, position);
			// Keyed by position so destroyItem can drop the page and updatePages stops refreshing
			// it.
			mCreatedFragments.put(position, fragment);
			return fragment;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			super.destroyItem(container, position, object);
			mCreatedFragments.remove(position);
		}

		@Override
		public int getCount() {
			return PAGE_COUNT;
		}

		/**
		 * Only pages the pager currently holds are refreshed.
		 */
		private void updatePages() {
			int pageCount = mCreatedFragments.size();
			for (int i = 0; i < pageCount; i++) {
				mCreatedFragments.valueAt(i).updateStatus();
			}
		}
	}
}
