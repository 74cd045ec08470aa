/*
 * Shared screen logic for a camera switch. The constructor fills a title, an animation image and a
 * progress bar on the activity's views. Subclasses supply the switch itself in switchStreamingMode
 * and the action taken once the bar is full in onProgressEnd. resume starts the animation and, on
 * its first call only, a chain of handler steps scheduled at absolute uptimes; pause stops the
 * animation but not the steps. If the bar fills while paused, onProgressEnd is held back until the
 * next resume.
 */
package com.renrinix.freeflight.thermal.ui;

import android.app.Activity;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.renrinix.freeflight.R;

public abstract class CameraSwitchUIController {

    /**
     * ProgressBar duration in ms
     */
    private static final long PROGRESS_DURATION = 3000;

    /**
     * Number of progress values; the bar's max is this minus one, so progress runs from 0 to 99.
     */
    private static final int PROGRESS_NB_STEPS = 100;

    /**
     * Created on the thread that builds the controller, so the progress steps run on that thread's
     * looper.
     */
    private Handler mHandler = new Handler();

    private boolean mResumed = false;

    /**
     * Set when the bar filled while paused, so that resume can call onProgressEnd then.
     */
    private boolean mPendingEndProgressNotification = false;

    /**
     * Uptime in ms at which the last scheduled step is due; 0 means the steps have not started
     * yet.
     */
    private long mTime;

    @NonNull
    protected Activity mActivity;

    @NonNull
    private ImageView mAnimationView;

    @NonNull
    private ProgressBar mProgressView;

    @Nullable
    private AnimationDrawable mAnimationDrawable;

    public CameraSwitchUIController(@NonNull Activity activity, int titleRes, int animRes)
    {
        mActivity = activity;
        TextView title = (TextView) mActivity.findViewById(R.id.title);
        mAnimationView = (ImageView) mActivity.findViewById(R.id.animation);
        mProgressView = (ProgressBar) mActivity.findViewById(R.id.progress);

        title.setText(titleRes);
        mAnimationView.setImageResource(animRes);
        mProgressView.setProgress(0);
        mProgressView.setMax(PROGRESS_NB_STEPS - 1);
    }

    public void resume()
    {
        mResumed = true;
        Drawable drawable = mAnimationView.getDrawable();
        if (drawable instanceof AnimationDrawable) {
            mAnimationDrawable = (AnimationDrawable) drawable;
            mAnimationDrawable.start();
        }
        // Delivers an end that was reached while paused before anything else runs.
        if (mPendingEndProgressNotification) {
            mPendingEndProgressNotification = false;
            onProgressEnd();
        }
        // The start time is taken and the steps started only on the first resume, so later
        // resumes keep the original schedule and its single chain of steps.
        if (mTime == 0) {
            mTime = SystemClock.uptimeMillis();
            postIncrementProgress();
        }
    }

    public void pause()
    {
        mResumed = false;
        if (mAnimationDrawable != null) {
            mAnimationDrawable.stop();
        }
    }

    private void postIncrementProgress() {
        if (mProgressView.getProgress() < mProgressView.getMax()) {
            // 3000 / 100 gives 30 ms per step; with max 99 the bar needs 99 steps, so it is full
            // about 2970 ms after the first resume.
            long delay = PROGRESS_DURATION / PROGRESS_NB_STEPS;
            // Adding to the previous due time, not to the current time, keeps the steps on a fixed
            // schedule even if one runs late.
            mTime += delay;
            mHandler.postAtTime(new Runnable() {
                @Override
                public void run() {
                    mProgressView.incrementProgressBy(1);
                    postIncrementProgress();
                }
            }, mTime);
        } else {
            // pause leaves the posted steps in place, so the bar can fill while paused; in that
            // case the end is kept for resume.
            if (mResumed) {
                mPendingEndProgressNotification = false;
                onProgressEnd();
            } else {
                mPendingEndProgressNotification = true;
            }
        }
    }

    protected abstract void onProgressEnd();

    public abstract void switchStreamingMode();
}
