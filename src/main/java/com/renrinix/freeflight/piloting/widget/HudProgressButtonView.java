/*
 * Wraps a text label, an image and a progress indicator into one HUD button. It finds all three
 * among its inflated children by id, and its setters forward to those children. The children are
 * looked up in onFinishInflate, so each setter needs inflation to have finished first. Before that
 * the fields are null, and calls that use them throw NullPointerException.
 */
package com.renrinix.freeflight.piloting.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.annotation.DrawableRes;
import android.support.annotation.StringRes;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.renrinix.freeflight.R;
import com.renrinix.freeflight.util.ui.FontUtils;

public class HudProgressButtonView extends FrameLayout {

    protected TextView mTextView;

    protected ImageView mImageView;

    protected ProgressBar mProgressBar;

    public HudProgressButtonView(Context context) {
        super(context);
    }

    public HudProgressButtonView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HudProgressButtonView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // The font is applied once, here, so text set later through setText or setTextResource
        // keeps it.
        mTextView = (TextView) findViewById(R.id.hud_progress_button_text);
        FontUtils.applyFont(getContext(), mTextView);

        mImageView = (ImageView) findViewById(R.id.hud_progress_button_image);

        mProgressBar = (ProgressBar) findViewById(R.id.hud_progress_button_loading);
        // The bar starts indeterminate, so setProgress and setMaxProgress show no fixed amount
        // until setIndeterminate(false) is called.
        mProgressBar.setProgressDrawable(getResources().getDrawable(R.drawable.circular_button_progress));
        mProgressBar.setIndeterminate(true);
    }

    public void setProcessing(boolean processing) {
        // GONE rather than INVISIBLE, so a hidden bar takes no room in the frame.
        mProgressBar.setVisibility(processing ? VISIBLE : GONE);
    }

    public void setIndeterminate(boolean indeterminate) {
        mProgressBar.setIndeterminate(indeterminate);
    }

    public void setProgress(int progress) {
        mProgressBar.setProgress(progress);
    }

    public void setMaxProgress(int maxProgress) {
        mProgressBar.setMax(maxProgress);
    }

    public void setTextResource(@StringRes int resId) {
        mTextView.setText(resId);
    }

    public void setText(String text) {
        mTextView.setText(text);
    }

    public void showImage(boolean show) {
        mImageView.setVisibility(show ? VISIBLE : GONE);
    }

    public void setImageResource(@DrawableRes int resId) {
        mImageView.setImageResource(resId);
    }

    public void setImageDrawable(Drawable drawable) {
        mImageView.setImageDrawable(drawable);
    }

    public Drawable getDrawable() {
        return mImageView.getDrawable();
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // Only the image follows the enabled state; the text and the progress bar keep their own.
        mImageView.setEnabled(enabled);
    }

    public void setContentDescription(@StringRes int resId){
        // Resolves the string and passes it through the override below, so once inflation is done
        // it ends up on the image.
        setContentDescription(getContext().getString(resId));
    }

    /**
     * The description is put on the image only. This layout's own description is left unchanged,
     * except for a description its layout gives, which the base constructor sets before the image
     * is found.
     */
    @Override
    public void setContentDescription(CharSequence text) {
        if (mImageView == null) {
            super.setContentDescription(text);
        } else {
            mImageView.setContentDescription(text);
        }
    }
}
