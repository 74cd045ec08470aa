/*
 * Shows one page of a registration flow: an image, a title and a text, an optional note with a
 * single link, trial and promo buttons, and optionally a looping YouTube video. The buttons'
 * visibility follows the status the host reports. Settings travel from newInstance through the
 * argument bundle to onCreate, and onCreateView builds the views, embedding the player view when a
 * video id was given. For a video page, the player is initialized on each resume and released on
 * each pause, and the playback position is saved at that pause. Over the same span an internet
 * status listener loads the video when the network is available and brings the image back when it
 * is lost. When playback first starts, the video waits while the image fades out and then resumes.
 */
package com.renrinix.freeflight.registration;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.text.style.URLSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerSupportFragment;
import com.renrinix.freeflight.R;
import com.renrinix.freeflight.core.CoreManager;
import com.renrinix.freeflight.network.InternetStatusManager;
import com.renrinix.freeflight.util.ui.FontUtils;
import com.renrinix.freeflight.util.ui.ThemeTintDrawable;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class RegistrationPageFragment extends YouTubePlayerSupportFragment {
    /**
     * Status codes returned by RegistrationPageListener.getStatus and handled in updateStatus.
     * UNKNOWN and TRIAL_NOT_STARTED both fall into its default branch.
     */
    public static final int UNKNOWN = -1;
    public static final int NO_DRONE = 0;
    public static final int PURCHASED = 1;
    public static final int PROMOTION_ACTIVATED = 2;
    public static final int TRIAL_NOT_AVAILABLE = 3;
    public static final int TRIAL_INVALID = 10;
    public static final int TRIAL_VALID = 11;
    public static final int STARTING_TRIAL = 12;
    public static final int TRIAL_NOT_STARTED = 13;
    /**
     * Markers searched for in the raw note text to find the stretch that becomes the link.
     */
    private static final String POST_TAG = "</u>";
    private static final String PRE_TAG = "<u>";
    private static final String TAG = "RegistrationPageFrag";
    /**
     * Bundle keys written by newInstance and read back in onCreate.
     */
    private static final String IMAGE = "image";
    private static final String VIDEO = "video";
    private static final String TITLE = "title";
    private static final String CONTENT = "content";
    private static final String LINK = "link";

    /**
     * Length in milliseconds of the image fade, both out and back in.
     */
    private static final int FADE_DURATION = 1000;

    @DrawableRes
    private int mImageId;
    @Nullable
    private String mVideoId;
    @StringRes
    private int mTitleId;
    @StringRes
    private int mContentId;
    @Nullable
    private String mLinkUrl;

    private ImageView mImageView;
    private Button mStartTrialButton;
    private ProgressBar mStartTrialProgressBar;
    private Button mContinueTrialButton;
    private Button mPromoCodeButton;

    /**
     * Set when initialization succeeds and cleared after release in onPause. Code that can run
     * after a pause, such as the fade end action, checks it for null.
     */
    @Nullable
    private YouTubePlayer mYouTubePlayer;
    @Nullable
    private RegistrationPageListener mListener;

    /**
     * Video start in milliseconds
     */
    private int mStartTimeMillis;

    /**
     * Reset to false in onPause. After a resume, the video is only loaded once the internet
     * listener has reported an available network.
     */
    private boolean mInternetAvailable;

    /**
     * Set by the first onPlaying, which starts the image fade. Cleared on pause and on network
     * loss, so the next playback fades the image out again.
     */
    private boolean mVideoShown;

    @NonNull
    private final YouTubePlayer.OnInitializedListener mOnInitializedListener = new YouTubePlayer
            .OnInitializedListener() {
        @Override
        public void onInitializationSuccess(final YouTubePlayer.Provider provider,
                                            final YouTubePlayer player,
                                            final boolean wasRestored) {
            onYouTubePlayerInitialized(player);
        }

        // A failed initialization is ignored, so the image stays on screen.
        @Override
        public void onInitializationFailure(final YouTubePlayer.Provider provider,
                                            final YouTubeInitializationResult result) {
        }
    };

    @NonNull
    private final InternetStatusManager.Listener mInternetStatusListener = new InternetStatusManager.Listener() {
        @Override
        public void onInternetStatusChanged(final boolean isAvailable) {
            onNetworkChanged(isAvailable);
        }
    };

    /**
     * Marker for status ints, kept only in source; it declares no allowed values itself.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface Status {
    }

    /**
     * A null video means no player is embedded, and a null or empty link hides the note. Image,
     * title and content are resource ids.
     */
    public static RegistrationPageFragment newInstance(@DrawableRes final int image, @Nullable final String video,
                                                       @StringRes final int title, @StringRes final int content, @Nullable final String link) {
        final RegistrationPageFragment fragment = new RegistrationPageFragment();

        final Bundle args = new Bundle();

        args.putInt(IMAGE, image);
        args.putString(VIDEO, video);
        args.putInt(TITLE, title);
        args.putInt(CONTENT, content);
        args.putString(LINK, link);

        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(@Nullable final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Assumes the fragment was created through newInstance, which always sets the arguments.
        final Bundle args = getArguments();

        //Set default image
        mImageId = args.getInt(IMAGE);
        //Set video if present
        mVideoId = args.getString(VIDEO);
        //Set Texts
        mTitleId = args.getInt(TITLE);
        mContentId = args.getInt(CONTENT);
        mLinkUrl = args.getString(LINK);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, @Nullable final ViewGroup container,
                             @Nullable final Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.page_registration, container, false);

        mImageView = (ImageView) v.findViewById(R.id.image_registration_description);
        final TextView title = (TextView) v.findViewById(R.id.text_registration_page_title);
        final TextView content = (TextView) v.findViewById(R.id.text_registration_page_description);
        final TextView note = (TextView) v.findViewById(R.id.text_registration_page_note);
        mStartTrialButton = (Button) v.findViewById(R.id.button_registration_page_start_trial);
        mStartTrialProgressBar = (ProgressBar) v.findViewById(R.id.progress_registration_page_start_trial);
        mContinueTrialButton = (Button) v.findViewById(R.id.button_registration_page_continue_trial);
        mPromoCodeButton = (Button) v.findViewById(R.id.button_registration_page_enter_promo_code);

        //Set image
        mImageView.setImageResource(mImageId);

        //Set texts
        title.setText(mTitleId);
        content.setText(mContentId);

        //Button listeners
        mStartTrialButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                if (mListener != null) {
                    mListener.startTrial();
                }
            }
        });

        mContinueTrialButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                if (mListener != null) {
                    mContinueTrialButton.setEnabled(false);
                    mListener.continueTrial();
                }
            }
        });

        mPromoCodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                if (mListener != null) {
                    mListener.enterPromoCode();
                }
            }
        });

        // The superclass builds the player view on every page, but it is only added when a video
        // id exists. Index 0 draws it beneath the frame's other children.
        final View playerView = super.onCreateView(inflater, container, savedInstanceState);

        if (mVideoId != null) {
            //Set player
            final FrameLayout frame = (FrameLayout) v.findViewById(R.id.frame_registration_page_media);
            frame.addView(playerView, 0);

        }

        if (!TextUtils.isEmpty(mLinkUrl)) {
            final String rawStr = note.getText().toString();
            final SpannableString spannableString = SpannableString.valueOf(Html.fromHtml(rawStr));
            // Both indices come from the raw text, which still contains the tags. The span,
            // however, is set on the tag-free result of Html.fromHtml.
            final int start = rawStr.indexOf(PRE_TAG);
            final int end = rawStr.indexOf(POST_TAG);
            if (start >= 0 && end > 0) {
                //remove the html tag in the string
                final int spanEnd = end - PRE_TAG.length();
                final URLSpan urlspan = new URLSpan(mLinkUrl);
                spannableString.setSpan(urlspan, start, spanEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                //Set links clickable with click listener
                final MovementMethod movementMethod = note.getMovementMethod();

                note.setText(spannableString);

                // A link movement method is installed only when links are clickable and none is
                // set already; without one, taps on the URLSpan would not open the link.
                if (note.getLinksClickable() && !(movementMethod instanceof LinkMovementMethod)) {
                    note.setMovementMethod(LinkMovementMethod.getInstance());
                }
            } else {
                // Without both markers, the text is shown with its tags stripped but with no link.
                note.setText(spannableString);
            }
        } else {
            note.setVisibility(View.GONE);
        }

        // Applies the host's status now that the buttons exist. With no host, TRIAL_NOT_STARTED is
        // used and falls into the default branch.
        updateStatus();

        final Context context = getContext();

        // Apply fonts
        FontUtils.applyFont(context, title);
        FontUtils.applyFont(context, content);
        FontUtils.applyFont(context, note);
        FontUtils.applyFont(context, mStartTrialButton);
        FontUtils.applyFont(context, mContinueTrialButton);
        FontUtils.applyFont(context, mPromoCodeButton);

        // Apply tint to views
        mStartTrialButton.setBackground(ThemeTintDrawable.getTintedDrawable(context,
                mStartTrialButton.getBackground()));
        mContinueTrialButton.setBackground(ThemeTintDrawable.getTintedDrawable(context,
                mContinueTrialButton.getBackground()));

        return v;
    }

    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);

        try {
            // Unlike the promo code fragment, nothing is requested here on attach; the status is
            // pulled later in updateStatus.
            mListener = (RegistrationPageListener) context;
        } catch (final ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement " +
                    "RegistrationPageListener");
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Video pages only. The image is reset to fully opaque and visible because an earlier fade
        // can leave it at alpha 0 and GONE. The player is initialized again because onPause
        // released it.
        if (mVideoId != null) {
            //Reset image alpha
            mImageView.setAlpha(1.0f);
            mImageView.setVisibility(View.VISIBLE);

            //Set player
            initialize(getString(R.string.youtube_api_key), mOnInitializedListener);

            //Register to internet status to load video when internet available
            CoreManager.getInstance().getInternetStatusManager().registerListener(mInternetStatusListener);
        }
    }

    @Override
    public void onPause() {
        // Ends the internet listening started in onResume and clears the flag, so a stale
        // availability is never used after the next resume.
        if (mVideoId != null) {
            mInternetAvailable = false;
            CoreManager.getInstance().getInternetStatusManager().unregisterListener(mInternetStatusListener);
        }

        if (mYouTubePlayer != null) {
            mVideoShown = false;

            // The position is saved so that the next loadVideo resumes from it. If the player
            // throws IllegalStateException, the previously saved position is kept and only a
            // warning is logged.
            try {
                mStartTimeMillis = mYouTubePlayer.getCurrentTimeMillis();
            } catch (final IllegalStateException e) {
                Log.w(TAG, e.getMessage());
            }

            mYouTubePlayer.release();
            mYouTubePlayer = null;
        }

        super.onPause();
    }

    @Override
    public void setUserVisibleHint(final boolean isVisibleToUser) {
        // Restarts playback when the page becomes visible to the user. It does nothing before
        // initialization or after onPause.
        super.setUserVisibleHint(isVisibleToUser);

        //Start video play if it is possible
        if (isVisibleToUser && mYouTubePlayer != null) {
            mYouTubePlayer.play();
        }
    }

    /**
     * Meant to be called after onCreateView, since it touches the buttons. STARTING_TRIAL shows a
     * disabled start button with a spinner, and TRIAL_VALID swaps the start button for continue.
     * The purchased, promotion and no-drone states hide all buttons, making the start button
     * INVISIBLE so that it keeps its space.
     */
    public void updateStatus() {
        @Status
        int status = TRIAL_NOT_STARTED;

        if (mListener != null) {
            status = mListener.getStatus();
        }

        switch (status) {
            case TRIAL_NOT_AVAILABLE:
            case TRIAL_INVALID:
                mStartTrialButton.setVisibility(View.GONE);
                // Every branch except STARTING_TRIAL re-enables the start button, undoing the
                // disabling that state applies.
                mStartTrialButton.setEnabled(true);
                mStartTrialProgressBar.setVisibility(View.GONE);
                mContinueTrialButton.setVisibility(View.GONE);
                mPromoCodeButton.setVisibility(View.VISIBLE);
                break;

            case STARTING_TRIAL:
                mStartTrialButton.setVisibility(View.VISIBLE);
                mStartTrialButton.setEnabled(false);
                mStartTrialProgressBar.setVisibility(View.VISIBLE);
                mContinueTrialButton.setVisibility(View.GONE);
                mPromoCodeButton.setVisibility(View.VISIBLE);
                break;

            case PURCHASED:
            case PROMOTION_ACTIVATED:
            case NO_DRONE:
                mStartTrialButton.setVisibility(View.INVISIBLE);
                mStartTrialButton.setEnabled(true);
                mStartTrialProgressBar.setVisibility(View.GONE);
                mContinueTrialButton.setVisibility(View.GONE);
                mPromoCodeButton.setVisibility(View.GONE);
                break;

            case TRIAL_VALID:
                mStartTrialButton.setVisibility(View.GONE);
                mStartTrialButton.setEnabled(true);
                mStartTrialProgressBar.setVisibility(View.GONE);
                mContinueTrialButton.setVisibility(View.VISIBLE);
                mPromoCodeButton.setVisibility(View.VISIBLE);
                break;

            default:
                mStartTrialButton.setVisibility(View.VISIBLE);
                mStartTrialButton.setEnabled(true);
                mStartTrialProgressBar.setVisibility(View.GONE);
                mContinueTrialButton.setVisibility(View.GONE);
                mPromoCodeButton.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * Called from the initialization listener. It sets up a chromeless player, loads the video if
     * the network is up, and installs looping and the fade-in on first play.
     */
    private void onYouTubePlayerInitialized(@NonNull final YouTubePlayer player) {
        mYouTubePlayer = player;

        //No chrome
        mYouTubePlayer.setPlayerStyle(YouTubePlayer.PlayerStyle.CHROMELESS);
        //Load video
        if (mInternetAvailable) {
            // Starts at the position saved at the last pause, which is 0 on first display. Without
            // a network, onNetworkChanged loads the video later.
            mYouTubePlayer.loadVideo(mVideoId, mStartTimeMillis);
        }
        //On video end listener
        mYouTubePlayer.setPlayerStateChangeListener(new YouTubePlayer
                .PlayerStateChangeListener() {
            @Override
            public void onLoading() {
                //Do nothing
            }

            @Override
            public void onLoaded(final String videoId) {
                //Do nothing
            }

            @Override
            public void onAdStarted() {
                //Do nothing
            }

            @Override
            public void onVideoStarted() {
                //Do nothing
            }

            @Override
            public void onVideoEnded() {
                //Video loop
                mYouTubePlayer.play();
            }

            @Override
            public void onError(final YouTubePlayer.ErrorReason errorReason) {
                //Do nothing
            }
        });
        mYouTubePlayer.setPlaybackEventListener(new YouTubePlayer.PlaybackEventListener() {
            @Override
            public void onPlaying() {
                //Video has started
                if (!mVideoShown) {
                    mVideoShown = true;
                    //Pause until the image has faded out
                    mYouTubePlayer.pause();
                    //Hide image
                    mImageView.animate().alpha(0.0f).setDuration(FADE_DURATION).withEndAction(new Runnable() {
                        @Override
                        public void run() {
                            mImageView.setVisibility(View.GONE);

                            // The player may have been released in onPause during the 1000 ms
                            // fade.
                            if (mYouTubePlayer != null) {
                                mYouTubePlayer.play();
                            }
                        }
                    });
                }
            }

            @Override
            public void onPaused() {
                //Do nothing
            }

            @Override
            public void onStopped() {
                //Do nothing
            }

            @Override
            public void onBuffering(final boolean isBuffering) {
                //Do nothing
            }

            @Override
            public void onSeekTo(final int newPositionMillis) {
                //Do nothing
            }
        });
    }

    /**
     * Regaining the network reloads the video from mStartTimeMillis. That value only changes in
     * onPause, so playback restarts from the last pause point, and onPlaying fades the image out
     * again. Losing the network while the video shows pauses it and fades the image back in over
     * FADE_DURATION. Losing it before the video was shown changes nothing on screen.
     */
    private void onNetworkChanged(final boolean available) {
        mInternetAvailable = available;

        if (mYouTubePlayer != null) {
            try {
                if (mInternetAvailable) {
                    mYouTubePlayer.loadVideo(mVideoId, mStartTimeMillis);
                } else if (mVideoShown) {
                    mVideoShown = false;
                    mYouTubePlayer.pause();

                    //Show image view
                    mImageView.setVisibility(View.VISIBLE);
                    mImageView.animate().alpha(1.0f).setDuration(FADE_DURATION);
                }
            } catch (final IllegalStateException e) {
                Log.w(TAG, e.getMessage());
            }
        }
    }

    /**
     * Implemented by the host activity. Any status value that updateStatus has no case for behaves
     * like TRIAL_NOT_STARTED.
     */
    public interface RegistrationPageListener {
        void startTrial();

        void continueTrial();

        void enterPromoCode();

        @Status
        int getStatus();
    }
}
