/*
 * Shows a one-page pager describing the flight director feature, with buttons to buy it, start a
 * trial or enter a promo code, and returns RESULT_OK to the caller once the user chooses to
 * continue. Any action that needs an account first checks the login state. If the user is not
 * logged in, it launches the login screen with a request code, and onActivityResult resumes that
 * action when login succeeds. The registration and model-store listeners are attached in onResume
 * and removed in onPause. While attached, registration changes refresh the live pages and the
 * buy/start buttons, and a drone change closes the screen. getStatus, from the page listener
 * interface, turns drone and registration state into the status code the pages read.
 */
package com.renrinix.freeflight.flightdirector.activity;

import android.content.Intent;
import android.os.Bundle;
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
import com.renrinix.freeflight.flightdirector.util.FlightDirectorRegistrationManager;
import com.renrinix.freeflight.myparrot.MyParrotLoginActivity;
import com.renrinix.freeflight.myparrot.MyParrotManager;
import com.renrinix.freeflight.piloting.ui.util.ProductColor;
import com.renrinix.freeflight.registration.RegistrationPageFragment;
import com.renrinix.freeflight.util.ActivityLifeCycle;
import com.renrinix.freeflight.util.ui.FontUtils;
import com.renrinix.freeflight.util.ui.ThemeTintDrawable;
import com.renrinix.freeflight.view.ViewPagerIndicator;

public class FlightDirectorFreeTrialActivity extends AppCompatActivity implements RegistrationPageFragment.RegistrationPageListener
{
    private static final String TAG = "FF4.FD.FreeTrialAct";

    /**
     * getItem indexes the four parallel arrays below by pager position, so raising this count
     * needs a matching entry added to each array.
     */
    private static final int PAGE_COUNT = 1;
    /**
     * Request codes for startActivityForResult. Each CONNECT code records which action to resume
     * after login, so all must differ from each other and from the literal 200 that
     * onActivityResult treats as a billing result.
     */
    private static final int REQUEST_PROMO_CODE = 1;
    private static final int REQUEST_CONNECT_FOR_BUY = 2;
    private static final int REQUEST_CONNECT_FOR_START_TRIAL = 3;
    private static final int REQUEST_CONNECT_FOR_ENTER_PROMO_CODE = 4;

    /**
     * Per-page resources in the same order as the other arrays; position 0 uses the first entry of
     * each.
     */
    @StringRes
    private static final int[] TITLES = new int[] { R.string.flight_director_flight_director_title };
    @StringRes
    private static final int[] CONTENTS = new int[] { R.string.flight_director_in_app_description };
    @DrawableRes
    private static final int[] IMAGES = new int[] { R.drawable.whats_new_flight_director };
    @NonNull
    private static final String[] VIDEOS = new String[] { null};

    private ViewPager mViewPager;
    private FlightDirectorRegistrationAdapter mPagerAdapter;
    private MyParrotManager mMyParrotManager;
    private PurchaseManager mPurchaseManager;
    private View mRootLayout;
    private Button mBuyButton;
    private Button mStartButton;
    /**
     * Set by doStartTrial just before the trial request and cleared in onTrialStartEnded. While
     * true, getStatus returns 12 without querying trial validity.
     */
    private boolean mStartingTrial;
    private ProductColor mProductColor;
    @NonNull
    private final RegistrationManager.RegistrationListener mFlightDirectorRegistrationListener = new RegistrationManager.RegistrationListener()
    {
        @Override
        public void onTrialStartEnded(int status)
        {
            // Cleared before updatePages so the pages re-read a status that no longer takes the
            // in-progress branch of getStatus.
            FlightDirectorFreeTrialActivity.this.mStartingTrial = false;
            mPagerAdapter.updatePages();
            displayTrialStartErrorIfAny(status);
        }

        @Override
        public void onPromotionStartEnded(int status)
        {
            mPagerAdapter.updatePages();

            updateStartButton();
        }

        @Override
        public void onRegistrationInformationChanged()
        {
            mPagerAdapter.updatePages();
            updateStartButton();
        }

        @Override
        public void onPurchaseInformationChanged()
        {
            mPagerAdapter.updatePages();
            updateStartButton();
        }
    };

    private FlightDirectorRegistrationManager mFlightDirectorRegistrationManager;
    private ModelStore mModelStore;

    @NonNull
    private final ModelStore.Listener mModelStoreListener = new ModelStore.Listener()
    {
        @Override
        public void onModelChange(@Nullable Model model)
        {
            if (model == null || model != mDroneModel)
            {
                finish();
            }
        }
    };
    /**
     * Captured once in onCreate; getStatus dereferences it without a null check.
     */
    private DroneModel mDroneModel;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_flight_director_free_trial);

        CoreManager coreManager = CoreManager.getInstance();
        mMyParrotManager = coreManager.getMyParrotManager();
        mFlightDirectorRegistrationManager = coreManager.getFlightDirectorRegistrationManager();
        mPurchaseManager = coreManager.getPurchaseManager();
        mModelStore = coreManager.getModelStore();
        // Keeps the current model instance so the store listener can detect a replacement by
        // identity.
        mDroneModel = (DroneModel) mModelStore.getModel();

        // Runs at creation, but the registration listener is only attached in onResume, which
        // calls updateStartButton itself to catch the state at that point.
        mFlightDirectorRegistrationManager.performRegistrationCheck();

        this.mRootLayout = findViewById(R.id.layout_flight_director_free_trial);
        this.mViewPager = (ViewPager) findViewById(R.id.viewpager_flight_director_free_trial);
        final ViewPagerIndicator viewPagerIndicator = (ViewPagerIndicator) findViewById(R.id.viewpagerindicator_flight_director_free_trial);

        mPagerAdapter = new FlightDirectorRegistrationAdapter(getSupportFragmentManager());
        mViewPager.setAdapter(mPagerAdapter);
        // Forwards every pager event to the indicator so its position tracks swipes.
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener()
        {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
            {
                viewPagerIndicator.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }

            @Override
            public void onPageSelected(int position)
            {
                viewPagerIndicator.onPageSelected(position);
            }

            @Override
            public void onPageScrollStateChanged(int state)
            {
                viewPagerIndicator.onPageScrollStateChanged(state);
            }
        });
        viewPagerIndicator.setPagerAdapter(mPagerAdapter);

        TextView title = (TextView) findViewById(R.id.text_flight_director_free_trial_title);
        ImageView icon = (ImageView) findViewById(R.id.image_flight_director_free_trial_icon);
        ImageButton backButton = (ImageButton) findViewById(R.id.button_flight_director_back);

        this.mBuyButton = (Button) findViewById(R.id.button_buy_flight_director);
        this.mStartButton = (Button) findViewById(R.id.button_flight_director_start);

        backButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                ActivityLifeCycle.onBackPressed(FlightDirectorFreeTrialActivity.this);
            }
        });

        this.mBuyButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // When not logged in, login runs with REQUEST_CONNECT_FOR_BUY, and
                // onActivityResult calls purchase only if login returns RESULT_OK.
                if (FlightDirectorFreeTrialActivity.this.mMyParrotManager.isUserConnected())
                {
                    mFlightDirectorRegistrationManager.purchase(FlightDirectorFreeTrialActivity.this);
                }
                else
                {
                    loginToMyParrot(REQUEST_CONNECT_FOR_BUY);
                }
            }
        });

        this.mStartButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Same outcome as continueTrial: the caller receives RESULT_OK.
                setResult(RESULT_OK);
                finish();
            }
        });

        FontUtils.applyFont(this, title);
        FontUtils.applyFont(this, this.mBuyButton);
        FontUtils.applyFont(this, this.mStartButton);

        this.mBuyButton.setBackground(ThemeTintDrawable.getTintedDrawable(this, this.mBuyButton.getBackground(), R.color.colorAccent));
        this.mStartButton.setBackground(ThemeTintDrawable.getTintedDrawable(this, this.mStartButton.getBackground(), R.color.colorAccent));
        icon.setImageDrawable(ThemeTintDrawable.getTintedDrawable(this, icon.getDrawable()));
        backButton.setImageDrawable(ThemeTintDrawable.getTintedDrawable(this, backButton.getDrawable()));

        // The root background is set only from this theme-change callback; onCreate never calls
        // applyUiTheme directly.
        this.mProductColor = new ProductColor(getApplicationContext());
        this.mProductColor.setOnThemeChangedListener(new ProductColor.OnThemeChangedListener()
        {
            @Override
            public void onThemeChanged()
            {
                applyUiTheme();
            }
        });
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        this.mFlightDirectorRegistrationManager.addListener(this.mFlightDirectorRegistrationListener);
        mModelStore.addListener(mModelStoreListener);

        // Re-evaluated on each resume because the listener was detached while paused, for example
        // while the promo code screen was on top.
        updateStartButton();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Mirrors the registration in onResume so no callback updates views while this activity is
        // paused.
        mModelStore.removeListener(mModelStoreListener);
        this.mFlightDirectorRegistrationManager.removeListener(this.mFlightDirectorRegistrationListener);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Each CONNECT branch resumes its action only on RESULT_OK; a cancelled login leaves the
        // screen unchanged.
        switch (requestCode)
        {
            case REQUEST_PROMO_CODE:
                // When the promo screen reports a changed drone, this screen closes too. Other
                // results rely on the listeners and onResume to refresh the state.
                if (resultCode == FlightDirectorPromoCodeActivity.RESULT_DRONE_CHANGED)
                {
                    finish();
                }
                break;
            case REQUEST_CONNECT_FOR_BUY:
                if (resultCode == RESULT_OK)
                {
                    mFlightDirectorRegistrationManager.purchase(this);
                }
                break;
            case REQUEST_CONNECT_FOR_START_TRIAL:
                if (resultCode == RESULT_OK)
                {
                    doStartTrial();
                }
                break;
            case REQUEST_CONNECT_FOR_ENTER_PROMO_CODE:
                if (resultCode == RESULT_OK)
                {
                    startActivityForResult(new Intent(this, FlightDirectorPromoCodeActivity.class), REQUEST_PROMO_CODE);
                }
                break;
            // Forwarded whatever the resultCode.
            case 200:
                // billing flow result
                this.mPurchaseManager.handleActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    private void applyUiTheme()
    {
        mRootLayout.setBackground(this.mProductColor.getProductBackgroundDrawable());
    }

    private void updateStartButton()
    {
        // Buy shows only when neither purchased nor promotion-activated. For example, a running
        // trial without purchase shows Buy and hides Start, while an active promotion alone shows
        // Start.
        if (!mFlightDirectorRegistrationManager.isPurchased() && !mFlightDirectorRegistrationManager.isPromotionActivated())
        {
            mBuyButton.setVisibility(View.VISIBLE);
            mStartButton.setVisibility(View.GONE);
        }
        else
        {
            mBuyButton.setVisibility(View.GONE);
            mStartButton.setVisibility(View.VISIBLE);
        }
    }

    private void loginToMyParrot(int requestCode)
    {
        // Without internet, a snackbar with a Wi-Fi settings shortcut appears instead, and the
        // requested action is dropped, so the user must tap again.
        if (mMyParrotManager.isInternetAvailable())
        {
            Intent intent = new Intent(FlightDirectorFreeTrialActivity.this, MyParrotLoginActivity.class);
            startActivityForResult(intent, requestCode);
        }
        else
        {
            Snackbar.make(mRootLayout, R.string.connect_to_internet, Snackbar.LENGTH_LONG)
                    .setAction(R.string.settings, new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            startActivity(new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS));
                        }
                    }).show();
        }
    }

    private void doStartTrial()
    {
        // The flag is set and pages are refreshed before the request, so pages show status 12
        // until onTrialStartEnded clears it.
        this.mStartingTrial = true;
        this.mPagerAdapter.updatePages();
        this.mFlightDirectorRegistrationManager.startTrial();
    }

    /* RegistrationPageFragment.RegistrationPageListener Implementation*/
    @Override
    public void startTrial()
    {
        // Same login gate as buying: when not logged in, onActivityResult calls doStartTrial after
        // a successful login with REQUEST_CONNECT_FOR_START_TRIAL.
        if (this.mMyParrotManager.isUserConnected())
        {
            this.doStartTrial();
        }
        else
        {
            this.loginToMyParrot(REQUEST_CONNECT_FOR_START_TRIAL);
        }
    }

    @Override
    public void continueTrial()
    {
        this.setResult(RESULT_OK);
        this.finish();
    }

    @Override
    public void enterPromoCode()
    {
        // When not logged in, a successful login with REQUEST_CONNECT_FOR_ENTER_PROMO_CODE opens
        // the promo screen under REQUEST_PROMO_CODE, so its drone-changed result is still handled.
        if (this.mMyParrotManager.isUserConnected())
        {
            Intent intent = new Intent(this, FlightDirectorPromoCodeActivity.class);
            this.startActivityForResult(intent, REQUEST_PROMO_CODE);
        }
        else
        {
            this.loginToMyParrot(REQUEST_CONNECT_FOR_ENTER_PROMO_CODE);
        }
    }

    // Maps the current drone and registration state to the page status code
    @Override
    public int getStatus()
    {
        int status;

        // Checks run in priority order, and the first match wins. An empty or null CPU id gives 0
        // even if purchased. Purchased gives 1 even with a promotion, and an active promotion
        // gives 2 even while a trial request is pending.
        if (TextUtils.isEmpty(mDroneModel.getCpuId()))
        {
            status = 0;
        }
        else if (this.mFlightDirectorRegistrationManager.isPurchased())
        {
            status = 1;
        }
        else if ( this.mFlightDirectorRegistrationManager.isPromotionActivated())
        {
            status = 2;
        }
        else if (mStartingTrial)
        {
            status = 12;
        }
        else
        {
            // Example: checkTrialValid returning 0 gives 10 and returning 1 gives 11. Any other
            // value falls through to checkRegistration, where 0 or 1 gives -1, 2 gives 13 and
            // anything else gives 10.
            switch (this.mFlightDirectorRegistrationManager.checkTrialValid())
            {
                case 0:
                    status = 10;
                    break;
                case 1:
                    status = 11;
                    break;
                default:
                    switch (this.mFlightDirectorRegistrationManager.checkRegistration())
                    {
                        case 0:
                        case 1:
                            status = -1;
                            break;
                        case 2:
                            status = 13;
                            break;
                        default:
                            status = 10;
                            break;
                    }
                    break;
            }
        }

        return status;
    }

    private void displayTrialStartErrorIfAny(int status)
    {
        // Only statuses 0 and 1 show a message; any other status shows nothing.
        switch (status)
        {
            case 0:
                Snackbar.make(mRootLayout, R.string.connect_to_internet, Snackbar.LENGTH_LONG)
                        .setAction(R.string.settings, new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View v)
                            {
                                startActivity(new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS));
                            }
                        }).show();
                break;
            case 1:
                Snackbar.make(mRootLayout, R.string.generic_error_message, Snackbar.LENGTH_LONG).show();
                break;
        }
    }

    /* FlightDirectorRegistrationAdapter Class */
    private static class FlightDirectorRegistrationAdapter extends FragmentPagerAdapter
    {
        /**
         * Keyed by pager position and holding only live fragments, so updatePages never reaches a
         * destroyed one.
         */
        private SparseArray<RegistrationPageFragment> mCreatedFragments = new SparseArray<>();

        public FlightDirectorRegistrationAdapter(FragmentManager fm)
        {
            super(fm);
        }

        @Override
        public Fragment getItem(int position)
        {
            // Builds page data from the arrays at this position, with an empty string as the final
            // argument.
            return RegistrationPageFragment.newInstance(IMAGES[position], VIDEOS[position], TITLES[position], CONTENTS[position], "");
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position)
        {
            // Tracking here rather than in getItem also captures fragments that
            // FragmentPagerAdapter reuses from the FragmentManager without calling getItem, such
            // as after recreation.
            RegistrationPageFragment fragment = (RegistrationPageFragment) super.instantiateItem(container, position);
            mCreatedFragments.put(position, fragment);
            return fragment;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object)
        {
            super.destroyItem(container, position, object);
            // Drops the entry after the base class removes the fragment, so later refreshes skip
            // it.
            mCreatedFragments.remove(position);
        }

        @Override
        public int getCount()
        {
            return PAGE_COUNT;
        }

        private void updatePages()
        {
            // Iterates by index with valueAt because SparseArray keys need not be contiguous.
            final int pageCount = mCreatedFragments.size();
            for (int i = 0; i < pageCount; ++i)
            {
                mCreatedFragments.valueAt(i).updateStatus();
            }
        }
    }
}
