/*
 * Draws a centred row of outlined dots, one per page of a PagerAdapter, and a filled dot over the
 * current page. The page count comes from the adapter given to setPagerAdapter and is refreshed by
 * a DataSetObserver when the adapter reports a change. The position comes from the host forwarding
 * the pager's onPageScrolled and onPageSelected calls. The filled dot sits at page plus scroll
 * offset, so it glides between two dots during a swipe. Position changes cause a redraw; count
 * changes also cause a re-measure, since the width grows with the number of dots.
 */
package com.renrinix.freeflight.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.view.PagerAdapter;
import android.util.AttributeSet;
import android.view.View;

/**
 * A row of dots, one per page of a pager, the current page's dot filled. The host forwards the
 * pager's page change events to it; while scrolling, the filled dot slides between two pages.
 */
public class ViewPagerIndicator extends View {

    /**
     * Sizes are in dp and are turned into pixels once, with the screen density, in the
     * constructor.
     */
    private static final int DOT_RADIUS_DP = 4;
    private static final int DOT_SPACING_DP = 12;

    @NonNull
    private final Paint mFilledPaint;
    @NonNull
    private final Paint mEmptyPaint;
    private final float mRadius;
    private final float mSpacing;

    @Nullable
    private PagerAdapter mPagerAdapter;
    private int mPageCount;
    private int mCurrentPage;
    /**
     * The fraction of the way from mCurrentPage towards the next page, as ViewPager reports it (0
     * up to below 1).
     */
    private float mPageOffset;

    @NonNull
    private final DataSetObserver mDataSetObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            updatePageCount();
        }
    };

    public ViewPagerIndicator(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        final float density = getResources().getDisplayMetrics().density;
        mRadius = DOT_RADIUS_DP * density;
        mSpacing = DOT_SPACING_DP * density;

        mFilledPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mFilledPaint.setStyle(Paint.Style.FILL);
        mFilledPaint.setColor(Color.WHITE);
        mEmptyPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mEmptyPaint.setStyle(Paint.Style.STROKE);
        mEmptyPaint.setStrokeWidth(density);
        mEmptyPaint.setColor(Color.WHITE);
    }

    public void setPagerAdapter(@Nullable PagerAdapter pagerAdapter) {
        // Unregistering from the old adapter stops it from updating this view once it has been
        // replaced.
        if (mPagerAdapter != null) {
            mPagerAdapter.unregisterDataSetObserver(mDataSetObserver);
        }
        mPagerAdapter = pagerAdapter;
        if (mPagerAdapter != null) {
            mPagerAdapter.registerDataSetObserver(mDataSetObserver);
        }
        updatePageCount();
    }

    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // During a swipe ViewPager reports the leftmost visible page and the offset towards the
        // next. Halfway from page 1 to page 2 gives 1 and 0.5, so the filled dot is drawn 1.5
        // spacings from the first dot.
        mCurrentPage = position;
        mPageOffset = positionOffset;
        invalidate();
    }

    public void onPageSelected(int position) {
        mCurrentPage = position;
        mPageOffset = 0;
        invalidate();
    }

    public void onPageScrollStateChanged(int state) {
        // The dots follow the scroll positions alone.
    }

    private void updatePageCount() {
        mPageCount = mPagerAdapter == null ? 0 : mPagerAdapter.getCount();
        // When pages are removed, the current page is clamped to the last page, or to 0 when there
        // are none. This keeps the filled dot inside the row.
        if (mCurrentPage >= mPageCount) {
            mCurrentPage = Math.max(0, mPageCount - 1);
            mPageOffset = 0;
        }
        requestLayout();
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The width is one dot's diameter, plus a spacing per extra dot, plus 2 px of slack.
        // Example: 3 pages at density 2 give 16 + 2 * 24 + 2 = 66 px before padding.
        final int width = (int) Math.ceil(getPaddingLeft() + getPaddingRight() + 2 * mRadius
                + Math.max(0, mPageCount - 1) * mSpacing + 2);
        final int height = (int) Math.ceil(getPaddingTop() + getPaddingBottom() + 2 * mRadius + 2);
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // A single page needs no indicator.
        if (mPageCount < 2) {
            return;
        }
        // This is the distance between the first and last dot centres. Centring it in the padded
        // area puts the row in the middle.
        final float rowWidth = (mPageCount - 1) * mSpacing;
        final float startX = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - rowWidth) / 2f;
        final float y = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        for (int i = 0; i < mPageCount; i++) {
            // The outline's radius is reduced by the stroke width, so the centred stroke stays
            // within the nominal dot size.
            canvas.drawCircle(startX + i * mSpacing, y, mRadius - mEmptyPaint.getStrokeWidth(), mEmptyPaint);
        }
        // The filled dot is drawn last so it covers the outline it sits over.
        canvas.drawCircle(startX + (mCurrentPage + mPageOffset) * mSpacing, y, mRadius, mFilledPaint);
    }
}
