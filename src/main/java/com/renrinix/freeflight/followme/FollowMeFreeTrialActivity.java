/*
 * Presents a three-page swipeable introduction to the follow-me feature and drives its unlock
 * flows: starting a trial, entering a promo code and buying. Page fragments call back through the
 * RegistrationPageListener methods. Actions that need a MyParrot account first open the login
 * screen with their own request code, and onActivityResult resumes that action when login returns
 * RESULT_OK. Registration events from the follow-me registration manager refresh the live pages
 * and the start button. A model-store listener closes the screen if the drone it was opened for
 * goes away, and both listeners are attached only between onResume and onPause.
 */
package com.renrinix.freeflight.followme;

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

public class FollowMeFreeTrialActivity extends AppCompatActivity implements RegistrationPageFragment.RegistrationPageListener {

    private static final String TAG = "FF4.FM.FreeTrialAct";

    /**
     * Passed unchanged to every page fragment as its link target.
     */
    private static final String LINK_URL = "https://community.drone-vendor.example/t5/Knowledge-Base/Recommended-devices/ta-p/152420";

    /**
     * TITLES, CONTENTS and IMAGES are indexed by page position, so getItem reads entry n of each
     * for page n and each array must hold at least PAGE_COUNT entries.
     */
    @StringRes
    private static final int[] TITLES = {R.string.registration_follow_me_page_1_title, R.string.registration_follow_me_page_3_title, R.string.registration_follow_me_page_4_title};
    @StringRes
    private static final int[] CONTENTS = {R.string.registration_follow_me_page_1_content, R.string.registration_follow_me_page_3_content, R.string.registration_follow_me_page_4_content};
    @DrawableRes
    private static final int[] IMAGES = {R.drawable.follow_me_registration_page_1, R.drawable.follow_me_registration_page_3, R.drawable.follow_me_registration_page_4};
    /**
     * Indexed by page position like the arrays above; only position 0 carries a video id, and the
     * other pages pass null to the fragment.
     */
    @NonNull
    private static final String[] VIDEOS = {"fE37Jr1c-tM", null, null, null};

    /**
     * Returned by the adapter's getCount; raising it without extending TITLES, CONTENTS and IMAGES
     * makes getItem throw ArrayIndexOutOfBoundsException.
     */
    private static final int PAGE_COUNT = 3;

    /**
     * Request codes for startActivityForResult; each REQUEST_CONNECT_ code tags a MyParrot login
     * so onActivityResult knows which action to resume once the user is signed in.
     */
    private static final int REQUEST_PROMO_CODE = 1;
    private static final int REQUEST_CONNECT_FOR_BUY = 2;
    private static final int REQUEST_CONNECT_FOR_START_TRIAL = 3;
    private static final int REQUEST_CONNECT_FOR_ENTER_PROMO_CODE = 4;

    private View mRootLayout;
    private ViewPager mViewPager;
    private Button mBuyButton;
    private Button mStartButton;
    private FollowMeRegistrationAdapter mPagerAdapter;

    private ModelStore mModelStore;
    private DroneModel mDroneModel;
    private MyParrotManager mMyParrotManager;
    private PurchaseManager mPurchaseManager;
    private FollowMeRegistrationManager mFollowMeRegistrationManager;

    private ProductColor mProductColor;

    private boolean mStartingTrial;

    @NonNull
    private final RegistrationManager.RegistrationListener mFollowMeRegistrationListener = new RegistrationManager.RegistrationListener() {
        @Override
        public void onTrialStartEnded(int errorCode) {
            mStartingTrial = false;
            mPagerAdapter.updatePages();
            // Only codes 0 and 1 produce a message, as chosen in displayTrialStartErrorIfAny.
            displayTrialStartErrorIfAny(errorCode);
        }

        @Override
        public void onPromotionStartEnded(int errorCode) {
            // A promotion may now be active, which updateStartButton turns into a visible start
            // button.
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

    @NonNull
    private final ModelStore.Listener mModelStoreListener = new ModelStore.Listener() {
        @Override
        public void onModelChange(@Nullable Model model) {
            // A null model (disconnect) or any other instance than the one captured in onCreate
            // closes the screen; the comparison is by reference, so a new model object counts as a
            // change.
            if (model == null || model != mDroneModel) {
                finish();
            }
        }
    };

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_follow_me_free_trial);

        CoreManager coreManager = CoreManager.getInstance();

        mMyParrotManager = coreManager.getMyParrotManager();
        mFollowMeRegistrationManager = coreManager.getFollowMeRegistrationManager();
        mPurchaseManager = coreManager.getPurchaseManager();
        mModelStore = coreManager.getModelStore();
        // The cast assumes the current model is a DroneModel; this reference is later used by
        // getStatus and by the identity check in the model-store listener.
        mDroneModel = (DroneModel) mModelStore.getModel();

        // Runs before the registration listener is attached in onResume, so only callbacks
        // delivered after onResume reach this screen.
        mFollowMeRegistrationManager.performRegistrationCheck();

        mRootLayout = findViewById(R.id.layout_follow_me_free_trial);
        mViewPager = (ViewPager) findViewById(R.id.viewpager_follow_me_free_trial);
        final ViewPagerIndicator viewPagerIndicator = (ViewPagerIndicator) findViewById(R.id.viewpagerindicator_follow_me_free_trial);

        mPagerAdapter = new FollowMeRegistrationAdapter(getSupportFragmentManager());
        mViewPager.setAdapter(mPagerAdapter);
        // All three pager callbacks are forwarded so the indicator follows both drags and settled
        // pages.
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

        TextView title = (TextView) findViewById(R.id.text_follow_me_free_trial_title);
        TextView subtitle = (TextView) findViewById(R.id.text_follow_me_free_trial_subtitle);
        ImageView icon = (ImageView) findViewById(R.id.image_follow_me_free_trial_icon);
        ImageButton backButton = (ImageButton) findViewById(R.id.button_follow_me_back);

        mBuyButton = (Button) findViewById(R.id.button_buy_follow_me);
        mStartButton = (Button) findViewById(R.id.button_follow_me_start);

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ActivityLifeCycle.onBackPressed(FollowMeFreeTrialActivity.this);
            }
        });

        mBuyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Purchasing needs a signed-in MyParrot user; otherwise login runs first and
                // REQUEST_CONNECT_FOR_BUY resumes the purchase in onActivityResult.
                if (mMyParrotManager.isUserConnected()) {
                    mFollowMeRegistrationManager.purchase(FollowMeFreeTrialActivity.this);
                } else {
                    loginToMyParrot(REQUEST_CONNECT_FOR_BUY);
                }
            }
        });

        mStartButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Returns RESULT_OK to the launching activity, the same result continueTrial
                // sends.
                setResult(RESULT_OK);
                finish();
            }
        });

        FontUtils.applyFont(this, title);
        FontUtils.applyFont(this, subtitle);
        FontUtils.applyFont(this, mBuyButton);
        FontUtils.applyFont(this, mStartButton);

        // The two buttons are tinted with the accent color, while the icon and back arrow get
        // ThemeTintDrawable's default tint.
        mBuyButton.setBackground(ThemeTintDrawable.getTintedDrawable(this, mBuyButton.getBackground(), R.color.colorAccent));
        mStartButton.setBackground(ThemeTintDrawable.getTintedDrawable(this, mStartButton.getBackground(), R.color.colorAccent));
        icon.setImageDrawable(ThemeTintDrawable.getTintedDrawable(this, icon.getDrawable()));
        backButton.setImageDrawable(ThemeTintDrawable.getTintedDrawable(this, backButton.getDrawable()));

        // The root background is set only when ProductColor reports a theme change; onCreate never
        // calls applyUiTheme directly.
        mProductColor = new ProductColor(getApplicationContext());
        mProductColor.setOnThemeChangedListener(new ProductColor.OnThemeChangedListener() {
            @Override
            public void onThemeChanged() {
                applyUiTheme();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        mFollowMeRegistrationManager.addListener(mFollowMeRegistrationListener);
        mModelStore.addListener(mModelStoreListener);

        // Buttons are refreshed on every resume because purchase or promotion state may have
        // changed while the login or promo code screen was in front.
        updateStartButton();
    }

    @Override
    protected void onPause() {
        super.onPause();

        mModelStore.removeListener(mModelStoreListener);
        mFollowMeRegistrationManager.removeListener(mFollowMeRegistrationListener);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The REQUEST_CONNECT_ branches resume the action the user asked for before login; any
        // result other than RESULT_OK, such as a cancelled login, drops that action without a
        // message.
        switch (requestCode) {
            case REQUEST_PROMO_CODE:
                if (resultCode == FollowMePromoCodeActivity.RESULT_DRONE_CHANGED) {
                    // The drone changed while the promo code screen was shown
                    finish();
                }
                break;

            case REQUEST_CONNECT_FOR_BUY:
                if (resultCode == RESULT_OK) {
                    mFollowMeRegistrationManager.purchase(FollowMeFreeTrialActivity.this);
                }
                break;

            case REQUEST_CONNECT_FOR_START_TRIAL:
                if (resultCode == RESULT_OK) {
                    doStartTrial();
                }
                break;

            case REQUEST_CONNECT_FOR_ENTER_PROMO_CODE:
                if (resultCode == RESULT_OK) {
                    // Login succeeded, so the promo code screen opens with REQUEST_PROMO_CODE, as
                    // enterPromoCode does for a user who is already connected.
                    startActivityForResult(new Intent(FollowMeFreeTrialActivity.this, FollowMePromoCodeActivity.class), REQUEST_PROMO_CODE);
                }
                break;

            // Results for request code 200 go to the purchase manager together with the request
            // code itself.
            case 200:
                mPurchaseManager.handleActivityResult(requestCode, resultCode, data);
                break;

            default:
                break;
        }
    }

    private void applyUiTheme() {
        mRootLayout.setBackground(mProductColor.getProductBackgroundDrawable());
    }

    private void updateStartButton() {
        // The start button shows only when the feature is purchased or a promotion is active; the
        // buy button is set to GONE in both branches.
        if (mFollowMeRegistrationManager.isPurchased() || mFollowMeRegistrationManager.isPromotionActivated()
        ) {
            mBuyButton.setVisibility(View.GONE);
            mStartButton.setVisibility(View.VISIBLE);
        } else {
            mBuyButton.setVisibility(View.GONE);
            mStartButton.setVisibility(View.GONE);
        }
    }

    /**
     * Opens MyParrot login with the caller's request code so onActivityResult can resume the right
     * action; without internet it shows a snackbar whose action opens Wi-Fi settings, and the
     * action is not kept.
     */
    private void loginToMyParrot(int requestCode) {
        if (mMyParrotManager.isInternetAvailable()) {
            startActivityForResult(new Intent(FollowMeFreeTrialActivity.this, MyParrotLoginActivity.class), requestCode);
        } else {
            Snackbar.make(mRootLayout, R.string.connect_to_internet, Snackbar.LENGTH_LONG)
                    .setAction(R.string.settings, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                        }
                    })
                    .show();
        }
    }

    private void doStartTrial() {
        // Pages are refreshed before the manager call, and the outcome arrives later through
        // onTrialStartEnded, which resets this flag.
        mStartingTrial = true;
        mPagerAdapter.updatePages();
        mFollowMeRegistrationManager.startTrial();
    }

    @Override
    public void startTrial() {
        // Called by a page fragment: a signed-in user starts the trial at once, otherwise login
        // runs and REQUEST_CONNECT_FOR_START_TRIAL leads back to doStartTrial.
        if (mMyParrotManager.isUserConnected()) {
            doStartTrial();
        } else {
            loginToMyParrot(REQUEST_CONNECT_FOR_START_TRIAL);
        }
    }

    @Override
    public void continueTrial() {
        // Ends the screen with RESULT_OK, exactly like the start button.
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public void enterPromoCode() {
        // Without a signed-in user, login runs first and REQUEST_CONNECT_FOR_ENTER_PROMO_CODE
        // opens the promo code screen afterwards.
        if (mMyParrotManager.isUserConnected()) {
            startActivityForResult(new Intent(FollowMeFreeTrialActivity.this, FollowMePromoCodeActivity.class), REQUEST_PROMO_CODE);
        } else {
            loginToMyParrot(REQUEST_CONNECT_FOR_ENTER_PROMO_CODE);
        }
    }

    @Override
    public int getStatus() {
        // Checked in order, so the first match wins: an empty or null CPU id gives 0 even when the
        // feature is purchased, then purchased gives 1, an active promotion 2, anything else 3.
        // Example: CPU id present, not purchased, promotion active returns 2.
        return TextUtils.isEmpty(mDroneModel.getCpuId()) ? 0 :
                mFollowMeRegistrationManager.isPurchased() ? 1 :
                        mFollowMeRegistrationManager.isPromotionActivated() ? 2 :
                                3;
    }

    private void displayTrialStartErrorIfAny(int errorCode) {
        // Code 0 shows the connect-to-internet snackbar with a Wi-Fi settings shortcut, code 1 a
        // generic error, and any other code shows nothing.
        switch (errorCode) {
            case 0:
                Snackbar.make(mRootLayout, R.string.connect_to_internet, Snackbar.LENGTH_LONG)
                        .setAction(R.string.settings, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                            }
                        })
                        .show();
                break;

            case 1:
                Snackbar.make(mRootLayout, R.string.generic_error_message, Snackbar.LENGTH_LONG).show();
                break;

            default:
                break;
        }
    }

    /**
     * FragmentPagerAdapter keeps its fragments in the FragmentManager, so super.instantiateItem
     * can return an existing fragment without calling getItem; mCreatedFragments mirrors whichever
     * page fragments are currently attached so updatePages can reach them.
     */
    private static class FollowMeRegistrationAdapter extends FragmentPagerAdapter {

        @NonNull
        private SparseArray<RegistrationPageFragment> mCreatedFragments = new SparseArray<>();

        public FollowMeRegistrationAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // A fresh fragment is built from the per-position arrays; this runs only when the
            // FragmentManager holds no fragment for that page yet.
            return RegistrationPageFragment.newInstance(IMAGES[position], VIDEOS[position], TITLES[position], CONTENTS[position], LINK_URL);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            RegistrationPageFragment fragment = (RegistrationPageFragment) super.instantiateItem(container, position);
            // Recording after super means reused fragments, which bypass getItem, are tracked as
            // well.
            mCreatedFragments.put(position, fragment);
            return fragment;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
            // Dropping the entry stops updatePages from calling a fragment the pager has released.
            mCreatedFragments.remove(position);
        }

        @Override
        public int getCount() {
            return PAGE_COUNT;
        }

        private void updatePages() {
            // Only tracked fragments are refreshed; before any page is created the count is 0 and
            // the loop does nothing.
            int count = mCreatedFragments.size();
            for (int i = 0; i < count; i++) {
                mCreatedFragments.valueAt(i).updateStatus();
            }
        }
    }
}
