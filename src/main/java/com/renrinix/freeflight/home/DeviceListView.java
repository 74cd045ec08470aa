package com.renrinix.freeflight.home;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of devices that slides in over the home screen and out again, with pull-to-refresh. A
 * tap on a row hands the device to the click listener; rows are made by the subclass.
 *
 * @param <T> the kind of device listed
 */
public abstract class DeviceListView<T> extends FrameLayout {

    /**
     * Told after the list opened or closed.
     */
    public interface OnVisibilityChangeListener {
        void onVisibilityChange(boolean animated);
    }

    /**
     * Told when a device is tapped.
     *
     * @param <T> the kind of device listed
     */
    public interface OnDeviceClickListener<T> {
        /**
         * @return whether a connection started
         */
        boolean onDeviceClick(@NonNull T device);
    }

    private static final long ANIMATION_DURATION_MS = 250;

    @NonNull
    private final SwipeRefreshLayout mSwipeRefreshLayout;
    @NonNull
    private final LinearLayout mRows;
    @NonNull
    private final List<T> mDevices = new ArrayList<>();
    private boolean mOpened;
    @Nullable
    private OnVisibilityChangeListener mOnVisibilityChangeListener;
    @Nullable
    private OnDeviceClickListener<T> mOnDeviceClickListener;

    public DeviceListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mRows = new LinearLayout(context);
        mRows.setOrientation(LinearLayout.VERTICAL);
        ScrollView scrollView = new ScrollView(context);
        scrollView.addView(mRows, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        mSwipeRefreshLayout = new SwipeRefreshLayout(context);
        mSwipeRefreshLayout.addView(scrollView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mSwipeRefreshLayout.setEnabled(false);
        addView(mSwipeRefreshLayout, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setVisibility(GONE);
    }

    public boolean isOpened() {
        return mOpened;
    }

    /**
     * Opens a closed list or closes an open one, sliding it in from the side when animated.
     */
    public void switchVisibility(boolean animated) {
        mOpened = !mOpened;
        animate().cancel();
        if (mOpened) {
            setVisibility(VISIBLE);
            if (animated) {
                setTranslationX(getWidth());
                animate().translationX(0).setDuration(ANIMATION_DURATION_MS);
            }
        } else {
            mSwipeRefreshLayout.setRefreshing(false);
            if (animated) {
                animate().translationX(getWidth()).setDuration(ANIMATION_DURATION_MS).withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        setVisibility(GONE);
                        setTranslationX(0);
                    }
                });
            } else {
                setVisibility(GONE);
            }
        }
        if (mOnVisibilityChangeListener != null) {
            mOnVisibilityChangeListener.onVisibilityChange(animated);
        }
    }

    public void setOnVisibilityChangeListener(@Nullable OnVisibilityChangeListener listener) {
        mOnVisibilityChangeListener = listener;
    }

    public void setOnDeviceClickListener(@Nullable OnDeviceClickListener<T> listener) {
        mOnDeviceClickListener = listener;
    }

    public void setOnRefreshListener(@Nullable SwipeRefreshLayout.OnRefreshListener listener) {
        mSwipeRefreshLayout.setOnRefreshListener(listener);
    }

    public void setSwipeToRefreshEnable(boolean enabled) {
        mSwipeRefreshLayout.setEnabled(enabled);
    }

    /**
     * Shows the loading circle until the next list comes.
     */
    public void startLoading() {
        mSwipeRefreshLayout.setRefreshing(true);
    }

    /**
     * Shows these devices, in this order, and ends the loading circle.
     */
    protected void setDevices(@NonNull List<T> devices) {
        mSwipeRefreshLayout.setRefreshing(false);
        mDevices.clear();
        mDevices.addAll(devices);
        mRows.removeAllViews();
        for (final T device : devices) {
            View row = createRow(device);
            row.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mOnDeviceClickListener != null && mOnDeviceClickListener.onDeviceClick(device)) {
                        setDevices(new ArrayList<>(mDevices));
                    }
                }
            });
            mRows.addView(row);
        }
    }

    /**
     * @return the row that shows the device
     */
    @NonNull
    protected abstract View createRow(@NonNull T device);
}
