/*
 * Lets the user type a follow-me promo code for the connected drone and reports the outcome to the
 * launching activity. The embedded RegistrationEnterPromoCodeFragment is given the drone's product
 * details and hands back the code, which goes to the follow-me registration manager. The manager's
 * onPromotionStartEnded callback then drives the snackbar, the continue button and the fragment's
 * own state. Leaving through back gives RESULT_CANCELED, through continue RESULT_OK, and a drone
 * change RESULT_DRONE_CHANGED; listeners are attached only between onResume and onPause.
 */
package com.renrinix.freeflight.followme;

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

public class FollowMePromoCodeActivity extends AppCompatActivity implements RegistrationEnterPromoCodeFragment.RegistrationEnterPromoCodeListener {

    /**
     * Custom result code that FollowMeFreeTrialActivity answers by closing itself; it must differ
     * from RESULT_OK (-1) and RESULT_CANCELED (0).
     */
    public static final int RESULT_DRONE_CHANGED = 23;

    private FollowMeRegistrationManager mRegistrationManager;
    @Nullable
    private ModelStore mModelStore;
    @Nullable
    private DroneModel mDroneModel;
    private RegistrationEnterPromoCodeFragment mPromoCodeFragment;
    private View mRootLayout;
    private Button mContinueButton;

    private ProductColor mProductColor;

    @NonNull
    private final RegistrationManager.RegistrationListener mRegistrationListener = new RegistrationManager.RegistrationListener() {
        @Override
        public void onTrialStartEnded(int errorCode) {
            // Do nothing
        }

        @Override
        public void onPromotionStartEnded(int errorCode) {
            switch (errorCode) {
                // Code -1 reveals the continue button so the user can leave with RESULT_OK, code 0
                // offers Wi-Fi settings, and other codes get no message here.
                case -1:
                    mContinueButton.setVisibility(View.VISIBLE);
                    break;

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

                default:
                    break;
            }

            // Forwarded for every code, after the activity's own handling, so the fragment can
            // update its own state.
            mPromoCodeFragment.onPromotionStartEnded(errorCode);
        }

        @Override
        public void onRegistrationInformationChanged() {
            // Do nothing
        }

        @Override
        public void onPurchaseInformationChanged() {
            // Do nothing
        }
    };

    @NonNull
    private final ModelStore.Listener mModelStoreListener = new ModelStore.Listener() {
        @Override
        public void onModelChange(@Nullable Model model) {
            if (model == null || model != mDroneModel) {
                // Drone changed or disconnected
                setResult(RESULT_DRONE_CHANGED);
                finish();
            }
        }
    };

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_follow_me_enter_promo_code);

        CoreManager coreManager = CoreManager.getInstance();

        mModelStore = coreManager.getModelStore();
        mRegistrationManager = coreManager.getFollowMeRegistrationManager();
        // Captured once; the model-store listener compares later models against this reference.
        mDroneModel = (DroneModel) mModelStore.getModel();

        mRootLayout = findViewById(R.id.layout_follow_me_promo_code_root);
        ImageButton backButton = (ImageButton) findViewById(R.id.button_follow_me_promo_code_back);
        TextView title = (TextView) findViewById(R.id.text_follow_me_promo_code_title);
        TextView subtitle = (TextView) findViewById(R.id.text_follow_me_promo_code_subtitle);
        ImageView icon = (ImageView) findViewById(R.id.image_follow_me_promo_code_icon);
        mContinueButton = (Button) findViewById(R.id.button_follow_me_promo_code_continue);
        // The fragment is declared in the layout, so it exists once setContentView returns and can
        // be given the product details right away.
        mPromoCodeFragment = (RegistrationEnterPromoCodeFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_follow_me_promo_code);

        mPromoCodeFragment.setProductInfos(mDroneModel.getProduct(), mDroneModel.getName(), mDroneModel.getProductSerial());

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back leaves with RESULT_CANCELED, which the free trial screen ignores, so it
                // stays open.
                setResult(RESULT_CANCELED);
                finish();
            }
        });

        mContinueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_OK);
                finish();
            }
        });

        FontUtils.applyFont(this, mContinueButton);
        FontUtils.applyFont(this, title);
        FontUtils.applyFont(this, subtitle);

        // The continue button gets the accent tint, while the back arrow and icon get
        // ThemeTintDrawable's default tint.
        mContinueButton.setBackground(ThemeTintDrawable.getTintedDrawable(this, mContinueButton.getBackground(), R.color.colorAccent));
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

    @Override
    protected void onResume() {
        super.onResume();

        // Paired with the removals in onPause, so no callback reaches this activity while it is
        // paused.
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

    // Callbacks for RegistrationEnterPromoCodeFragment
    @Override
    public void sendPromoCode(@NonNull String promoCode) {
        // The outcome is handled by onPromotionStartEnded on mRegistrationListener, and only while
        // this activity is resumed.
        mRegistrationManager.startPromotion(promoCode);
    }

    // Callbacks for RegistrationEnterPromoCodeFragment
    @Override
    public void requestUpdate() {
        // Re-sends the same product, name and serial used in onCreate, and is skipped when no
        // drone model is held.
        if (mDroneModel != null) {
            mPromoCodeFragment.setProductInfos(mDroneModel.getProduct(), mDroneModel.getName(), mDroneModel.getProductSerial());
        }
    }
}
