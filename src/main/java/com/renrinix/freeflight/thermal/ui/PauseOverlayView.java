/*
 * Overlay for a paused thermal image where touching picks a point and shows its temperature. The
 * inflated layout gives a touch area, a picker marker, a temperature text and a resume button.
 * Each down or move touch stores its position. While no ThermalView is attached, a touch only asks
 * the listener to pause. Otherwise updateValue reads the temperature near the touch, shows it, and
 * moves the picker and text by changing layout margins. show attaches a ThermalView and reveals
 * the controls only once a position is known; the first layout supplies the view centre as
 * default. hide detaches it again, and the resume button calls onPlay.
 */
package com.renrinix.freeflight.thermal.ui;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.percent.PercentRelativeLayout;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renrinix.freeflight.R;
import com.renrinix.freeflight.thermal.TemperatureDisplayTextViewWrapper;

public class PauseOverlayView extends PercentRelativeLayout {
    private static final String TAG = "PauseOverlayView";

    private static final int TEMPERATURE_PRECISION = 1;

    private static final int TEMPERATURE_VIEW_HORIZONTAL_MARGIN_DP = 10;

    public interface PauseOverlayListener {
        void onPlay();
        void onPause();
    }

    private PauseOverlayListener mListener;
    @Nullable
    private ThermalView mThermalView = null;
    /**
     * -1 means no position yet; show does nothing until the first layout or a touch sets one.
     */
    private int mLastTouchX = -1;
    private int mLastTouchY = -1;
    @NonNull
    private final View mTouchView;
    @NonNull
    private final View mPickerView;
    @NonNull
    private final TextView mTempView;
    @NonNull
    private final View mPlayView;
    @NonNull
    private final TemperatureDisplayTextViewWrapper mTempTvWrapper;

    private int mTemperatureViewHorizontalMargin;

    public PauseOverlayView(Context context) {
        this(context, null);
    }

    public PauseOverlayView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PauseOverlayView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        inflate(context, R.layout.thermal_pause_overlay_view, this);

        mTouchView = findViewById(R.id.touch_view);
        mPickerView = findViewById(R.id.temperature_picker);
        mTempView = (TextView) findViewById(R.id.temperature_tv);
        mPlayView = findViewById(R.id.button_resume);
        mTempTvWrapper = new TemperatureDisplayTextViewWrapper(mTempView, TEMPERATURE_PRECISION);

        // Returning true consumes the gesture so move events keep arriving; up and cancel are
        // ignored, leaving the picker at the last point.
        mTouchView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_MOVE:
                        PauseOverlayView.this.onTouch((int) event.getX(), (int) event.getY());
                        break;
                }
                return true;
            }
        });

        DisplayMetrics dm = getResources().getDisplayMetrics();
        mTemperatureViewHorizontalMargin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, TEMPERATURE_VIEW_HORIZONTAL_MARGIN_DP, dm);

        mPlayView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null)
                    mListener.onPlay();
            }
        });

        // One-shot listener: it sets the centre as default position, then removes itself so later
        // layouts never overwrite a touched position.
        addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // Set temperature picker at CENTER if
                // pause is called at the first time after connect
                // pause is called before the first onTouch
                mLastTouchX = (right - left) / 2;
                mLastTouchY = (bottom - top) / 2;

                removeOnLayoutChangeListener(this);
            }
        });
    }

    public void update() {
        mTempTvWrapper.update();
    }

    public void show(ThermalView thermalView) {
        // Before any position is known, the controls stay hidden and thermalView is not kept.
        if (mLastTouchX != -1) {
            mThermalView = thermalView;
            mTempView.setVisibility(VISIBLE);
            mPickerView.setVisibility(VISIBLE);
            mPlayView.setVisibility(View.VISIBLE);
            // A null argument still reveals the controls but skips the temperature read.
            if (mThermalView != null)
                updateValue(mLastTouchX, mLastTouchY);
        }
    }

    @Override
    public void setEnabled(boolean enable) {
        super.setEnabled(enable);

        // Child views are enabled and disabled explicitly to match this layout.
        mTempView.setEnabled(enable);
        mPickerView.setEnabled(enable);
        mPlayView.setEnabled(enable);
        mTouchView.setEnabled(enable);
    }

    public void hide() {
        mTempView.setVisibility(GONE);
        mPickerView.setVisibility(GONE);
        mPlayView.setVisibility(GONE);
        // After this, the next touch asks the listener to pause instead of reading a value.
        mThermalView = null;
    }

    private void onTouch(int touchX, int touchY) {
        mLastTouchX = touchX;
        mLastTouchY = touchY;

        // The position is stored even here, so a later show places the picker where the user
        // touched.
        if (mThermalView == null) {
            if (mListener != null)
                mListener.onPause();

            return;
        }

        updateValue(touchX, touchY);
    }

    private void updateValue(int touchX, int touchY) {
        // The picker top sits two thirds of its height above the touch, so this samples one third
        // of the picker height below its top, using the unclamped touch.
        final int t = mThermalView.getTemp(touchX, touchY - mPickerView.getHeight() / 3);
        mTempTvWrapper.setTemperatureKelvin64(t);

        // Clamped into the touch view, e.g. x = -15 becomes 0 and x = 1200 in a 1000-wide view
        // becomes 1000.
        final int safeTouchX = Math.max(Math.min(touchX, mTouchView.getWidth()), 0);
        final int safeTouchY = Math.max(Math.min(touchY, mTouchView.getHeight()), 0);

        RelativeLayout.LayoutParams pickerViewLayoutParams = (RelativeLayout.LayoutParams) mPickerView.getLayoutParams();
        // Centres the picker horizontally on the touch; near the left edge the margin becomes
        // negative.
        pickerViewLayoutParams.leftMargin = safeTouchX - mPickerView.getWidth() / 2;
        pickerViewLayoutParams.topMargin = safeTouchY - mPickerView.getHeight() * 2 / 3;

        // Near the right edge the right margin becomes the negative overhang, e.g. width 1000,
        // picker 60, x 990 gives 1000 - 990 - 30 = -20.
        if (safeTouchX > mTouchView.getWidth() - mPickerView.getWidth() / 2)
            pickerViewLayoutParams.rightMargin = mTouchView.getWidth() - safeTouchX - mPickerView.getWidth() / 2;

        if (safeTouchY > mTouchView.getHeight() - mPickerView.getHeight() * 2 / 3)
            pickerViewLayoutParams.bottomMargin = mTouchView.getHeight() - safeTouchY - mPickerView.getHeight() * 2 / 3;

        RelativeLayout.LayoutParams tempViewLayoutParams = (RelativeLayout.LayoutParams) mTempView.getLayoutParams();

        // Text goes directly above the picker when it fits; otherwise it goes at the top, beside
        // the picker on whichever side has room.
        if (pickerViewLayoutParams.topMargin >= mTempView.getHeight()) {
            tempViewLayoutParams.topMargin = pickerViewLayoutParams.topMargin - mTempView.getHeight();
            tempViewLayoutParams.leftMargin = safeTouchX - mTempView.getWidth() / 2;
        } else {
            tempViewLayoutParams.topMargin = 0;

            if (pickerViewLayoutParams.leftMargin > mTempView.getWidth() + mTemperatureViewHorizontalMargin)
                tempViewLayoutParams.leftMargin = pickerViewLayoutParams.leftMargin - mTempView.getWidth() - mTemperatureViewHorizontalMargin;
            else
                tempViewLayoutParams.leftMargin = pickerViewLayoutParams.leftMargin + mPickerView.getWidth() + mTemperatureViewHorizontalMargin;
        }

        // Clamped inside horizontal margins; min runs last, so it wins when the view is narrower
        // than the text plus both margins.
        tempViewLayoutParams.leftMargin = Math.max(tempViewLayoutParams.leftMargin, mTemperatureViewHorizontalMargin);
        tempViewLayoutParams.leftMargin = Math.min(tempViewLayoutParams.leftMargin, mTouchView.getWidth() - mTempView.getWidth() - mTemperatureViewHorizontalMargin);

        // The new margins take effect only after a layout pass.
        mTouchView.requestLayout();
    }

    public void setListener(PauseOverlayListener listener) {
        mListener = listener;
    }
}
