/*
 * Binds the follow me part of a HUD layout to user actions and keeps its views in step with one
 * integer state: 0 hidden, 3 look at, any other non-zero value following. show and hide set the
 * state. Each change of state, lock, edition lock or animations visibility goes through
 * updateView, which works out every view's visibility from these fields. Taps and drags on the
 * target view are turned into fractions of the view and passed to the target change listener or
 * the reframing listener. Button presses go to the click listener, and locking is announced to
 * both lock listeners and to the telemetry controller.
 */
package com.renrinix.freeflight.followme;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Button;
import android.widget.TextView;

import com.renrinix.arsdk.lynx.LynxManager;
import com.renrinix.freeflight.R;
import com.renrinix.freeflight.core.CoreManager;
import com.renrinix.freeflight.piloting.model.bebop.BebopModel;
import com.renrinix.freeflight.piloting.model.skycontroller.SkyControllerModel;
import com.renrinix.freeflight.piloting.ui.FollowMeControllerInterface;
import com.renrinix.freeflight.piloting.ui.FollowMeTargetChangeListener;
import com.renrinix.freeflight.piloting.ui.TouchController;
import com.renrinix.freeflight.piloting.ui.followme.FollowMeFirstUseView;
import com.renrinix.freeflight.piloting.ui.telemetry.TelemetryUIController;
import com.renrinix.freeflight.piloting.widget.DroneFlyingButtonView;

/**
 * The follow me controls of the HUD. In look at (state 3) the user taps the target in the picture;
 * the flying button then offers to follow (its state 7, given only to registered users) and, while
 * following (states 1 and 2), to stop following (its state 5). While following, the target can be
 * dragged to reframe it, and the screen can be locked.
 */
public class FollowMeViewController implements FollowMeControllerInterface {

    /**
     * Told when the locked mode starts and ends.
     */
    public interface FollowMeLockListener {
        void onLockedModeEntered();

        void onLockedModeExited();
    }

    /**
     * Told when the user drags the target to a new place in the picture (in percent).
     */
    public interface FollowMeReframingListener {
        void startReframing();

        void stopReframing(int newPercentX, int newPercentY);
    }

    /**
     * Told of the follow me buttons.
     */
    public interface FollowMeClickListener {
        void onStopClicked();

        void onFollowClicked();

        void onStopFollowClicked();
    }

    @NonNull
    private final BebopModel mModel;
    @NonNull
    private final TelemetryUIController mTelemetryUIController;
    @Nullable
    private final FollowMeFirstUseView mFirstUseView;
    @NonNull
    private final FollowMeClickListener mClickListener;
    @NonNull
    private final FollowMeLockListener mActivityLockListener;
    @NonNull
    private final FollowMeLockListener mHudLockListener;
    @Nullable
    private final View mPanel;
    @Nullable
    private final View mTargetView;
    @Nullable
    private final TextView mTargetText;
    @Nullable
    private final Button mLockButton;
    /**
     * Distance in pixels a finger must move before a touch counts as a drag rather than a tap.
     */
    private final int mTouchSlop;
    @Nullable
    private FollowMeTargetChangeListener mTargetChangeListener;
    @Nullable
    private FollowMeReframingListener mReframingListener;
    /**
     * 0 hidden, 3 look at, other values following; read by updateView, setLocked and the touch
     * listener.
     */
    private int mState;
    /**
     * Set by lockEdition; while true, updateView hides the target view.
     */
    private boolean mEditionLocked;
    /**
     * Toggled by the lock button; hide clears it through setLocked so the listeners hear the exit.
     */
    private boolean mLocked;
    /**
     * While the animation buttons are shown, updateView hides every follow me view.
     */
    private boolean mAnimationsVisible;

    public FollowMeViewController(@NonNull Context context, @NonNull View hudView, @NonNull BebopModel model,
                                  @Nullable SkyControllerModel remoteCtrlModel, boolean canShowJoysticksSwitch,
                                  @NonNull TouchController touchController,
                                  @NonNull TelemetryUIController telemetryUIController,
                                  @Nullable FollowMeFirstUseView firstUseView,
                                  @NonNull FollowMeClickListener clickListener,
                                  @NonNull FollowMeLockListener activityLockListener,
                                  @NonNull FollowMeLockListener hudLockListener) {
        mModel = model;
        mTelemetryUIController = telemetryUIController;
        mFirstUseView = firstUseView;
        mClickListener = clickListener;
        mActivityLockListener = activityLockListener;
        mHudLockListener = hudLockListener;
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        // A HUD may leave follow me out of its layout: the controller then has nothing to show.
        mPanel = hudView.findViewById(R.id.layout_follow_me);
        // These views may be null as well; each use below checks for null first.
        mTargetView = hudView.findViewById(R.id.view_follow_me_target);
        mTargetText = (TextView) hudView.findViewById(R.id.text_follow_me_target);
        mLockButton = (Button) hudView.findViewById(R.id.button_follow_me_lock);
        final View stopButton = hudView.findViewById(R.id.button_follow_me_stop);
        // Flying button state 7 runs the follow action and state 5 the stop follow action, both
        // through the same click listener as the HUD buttons.
        telemetryUIController.attachAction(7, new DroneFlyingButtonView.FlyingCommand() {
            @Override
            public void execute() {
                mClickListener.onFollowClicked();
            }
        });
        telemetryUIController.attachAction(5, new DroneFlyingButtonView.FlyingCommand() {
            @Override
            public void execute() {
                mClickListener.onStopFollowClicked();
            }
        });
        if (stopButton != null) {
            stopButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mClickListener.onStopClicked();
                }
            });
        }
        // The button toggles, so two presses tell both lock listeners of entry and then of exit.
        if (mLockButton != null) {
            mLockButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setLocked(!mLocked);
                }
            });
        }
        if (mTargetView != null) {
            mTargetView.setOnTouchListener(new TargetTouchListener());
        }
    }

    public boolean isAnimationsButtonsDisplayed() {
        return mAnimationsVisible;
    }

    /**
     * Leaves follow me.
     */
    public void stopLookAt() {
        // Acts through the shared follow me manager from CoreManager, not through this
        // controller's click listener.
        CoreManager.getInstance().getFollowMeManager().stop();
    }

    public void setReframingListener(@Nullable FollowMeReframingListener listener) {
        mReframingListener = listener;
    }

    /**
     * Same as setReframingListener(null).
     */
    public void removeReframingListener() {
        mReframingListener = null;
    }

    /**
     * While edition is locked (the joysticks take the touches), the target cannot be picked.
     */
    public void lockEdition(boolean lock) {
        // A redraw without force changes only visibilities and the lock label and keeps the target
        // text.
        mEditionLocked = lock;
        updateView(false);
    }

    public void setAnimationsVisibility(boolean visible) {
        mAnimationsVisible = visible;
        updateView(false);
    }

    /**
     * Shows the controls of a follow me state: 3 look at, 1 or 2 following.
     */
    public void show(int followMeState) {
        mState = followMeState;
        // The first use view is offered only on entering look at, not while following.
        if (mFirstUseView != null && followMeState == 3) {
            mFirstUseView.showIfFirstUse();
        }
        updateView(true);
    }

    public void hide() {
        // Unlocks first, so the lock listeners hear the exit before the controls go.
        if (mLocked) {
            setLocked(false);
        }
        // The target listener is told only when a state was shown, so a second hide does not
        // unselect again.
        if (mState != 0 && mTargetChangeListener != null) {
            mTargetChangeListener.onTargetUnselected();
        }
        mState = 0;
        updateView(true);
    }

    /**
     * @param force whether to redraw even when nothing changed for the drone
     */
    public void updateView(boolean force) {
        // Example: in state 3 with animations hidden, the panel and text show, the target view
        // shows only if the drone is connected and edition is unlocked, and the lock button stays
        // gone because it is offered only while following.
        final boolean shown = mState != 0 && !mAnimationsVisible;
        setVisibility(mPanel, shown);
        setVisibility(mTargetText, shown);
        // A target is picked in the live picture only.
        setVisibility(mTargetView, shown && !mEditionLocked && mModel.getConnectionState().isDroneConnected());
        setVisibility(mLockButton, shown && mState != 3);
        if (mLockButton != null) {
            mLockButton.setText(mLocked ? R.string.follow_me_unlock : R.string.follow_me_lock);
        }
        // The text is reset to no target only on a forced redraw in state 0; while shown,
        // updateLynxResult sets it.
        if (force && mTargetText != null && mState == 0) {
            mTargetText.setText(R.string.follow_me_target_none);
        }
    }

    @Override
    public void updateLynxResult(@NonNull LynxManager.LynxResult result) {
        if (mTargetText != null) {
            mTargetText.setText(result.isTracking() ? R.string.follow_me_target_tracked : R.string.follow_me_target_none);
        }
    }

    @Override
    public void setOnTargetChangeListener(@Nullable FollowMeTargetChangeListener listener) {
        mTargetChangeListener = listener;
    }

    private void setLocked(boolean locked) {
        // A repeated value is ignored, so the listeners are never told of the same lock state
        // twice in a row.
        if (mLocked != locked) {
            mLocked = locked;
            // Entering tells the activity first and the HUD second; exiting reverses this, so the
            // HUD undoes its part before the activity.
            if (locked) {
                mActivityLockListener.onLockedModeEntered();
                mHudLockListener.onLockedModeEntered();
            } else {
                mHudLockListener.onLockedModeExited();
                mActivityLockListener.onLockedModeExited();
            }
            // Telemetry is put in follow me mode only while following, that is when the state is
            // neither 0 nor 3.
            mTelemetryUIController.setToFollowMeMode(mState != 0 && mState != 3);
            updateView(false);
        }
    }

    private static void setVisibility(@Nullable View view, boolean visible) {
        if (view != null) {
            // GONE rather than INVISIBLE, so hidden views take no room in the layout.
            view.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * A tap picks the target in look at; a drag reframes it while following.
     */
    private class TargetTouchListener implements View.OnTouchListener {
        /**
         * Where the finger went down, in view pixels; drags are measured from this point.
         */
        private float mDownX;
        private float mDownY;
        private boolean mDragging;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    // Returning true for the down event keeps the later move and up events of this
                    // gesture coming to this listener.
                    mDownX = event.getX();
                    mDownY = event.getY();
                    mDragging = false;
                    return true;
                case MotionEvent.ACTION_MOVE:
                    // A drag starts once, when the state is not look at and the finger is more
                    // than the touch slop from the down point; e.g. with a 24 px slop, a move of
                    // 15 px right and 20 px down is 25 px and starts reframing.
                    if (!mDragging && mState != 3 && Math.hypot(event.getX() - mDownX, event.getY() - mDownY) > mTouchSlop) {
                        mDragging = true;
                        if (mReframingListener != null) {
                            mReframingListener.startReframing();
                        }
                    }
                    return true;
                case MotionEvent.ACTION_UP:
                    // A view not laid out yet has no size, and skipping it avoids dividing by
                    // zero.
                    if (v.getWidth() == 0 || v.getHeight() == 0) {
                        return true;
                    }
                    // Clamped to 0..1 because the finger can be lifted outside the view; e.g. x =
                    // 540 on a 1080 px view gives 0.5, and x = -10 gives 0.
                    final float x = Math.max(0f, Math.min(1f, event.getX() / v.getWidth()));
                    final float y = Math.max(0f, Math.min(1f, event.getY() / v.getHeight()));
                    if (mDragging) {
                        if (mReframingListener != null) {
                            // Reframing is sent in whole percents, so 0.5 becomes 50.
                            mReframingListener.stopReframing(Math.round(x * 100), Math.round(y * 100));
                        }
                    } else if (mState == 3 && mTargetChangeListener != null) {
                        mTargetChangeListener.onTargetSelected(x, y);
                    }
                    mDragging = false;
                    return true;
                default:
                    // Other events, cancel included, are consumed and change nothing.
                    return true;
            }
        }
    }
}
