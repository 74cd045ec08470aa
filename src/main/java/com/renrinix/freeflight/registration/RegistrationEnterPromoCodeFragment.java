/*
 * Lets the user type a promo code for a product shown at the top and shows what happened after the
 * code is sent. The host activity is the listener. It is asked for an update when the fragment
 * attaches and receives the typed code. It then drives the screen through setProductInfos and
 * onPromotionStartEnded. Sending, from the OK button or the keyboard's done action, locks the
 * field and shows a spinner. The result code then keeps the field locked with a success mark,
 * unlocks it with no message, or unlocks it with an error. Touching the enabled field clears any
 * earlier result and brings back the OK button.
 */
package com.renrinix.freeflight.registration;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.renrinix.arsdk.ardiscovery.ARDISCOVERY_PRODUCT_ENUM;
import com.renrinix.freeflight.R;
import com.renrinix.freeflight.util.ui.FontUtils;
import com.renrinix.freeflight.util.ui.ThemeTintDrawable;

public class RegistrationEnterPromoCodeFragment extends Fragment {
    /**
     * The hosting activity must implement this; onAttach casts the context to it.
     */
    public interface RegistrationEnterPromoCodeListener {

        void requestUpdate();

        void sendPromoCode(@NonNull final String promoCode);
    }

    /**
     * Set in onAttach from the host context. sendPromoCode uses it directly, so a code can only be
     * sent while the fragment is attached.
     */
    @Nullable
    private RegistrationEnterPromoCodeListener mListener;
    private ImageView mProductIcon;
    private TextView mProductName;
    private TextView mProductSerial;
    private EditText mPromoCode;
    private Button mOkButton;
    private ImageView mOkImage;
    private ImageView mNokImage;
    /**
     * These two texts and the two images make up the result display. onPromotionStartEnded shows
     * at most one text-and-image pair, and the touch listener hides all four.
     */
    private TextView mPromoCodeNotValid;
    private TextView mPromoCodeActivated;
    private ProgressBar mProgress;

    @Override
    public View onCreateView(final LayoutInflater inflater, @Nullable final ViewGroup container,
                             @Nullable final Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        final View v = inflater.inflate(R.layout.layout_registration_promo_code, container, false);

        mPromoCode = (EditText) v.findViewById(R.id.edit_registration_promo_code);
        mOkButton = (Button) v.findViewById(R.id.button_registration_promo_code_ok);
        mOkImage = (ImageView) v.findViewById(R.id.image_registration_promo_code_activated);
        mNokImage = (ImageView) v.findViewById(R.id.image_registration_promo_code_not_valid);
        mProgress = (ProgressBar) v.findViewById(R.id.progress_registration_promo_code);

        final View productLayout = v.findViewById(R.id.layout_registration_promo_code_product);

        mProductIcon = (ImageView) v.findViewById(R.id.image_registration_promo_code_product_icon);
        mProductName = (TextView) v.findViewById(R.id.text_registration_promo_code_product_name);
        mProductSerial = (TextView) v.findViewById(R.id.text_registration_promo_code_product_serial);

        mPromoCodeNotValid = (TextView) v.findViewById(R.id.text_registration_promo_code_not_valid);
        mPromoCodeActivated = (TextView) v.findViewById(R.id.text_registration_promo_code_activated);

        mOkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                sendPromoCode();
            }
        });

        mPromoCode.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(final TextView v, final int actionId,
                                          final KeyEvent event) {
                // Only the done action is handled. Any other action returns false and is left to
                // the editor's default handling.
                boolean consumed = false;

                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    sendPromoCode();
                    consumed = true;
                }

                return consumed;
            }
        });

        // Touching the field while it is enabled resets the result display so that another code
        // can be sent. While a request is pending the field is disabled, so the display is left as
        // it is.
        mPromoCode.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(final View v, final MotionEvent event) {
                if (mPromoCode.isEnabled()) {
                    mOkButton.setVisibility(View.VISIBLE);

                    mOkImage.setVisibility(View.GONE);
                    mPromoCodeActivated.setVisibility(View.GONE);
                    mNokImage.setVisibility(View.GONE);
                    mPromoCodeNotValid.setVisibility(View.GONE);
                }

                // Returning false lets the EditText still handle the touch, so focus and cursor
                // placement keep working.
                return false;
            }
        });

        final Context context = getContext();

        // Apply fonts
        FontUtils.applyFont(context, mPromoCode);
        FontUtils.applyFont(context, mOkButton);
        FontUtils.applyFont(context, mProductName);
        FontUtils.applyFont(context, mProductSerial);
        FontUtils.applyFont(context, mPromoCodeNotValid);
        FontUtils.applyFont(context, mPromoCodeActivated);

        // Apply tint to views
        mOkButton.setBackground(ThemeTintDrawable.getTintedDrawable(context,
                mOkButton.getBackground(), R.color.colorAccent));
        mOkImage.setImageDrawable(ThemeTintDrawable.getTintedDrawable(context,
                mOkImage.getDrawable(), R.color.green));
        mNokImage.setImageDrawable(ThemeTintDrawable.getTintedDrawable(context,
                mNokImage.getDrawable(), R.color.red));

        productLayout.setBackground(ThemeTintDrawable.getTintedDrawable(context,
                productLayout.getBackground(),
                R.color.registration_promo_code_borders_color));
        mPromoCode.setBackground(ThemeTintDrawable.getTintedDrawable(context,
                mPromoCode.getBackground(),
                R.color.registration_promo_code_borders_color));

        return v;
    }

    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);

        // The host is asked for an update right after the cast, before onCreateView has built the
        // views. A failed cast is rethrown with the host's toString in the message.
        try {
            mListener = (RegistrationEnterPromoCodeListener) context;
            mListener.requestUpdate();
        } catch (final ClassCastException e) {
            throw new ClassCastException(context.toString() +
                    " must implement RegistrationPageListener");
        }
    }

    /**
     * Sends the current text as it is, including an empty string. The OK button is made INVISIBLE
     * rather than GONE, so it keeps its layout space while the spinner shows.
     */
    private void sendPromoCode() {
        final String promoCode = mPromoCode.getEditableText().toString();

        mPromoCode.setEnabled(false);
        mOkButton.setVisibility(View.INVISIBLE);
        mProgress.setVisibility(View.VISIBLE);

        mListener.sendPromoCode(promoCode);
    }

    /**
     * Must only be called after onCreateView, because it writes to views assigned there. Any
     * product not listed in the switch gets the default icon.
     */
    public void setProductInfos(@NonNull final ARDISCOVERY_PRODUCT_ENUM product,
                                @NonNull final String productName,
                                @NonNull final String productSerial) {
        mProductName.setText(productName);
        mProductSerial.setText(productSerial);

        switch (product) {
            case ARDISCOVERY_PRODUCT_EVINRUDE:
                mProductIcon.setImageResource(R.drawable.sidebar_icn_product_090e);
                break;

            case ARDISCOVERY_PRODUCT_ARDRONE:
                mProductIcon.setImageResource(R.drawable.sidebar_icn_product_0901);
                break;

            case ARDISCOVERY_PRODUCT_CHIMERA:
                mProductIcon.setImageResource(R.drawable.sidebar_icn_product_0916);
                break;

            default:
                mProductIcon.setImageResource(R.drawable.sidebar_icn_product_090c);
                break;
        }

        // Tinting reads the drawable the switch has just set, so it must come after the switch.
        mProductIcon.setImageDrawable(ThemeTintDrawable.getTintedDrawable(getContext(),
                mProductIcon.getDrawable(), R.color.registration_promo_code_borders_color));
    }

    /**
     * Like setProductInfos, this needs the views from onCreateView. A result of -1 shows the
     * success mark and text and leaves the field disabled with no OK button, so the code can no
     * longer be changed. A result of 0 re-enables the field and restores the OK button without any
     * message. Any other value, for example 3, re-enables the field and shows the not-valid mark
     * and text. In that case the OK button only comes back when the field is touched.
     */
    public void onPromotionStartEnded(final int result) {
        mProgress.setVisibility(View.GONE);

        switch (result) {
            case -1:
                mOkImage.setVisibility(View.VISIBLE);
                mPromoCodeActivated.setVisibility(View.VISIBLE);
                break;

            case 0:
                mPromoCode.setEnabled(true);
                mOkButton.setVisibility(View.VISIBLE);
                break;

            default:
                mPromoCode.setEnabled(true);
                mNokImage.setVisibility(View.VISIBLE);
                mPromoCodeNotValid.setVisibility(View.VISIBLE);
                break;
        }
    }
}
