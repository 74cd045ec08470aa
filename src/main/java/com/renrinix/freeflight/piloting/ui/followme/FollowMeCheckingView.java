/*
 * Shows a full-screen overlay that must be passed before follow mode starts. It shows drone and
 * device GPS readiness, barometer status and, when follow mode is neither purchased nor unlocked
 * by a promotion, a buy button with the trial days left. Callers push sensor results through the
 * three update methods. The two GPS updates record flags and redraw the status button through
 * updateStatusButton, and that button forwards onDisclaimerAgreed only once both GPS flags are
 * true. The buy button purchases directly, opens login for a result, or shows a snackbar. The host
 * must forward onActivityResult so that a successful login for REQUEST_CONNECT_FOR_BUY goes on to
 * purchase.
 */
package com.renrinix.freeflight.piloting.ui.followme;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renrinix.freeflight.R;
import com.renrinix.freeflight.core.CoreManager;
import com.renrinix.freeflight.followme.FollowMeRegistrationManager;
import com.renrinix.freeflight.myparrot.MyParrotLoginActivity;
import com.renrinix.freeflight.myparrot.MyParrotManager;
import com.renrinix.freeflight.piloting.preference.FollowMePreference;
import com.renrinix.freeflight.util.SafeRes;
import com.renrinix.freeflight.util.ui.FontUtils;
import com.renrinix.freeflight.util.ui.ThemeTintDrawable;

public class FollowMeCheckingView extends RelativeLayout {

    /**
     * Request code given to startActivityForResult when opening login from the buy button;
     * onActivityResult purchases only when this code comes back with RESULT_OK.
     */
    private static final int REQUEST_CONNECT_FOR_BUY = 1;

    /**
     * Values passed to Drawable.setLevel on the status icons: SUCCESS for a true status, ERROR for
     * a false GPS status and OPTIONAL_ERROR for a false barometer status.
     */
    protected static final int PENDING_STATUS = 0;
    protected static final int SUCCESS_STATUS = 1;
    protected static final int ERROR_STATUS = 2;
    protected static final int OPTIONAL_ERROR_STATUS = 3;


    @NonNull
    private final Context mContext;

    @NonNull
    private final MyParrotManager mMyParrotManager;

    @NonNull
    private FollowMeRegistrationManager mFollowMeRegistrationManager;

    @NonNull
    private final FollowMePreference mFollowMePreference;

    @NonNull
    private final TextView mCheckingTitle;

    @NonNull
    private final TextView mDroneStatusText;

    @NonNull
    private final TextView mDeviceStatusText;

    @NonNull
    private final ImageView mBarometerStatusImage;

    @NonNull
    private final CheckBox mShowCheckbox;

    @NonNull
    private final RelativeLayout mFollowMeStatusLayout;

    @NonNull
    private final ImageView mFollowMeStatusImage;

    @NonNull
    private final TextView mFollowMeStatusTextView;

    @NonNull
    private final ImageButton mFollowMeStatusButton;

    @NonNull
    private Button mBuyButton;

    @NonNull
    private TextView mFreeTrialTimeLeft;

    /**
     * Last GPS values reported by the update methods; isAccessible needs both to be true.
     */
    private boolean mDroneGpsAvailable = false;
    private boolean mDeviceGpsAvailable = false;

    /**
     * These become true on the first report and are never reset, so updateStatusButton can tell
     * "not reported yet" from "reported false".
     */
    private boolean mDroneGpsUpdated = false;
    private boolean mDeviceGpsUpdated = false;

    public interface FollowMeCheckingListener {
        void onDisclaimerAgreed();
        void onBackButtonPressed();
    }

    public FollowMeCheckingView(@NonNull final Context context,
                                @NonNull FollowMeRegistrationManager followMeRegistrationManager,
                                @NonNull final FollowMeCheckingListener listener) {
        super(context);
        mContext = context;
        mMyParrotManager = CoreManager.getInstance().getMyParrotManager();
        mFollowMeRegistrationManager = followMeRegistrationManager;
        mFollowMePreference = FollowMePreference.getInstance(context);

        setLayoutParams(new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        inflate(context, R.layout.follow_me_checking_layout, this);

        setBackgroundResource(R.color.transparent_black);

        mCheckingTitle = (TextView) findViewById(R.id.checking_title);
        mDroneStatusText = (TextView) findViewById(R.id.checking_drone_gps_text);
        mDeviceStatusText = (TextView) findViewById(R.id.checking_phone_gps_text);
        mBarometerStatusImage = (ImageView) findViewById(R.id.checking_barometer_status_image);
        mShowCheckbox = (CheckBox) findViewById(R.id.checking_show_once_checkbox);
        mFollowMeStatusLayout = (RelativeLayout) findViewById(R.id.checking_status_layout);
        mFollowMeStatusImage = (ImageView) findViewById(R.id.checking_status_image);
        mFollowMeStatusTextView = (TextView) findViewById(R.id.checking_status_text);
        mFollowMeStatusButton = (ImageButton) findViewById(R.id.checking_status_button);

        mBuyButton = (Button) findViewById(R.id.button_buy_follow_me);
        mFreeTrialTimeLeft = (TextView) findViewById(R.id.text_time_left);

        TextView barometerStatusText = (TextView) findViewById(R.id.checking_barometer_text);
        TextView barometerStatusSubText = (TextView) findViewById(R.id.checking_barometer_subtext);


        final ImageButton closeBtn = (ImageButton) findViewById(R.id.fm_checking_close_button);

        closeBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View v) {
                listener.onBackButtonPressed();
            }
        });

        // Below API 21 the close icon is replaced by a tinted copy from ThemeTintDrawable; on
        // newer versions it keeps its inflated look.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            Drawable drawable = closeBtn.getDrawable();
            closeBtn.setImageDrawable(ThemeTintDrawable.getTintedDrawable(getContext(), drawable));
        }

        mFollowMeStatusButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Clicks are ignored until both the drone and device GPS have been reported
                // available.
                if (isAccessible()) {
                    listener.onDisclaimerAgreed();
                }
            }
        });

        // The checkbox starts from the stored preference, and each click writes its new state
        // back.
        mShowCheckbox.setChecked(mFollowMePreference.getShowOnError());

        mShowCheckbox.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View v) {
                mFollowMePreference.setShowOnError(mShowCheckbox.isChecked());
            }
        });

        mBuyButton.setOnClickListener( new OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Purchase and startActivityForResult both need an Activity, so any other Context
                // only gets a generic error snackbar.
                if(context instanceof Activity) {
                    if(mMyParrotManager.isUserConnected()) {
                        mFollowMeRegistrationManager.purchase((Activity) context);
                    } else {
                        if(mMyParrotManager.isInternetAvailable()) {
                            ((Activity) context).startActivityForResult(new Intent(context, MyParrotLoginActivity.class), REQUEST_CONNECT_FOR_BUY);
                        } else {
                            Snackbar.make(FollowMeCheckingView.this, R.string.connect_to_internet, Snackbar.LENGTH_LONG)
                                    .setAction(R.string.settings, new OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            context.startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                                        }
                                    })
                                    .show();
                        }
                    }
                } else {
                    Snackbar.make(FollowMeCheckingView.this, R.string.generic_error_message, Snackbar.LENGTH_LONG).show();
                }
            }
        });

        // updateBuyState is called only here, so the buy row shows the registration state as it
        // was at construction.
        updateBuyState();

        FontUtils.applyFont(context, mCheckingTitle);
        FontUtils.applyFont(context, mDroneStatusText);
        FontUtils.applyFont(context, mDeviceStatusText);
        FontUtils.applyFont(context, barometerStatusText);
        FontUtils.applyFont(context, barometerStatusSubText);
        FontUtils.applyFont(context, mShowCheckbox);
        FontUtils.applyFont(context, mFollowMeStatusTextView);
        FontUtils.applyFont(context, mBuyButton);
        FontUtils.applyFont(context, mFreeTrialTimeLeft);

        // The loading animation runs until the first GPS report hides mFollowMeStatusLayout in
        // updateStatusButton.
        mFollowMeStatusImage.startAnimation(AnimationUtils.loadAnimation(context, R.anim.helice_loading_animation));
    }

    /**
     * Results other than RESULT_OK, or with another request code, are ignored. A successful login
     * retries the purchase, with the same Activity check as the buy button.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(resultCode == Activity.RESULT_OK) {
            if (requestCode == FollowMeCheckingView.REQUEST_CONNECT_FOR_BUY) {
                Context context = getContext();

                if(context instanceof Activity) {
                    mFollowMeRegistrationManager.purchase((Activity) context);
                } else {
                    Snackbar.make(FollowMeCheckingView.this, R.string.generic_error_message, Snackbar.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * The buy button and trial text are shown only when the feature is neither purchased nor
     * promotion-activated. A negative daysLeft leaves the text unchanged. For example, 3 days left
     * formats the days_left plural with quantity 3 and argument 3.
     */
    private void updateBuyState() {
        if(!mFollowMeRegistrationManager.isPurchased()
                && !mFollowMeRegistrationManager.isPromotionActivated()) {
            mBuyButton.setVisibility(View.VISIBLE);
            mFreeTrialTimeLeft.setVisibility(View.VISIBLE);
            int daysLeft = mFollowMeRegistrationManager.getTrialRemainingTime();

            if(daysLeft >= 0) {
                mFreeTrialTimeLeft.setText(SafeRes.getQuantityString(getContext().getResources(), R.plurals.days_left , daysLeft, daysLeft));
            }
        } else {
            mBuyButton.setVisibility(View.GONE);
            mFreeTrialTimeLeft.setVisibility(View.GONE);
        }
    }

    public void updateDroneGpsStatus(boolean status) {
        // Index 0 of getCompoundDrawablesRelative is the start drawable, so the layout must set
        // one on this text, or setLevel throws on null.
        final Drawable drawable = mDroneStatusText.getCompoundDrawablesRelative()[0];
        drawable.setLevel(status ? SUCCESS_STATUS : ERROR_STATUS);
        mDroneGpsAvailable = status;
        mDroneGpsUpdated = true;
        updateStatusButton();
    }

    public void updateDeviceGpsStatus(boolean status) {
        final Drawable  drawable = mDeviceStatusText.getCompoundDrawablesRelative()[0];
        drawable.setLevel(status ? SUCCESS_STATUS : ERROR_STATUS);
        mDeviceGpsAvailable = status;
        mDeviceGpsUpdated = true;
        updateStatusButton();
    }

    /**
     * The barometer only changes its icon. It sets no flag and does not touch the status button,
     * so a false value never blocks the button.
     */
    public void updateBarometerStatus(boolean status) {
        final Drawable drawable = mBarometerStatusImage.getDrawable();
        drawable.setLevel(status ? SUCCESS_STATUS : OPTIONAL_ERROR_STATUS);
    }

    /**
     * Trace: the drone reports true first, so the button appears but keeps its background because
     * the device has not reported yet. The device then reports false, giving the error selector.
     * The device then reports true, giving the success selector because both have been reported
     * and none is false.
     */
    private void updateStatusButton(){

        if(mDroneGpsUpdated || mDeviceGpsUpdated){
            mFollowMeStatusButton.setVisibility(View.VISIBLE);
            mFollowMeStatusLayout.setVisibility(View.GONE);
        }

        if ((mDroneGpsUpdated && !mDroneGpsAvailable) || (mDeviceGpsUpdated && !mDeviceGpsAvailable)) {
            mFollowMeStatusButton.setBackground(ContextCompat.getDrawable(mContext, R.drawable.follow_me_check_error_selector));
        } else if (mDroneGpsUpdated && mDeviceGpsUpdated) {
            mFollowMeStatusButton.setBackground(ContextCompat.getDrawable(mContext, R.drawable.follow_me_check_success_selector));
        }
    }

    /**
     * Both GPS sources must be available. A source that has not reported counts as false because
     * the flags start at false.
     */
    private boolean isAccessible() {
        return mDroneGpsAvailable && mDeviceGpsAvailable;
    }

}
