/*
 * Draws a vertical colour legend for a thermal palette. setPalette samples the palette into 1024
 * colours, stores them as a one-pixel-wide bitmap, builds eleven right-hand labels and asks for a
 * redraw. onDraw stretches that bitmap into a strip between top and bottom margins, spreads the
 * right labels from the bottom up and, if enabled, draws the palette's key labels on the left in
 * boxes of their own colour. The constructor converts dp constants to pixels and measures "100%"
 * to size the left label column and the right label width, which onMeasure uses for its desired
 * width. Nothing is drawn until setPalette has been called.
 */
package com.renrinix.freeflight.thermal.ui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;

import com.renrinix.freeflight.R;
import com.renrinix.freeflight.thermal.TemperatureDisplayTextViewWrapper;
import com.renrinix.freeflight.thermal.palette.Palette;
import com.renrinix.freeflight.thermal.palette.RgbColor;

import java.util.Map;
import java.util.TreeMap;

public class PaletteView extends View {
    private static final String TAG = "PaletteView";

    /**
     * Height used when the parent does not impose an exact size, converted to pixels in onMeasure.
     */
    private static final int DESIRED_HEIGHT_DP = 500;
    private static final int MARGIN_HEIGHT_DP = 22;
    private static final int COLOR_WIDTH_DP = 10;
    private static final int COLOR_LEFT_MARGIN_DP = 12;
    private static final int RIGHT_LABELS_LEFT_MARGIN_DP = 5;
    /**
     * Converted with COMPLEX_UNIT_DIP like the other dp constants.
     */
    private static final int BACKGROUND_LEFT_MARGIN_TO_COLORS = 8;
    private static final int LEFT_LABEL_MARGIN_WIDTH_DP = 4;
    private static final int LEFT_LABEL_MARGIN_HEIGHT_DP = 3;
    /**
     * Eleven labels in 10% steps; onDraw reverses the index, so "0%" lands at the bottom of the
     * strip.
     */
    private static String[] LABELS_PERCENT = new String[]{"0%", "10%", "20%", "30%", "40%", "50%", "60%", "70%", "80%", "90%", "100%"};
    @Nullable
    Bitmap mColorsBitmap;
    /**
     * Index 0 is drawn at the bottom of the strip and the last index at the top.
     */
    private String[] mRightLabels;
    @Nullable
    int[] mArgb8888Colors = null;
    @Nullable
    private Palette mPalette;

    /**
     * Pixel gap above and below the strip; labels at both ends are centred on the strip ends, so
     * text half-height fits in this gap.
     */
    int marginHeight;
    int mColorWidth;
    int mRightLabelsLeftMargin;
    int mBackgroundLeftMarginToColors;
    int mLeftLabelsMarginWidth;
    int mLeftLabelsMarginHeight;
    boolean mShowLeftLabels;

    @NonNull
    Paint mLeftTextPaint;
    @NonNull
    Paint mLeftTextBackgroundPaint;
    @NonNull
    Paint mRightTextPaint;
    @NonNull
    Paint mBackgroundPaint;

    @NonNull
    Rect mLeftLabelBgBounds;
    @NonNull
    Rect mLeftLabelTextBounds;
    @NonNull
    Rect mRightLabelBounds;
    /**
     * X where the strip starts: the left label column width plus gap when left labels are shown,
     * otherwise 0.
     */
    int mColorLeftPosition;
    @NonNull
    Rect mTextBounds;
    /**
     * Scratch rectangle reused for the background, the strip and each connector line, so onDraw
     * allocates nothing.
     */
    @NonNull
    Rect mDrawBounds;
    @NonNull
    Rect mColorsSrcBounds;

    /**
     * Null when the attribute is absent, in which case onDraw paints no background.
     */
    ColorStateList mBackgroundColorStateList;

    public PaletteView(Context context) {
        this(context, null);
    }

    public PaletteView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PaletteView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.PaletteView, 0, 0);

        try {
            // index 1: show left labels, index 0: background color
            mShowLeftLabels = a.getBoolean(R.styleable.PaletteView_showLeftLabels, true);
            mBackgroundColorStateList = a.getColorStateList(R.styleable.PaletteView_paletteBackground);
        } finally {
            // Recycling in finally returns the TypedArray even if reading an attribute throws.
            a.recycle();
        }

        DisplayMetrics dm = getResources().getDisplayMetrics();
        // applyDimension returns float pixels and the cast truncates, e.g. 22 dp at density 1.5
        // gives 33 px.
        marginHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, MARGIN_HEIGHT_DP, dm);
        mColorWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, COLOR_WIDTH_DP, dm);
        int colorLeftMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, COLOR_LEFT_MARGIN_DP, dm);
        mRightLabelsLeftMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, RIGHT_LABELS_LEFT_MARGIN_DP, dm);
        mBackgroundLeftMarginToColors = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, BACKGROUND_LEFT_MARGIN_TO_COLORS, dm);
        mLeftLabelsMarginWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, LEFT_LABEL_MARGIN_WIDTH_DP, dm);
        mLeftLabelsMarginHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, LEFT_LABEL_MARGIN_HEIGHT_DP, dm);

        Resources res = context.getResources();
        int rightLabelsTextSize = res.getDimensionPixelSize(R.dimen.palette_right_text_size);
        int leftLabelsTextSize = res.getDimensionPixelSize(R.dimen.palette_left_text_size);
        mLeftTextPaint = new Paint();
        mLeftTextPaint.setStyle(Paint.Style.FILL);
        mLeftTextPaint.setAntiAlias(true);
        mLeftTextPaint.setTextSize(leftLabelsTextSize);
        mLeftTextPaint.setColor(Color.BLACK);
        mLeftTextBackgroundPaint = new Paint();
        mLeftTextBackgroundPaint.setStyle(Paint.Style.FILL);
        mRightTextPaint = new Paint();
        mRightTextPaint.setStyle(Paint.Style.FILL);
        mRightTextPaint.setAntiAlias(true);
        mRightTextPaint.setTextSize(rightLabelsTextSize);
        mRightTextPaint.setColor(Color.WHITE);
        mBackgroundPaint = new Paint();
        mBackgroundPaint.setStyle(Paint.Style.FILL);

        mLeftLabelBgBounds = new Rect();
        mLeftLabelTextBounds = new Rect();
        // The left box width in onDraw comes from this "100%" measurement, not from each label's
        // own text.
        mLeftTextPaint.getTextBounds("100%", 0, 4, mLeftLabelTextBounds);

        mRightLabelBounds = new Rect();
        // The width feeds onMeasure and the half-height centres each right label on its position.
        mRightTextPaint.getTextBounds("100%", 0, 4, mRightLabelBounds);

        // Column is the text width padded on both sides, plus the gap before the strip.
        if (mShowLeftLabels)
            mColorLeftPosition = mLeftLabelTextBounds.width() + mLeftLabelsMarginWidth * 2 + colorLeftMargin;
        else {
            mColorLeftPosition = 0;
            // Zeroing this makes the background start at x = 0, since its left edge is
            // mColorLeftPosition minus this margin.
            mBackgroundLeftMarginToColors = 0;
        }

        mTextBounds = new Rect();
        mDrawBounds = new Rect();
        mColorsSrcBounds = new Rect();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        final DisplayMetrics dm = getResources().getDisplayMetrics();

        // E.g. column 60, strip 15, gap 8 and label 40 px give a desired width of 123 px.
        int desiredWidth = mColorLeftPosition + mColorWidth + mRightLabelsLeftMargin + mRightLabelBounds.width();
        int desiredHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, DESIRED_HEIGHT_DP, dm);

        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        int width;
        // EXACTLY takes the parent's size, AT_MOST caps the desired size, UNSPECIFIED takes the
        // desired size.
        if (widthMode == MeasureSpec.EXACTLY) {
            width = widthSize;
        } else if (widthMode == MeasureSpec.AT_MOST) {
            width = Math.min(desiredWidth, widthSize);
        } else {
            width = desiredWidth;
        }
        int height;
        if (heightMode == MeasureSpec.EXACTLY) {
            height = heightSize;
        } else if (heightMode == MeasureSpec.AT_MOST) {
            height = Math.min(desiredHeight, heightSize);
        } else {
            height = desiredHeight;
        }

        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

        // All four are set together by setPalette, so this skips drawing only before the first
        // call.
        if (mPalette == null || mArgb8888Colors == null || mColorsBitmap == null || mRightLabels == null)
            return;

        int backgroundColor;
        if (mBackgroundColorStateList != null) {
            int[] drawableState = getDrawableState();
            // The fallback colour applies when the state list has no entry matching the current
            // drawable state.
            backgroundColor = mBackgroundColorStateList.getColorForState(drawableState, getResources().getColor(R.color.palette_transparent_black));
            mBackgroundPaint.setColor(backgroundColor);
            // Background runs from just left of the strip to the right edge over the full height,
            // leaving the left label column outside it.
            mDrawBounds.set(mColorLeftPosition - mBackgroundLeftMarginToColors, 0, canvas.getWidth(), canvas.getHeight());
            canvas.drawRect(mDrawBounds, mBackgroundPaint);
        }

        mDrawBounds.set(mColorLeftPosition, marginHeight, mColorLeftPosition + mColorWidth, canvas.getHeight() - marginHeight);
        // The whole 1×1024 bitmap is scaled into the destination, so 1024 rows are stretched or
        // shrunk to the strip height.
        mColorsSrcBounds.set(0, 0, 1, mArgb8888Colors.length);
        canvas.drawBitmap(mColorsBitmap, mColorsSrcBounds, mDrawBounds, null);

        for (int i = 0; i < mRightLabels.length; ++i) {
            String label = mRightLabels[i];
            // Integer position: with 11 labels, height 500 and margin 33, span is 434; i = 0 gives
            // y = 33 + 10·434/10 = 467 (bottom), i = 10 gives 33 (top), then half the text height
            // is added to centre the baseline.
            canvas.drawText(label, mColorLeftPosition + mColorWidth + mRightLabelsLeftMargin, marginHeight + (mRightLabels.length - 1 - i) * (canvas.getHeight() - marginHeight * 2) / (mRightLabels.length - 1) + mRightLabelBounds.height() / 2, mRightTextPaint);
        }

        if (mShowLeftLabels) {
            // Keys are treated as percentages, with 100 at the top of the strip and 0 at the
            // bottom.
            TreeMap<Double, String> values = mPalette.getKeyStrings();
            for (Map.Entry<Double, String> entry : values.entrySet()) {
                double percent = entry.getKey();
                String str = entry.getValue();
                mLeftTextPaint.getTextBounds(str, 0, str.length(), mTextBounds);

                int bgColor = mPalette.getColorFromPercent(percent);
                mLeftTextBackgroundPaint.setColor(bgColor);

                int textColor;
                // Brightness under 130 gets white text, otherwise black, so the label contrasts
                // with its box colour.
                if (colorBrightness(bgColor) < 130)
                    textColor = 0xffffffff;
                else
                    textColor = 0xff000000;
                mLeftTextPaint.setColor(textColor);

                // Box is centred on the key's strip position; its height is the "100%" text height
                // plus padding above and below.
                mLeftLabelBgBounds.set(
                        0,
                        (int) (marginHeight + (100 - percent) * (canvas.getHeight() - marginHeight * 2) / 100 - mLeftLabelTextBounds.height() / 2) - mLeftLabelsMarginHeight,
                        mLeftLabelTextBounds.width() + mLeftLabelsMarginWidth * 2,
                        (int) (marginHeight + (100 - percent) * (canvas.getHeight() - marginHeight * 2) / 100 + mLeftLabelTextBounds.height() / 2) + mLeftLabelsMarginHeight
                );
                canvas.drawRect(mLeftLabelBgBounds, mLeftTextBackgroundPaint);
                // Text is centred in the box using the actual string's bounds, with the baseline
                // half the text height below centre.
                canvas.drawText(str, mLeftLabelBgBounds.centerX() - mTextBounds.width() / 2, mLeftLabelBgBounds.centerY() + mTextBounds.height() / 2, mLeftTextPaint);
                // A 2-pixel-high line in the box colour joins the box's right edge to the strip's
                // left edge.
                mDrawBounds.set(mLeftLabelBgBounds.right, mLeftLabelBgBounds.centerY() - 1, mColorLeftPosition, mLeftLabelBgBounds.centerY() + 1);
                canvas.drawRect(mDrawBounds, mLeftTextBackgroundPaint);
            }
        }
	}

    public void setPalette(@NonNull Palette palette) {
        mPalette = palette;

        // mode 1: percent labels
        if (mPalette.getMode() == Palette.MODE_DYNAMIC_PERCENT)
            mRightLabels = LABELS_PERCENT;
        else {
            TreeMap<Integer, RgbColor> temp = mPalette.getTempMap();
            // TreeMap keys are sorted, so these are the lowest and highest temperatures; an empty
            // map makes firstKey throw NoSuchElementException.
            final int minTemp = temp.firstKey();
            final int maxTemp = temp.lastKey();

            mRightLabels = new String[11];

            for (int i = 0; i < mRightLabels.length; ++i) {
                // Integer interpolation, e.g. min 270 and max 370 give 270 + 100·5/10 = 320 at i =
                // 5.
                int val = minTemp + (maxTemp - minTemp) * i / (mRightLabels.length - 1);
                mRightLabels[i] = TemperatureDisplayTextViewWrapper.temperatureKelvinToString(val, 0, false);
            }
        }

        // A new array and bitmap are built on each call, replacing the previous ones.
        mArgb8888Colors = new int[1024];
        palette.scaleTo(mArgb8888Colors);
        mColorsBitmap = Bitmap.createBitmap(1, mArgb8888Colors.length, Bitmap.Config.ARGB_8888);
        // Stride 1 matches the one-pixel width, so array entry i becomes row i.
        mColorsBitmap.setPixels(mArgb8888Colors, 0, 1, 0, 0, 1, mArgb8888Colors.length);

        invalidate();
    }

    public void showLeftLabels(boolean show) {
        // Only the flag changes; mColorLeftPosition and the measured width keep the values set in
        // the constructor.
        mShowLeftLabels = show;
        invalidate();
    }

    /**
     * Weighted root of squared channels, range 0 to 255: white gives 255 because the weights sum
     * to 1, and pure red gives 255·√0.241 ≈ 125, so red boxes get white text.
     */
    private int colorBrightness(int color) {
        int[] rgb = { Color.red(color), Color.green(color), Color.blue(color) };
        return (int)Math.sqrt(rgb[0] * rgb[0] * 0.241 + rgb[1] * rgb[1] * 0.691 + rgb[2] * rgb[2] * 0.068);
    }

    @Override
    protected void dispatchSetPressed(boolean pressed) {
        super.dispatchSetPressed(pressed);
        // Redrawing on pressed changes lets the background pick the state list colour for the new
        // state.
        invalidate();
    }
}
