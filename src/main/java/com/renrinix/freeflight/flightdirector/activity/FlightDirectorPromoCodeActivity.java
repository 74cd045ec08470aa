/*
 * Hosts a promo code entry fragment for the current drone. The fragment calls sendPromoCode, which
 * starts a promotion through the registration manager. The outcome arrives in
 * onPromotionStartEnded, which updates this screen and then forwards the status to the fragment.
 * The caller receives RESULT_OK from Continue, RESULT_CANCELED from Back, or RESULT_DRONE_CHANGED
 * when the store's model changes, and listeners are live only between onResume and onPause.
 */
package com.renrinix.freeflight.flightdirector.activity;

import android.content.Intent;
import android.os.Bundle;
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
import com.renrinix.freeflight.flightdirector.util.FlightDirectorRegistrationManager;
import com.renrinix.freeflight.piloting.ui.util.ProductColor;
import com.renrinix.freeflight.registration.RegistrationEnterPromoCodeFragment;
import com.renrinix.freeflight.util.ui.FontUtils;
import com.renrinix.freeflight.util.ui.ThemeTintDrawable;

public class FlightDirectorPromoCodeActivity extends AppCompatActivity
        implements RegistrationEnterPromoCodeFragment.RegistrationEnterPromoCodeListener
{
    /**
     * Returned when the drone changes; the free trial screen checks for it and finishes too. It
     * must differ from RESULT_OK (-1) and RESULT_CANCELED (0).
     */
    public static final int RESULT_DRONE_CHANGED = 23;
    private View mRootLayout;
    /**
     * Made visible in onPromotionStartEnded when the status is -1; no code here hides it again.
     */
    private Button mContinueButton;
    private FlightDirectorRegistrationManager mRegistrationManager;
    private RegistrationEnterPromoCodeFragment mPromoCodeFragment;
    private ProductColor mProductColor;

    @NonNull
    private final RegistrationManager.RegistrationListener mRegistrationListener = new RegistrationManager.RegistrationListener()
    {
        @Override
        public void onTrialStartEnded(int status)
        {
        }

        @Override
        public void onPromotionStartEnded(int status)
        {
            // Status -1 reveals Continue, 0 shows the internet snackbar with a Wi-Fi settings
            // shortcut, and any other status changes nothing here.
            switch (status)
            {
                case -1:
                    mContinueButton.setVisibility(View.VISIBLE);
                    break;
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
            }
            // Runs for every status after the local handling, so the fragment always hears the
            // outcome.
            mPromoCodeFragment.onPromotionStartEnded(status);
        }

        @Override
        public void onRegistrationInformationChanged()
        {

        }

        @Override
        public void onPurchaseInformationChanged()
        {

        }
    };

    @NonNull
    private final ModelStore.Listener mModelStoreListener = new ModelStore.Listener()
    {
        @Override
        public void onModelChange(@Nullable Model model)
        {
            // Compares by reference with the model captured in onCreate. The result is set before
            // finish so the caller's onActivityResult receives RESULT_DRONE_CHANGED.
            if (model == null || model != FlightDirectorPromoCodeActivity.this.mDroneModel)
            {
                FlightDirectorPromoCodeActivity.this.setResult(RESULT_DRONE_CHANGED);
                FlightDirectorPromoCodeActivity.this.finish();
            }
        }
    };

    @Nullable
    private ModelStore mModelStore;

    @Nullable
    private DroneModel mDroneModel;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_flight_director_enter_promo_code);

        final CoreManager coreManager = CoreManager.getInstance();
        this.mModelStore = coreManager.getModelStore();
        this.mRegistrationManager = coreManager.getFlightDirectorRegistrationManager();
        // Captured once; the store listener compares later models against this instance.
        this.mDroneModel = (DroneModel) mModelStore.getModel();

        this.mRootLayout = findViewById(R.id.layout_flight_director_promo_code_root);
        ImageButton backButton = (ImageButton) findViewById(R.id.button_flight_director_promo_code_back);
        TextView title = (TextView) findViewById(R.id.text_flight_director_promo_code_title);
        ImageView icon = (ImageView) findViewById(R.id.image_flight_director_promo_code_icon);
        this.mContinueButton = (Button) findViewById(R.id.button_flight_director_promo_code_continue);
        // The fragment comes from the layout, so this lookup works only after setContentView and
        // must succeed before setProductInfos is called.
        this.mPromoCodeFragment = (RegistrationEnterPromoCodeFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_flight_director_promo_code);

        // Seeds the fragment with the current drone's details; requestUpdate repeats this on
        // demand.
        this.mPromoCodeFragment.setProductInfos(mDroneModel.getProduct(), mDroneModel.getName(), mDroneModel.getProductSerial());

        backButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                setResult(RESULT_CANCELED);
                finish();
            }
        });

        this.mContinueButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                setResult(RESULT_OK);
                finish();
            }
        });

        FontUtils.applyFont(this, mContinueButton);
        FontUtils.applyFont(this, title);

        this.mContinueButton.setBackground(ThemeTintDrawable.getTintedDrawable(this, mContinueButton.getBackground(), R.color.colorAccent));
        backButton.setImageDrawable(ThemeTintDrawable.getTintedDrawable(this, backButton.getDrawable()));
        icon.setImageDrawable(ThemeTintDrawable.getTintedDrawable(this, icon.getDrawable()));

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
        this.mRegistrationManager.addListener(this.mRegistrationListener);
        mModelStore.addListener(mModelStoreListener);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        mModelStore.removeListener(mModelStoreListener);
        this.mRegistrationManager.removeListener(this.mRegistrationListener);
    }

    private void applyUiTheme()
    {
        mRootLayout.setBackground(this.mProductColor.getProductBackgroundDrawable());
    }

    /* RegistrationEnterPromoCodeListener Implementation*/
    @Override
    public void sendPromoCode(@NonNull String promoCode)
    {
        // Returns at once; the result arrives asynchronously through the registration listener's
        // onPromotionStartEnded.
        this.mRegistrationManager.startPromotion(promoCode);
    }

    @Override
    public void requestUpdate()
    {
        // Skips the refresh when no drone model was captured.
        if (mDroneModel != null)
        {
            this.mPromoCodeFragment.setProductInfos(mDroneModel.getProduct(), mDroneModel.getName(), mDroneModel.getProductSerial());
        }
    }
}
