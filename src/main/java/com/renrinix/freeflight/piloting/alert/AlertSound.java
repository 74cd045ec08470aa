/*
 * Plays the invalid-keypress sound effect at once and then every second on the main looper until
 * stopped. The mRepeating flag keeps a second start call from posting a second loop.
 */
package com.renrinix.freeflight.piloting.alert;

import android.content.Context;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;

/**
 * Repeats a warning sound every second while an alert is shown.
 */
public class AlertSound {

    private static final long REPEAT_PERIOD_MS = 1000;

    @NonNull
    private final AudioManager mAudioManager;
    @NonNull
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private boolean mRepeating;

    @NonNull
    private final Runnable mPlayRunnable = new Runnable() {
        @Override
        public void run() {
            mAudioManager.playSoundEffect(AudioManager.FX_KEYPRESS_INVALID);
            // The runnable reposts itself, so the loop runs until stopRepeatSound removes it from
            // the handler.
            mHandler.postDelayed(this, REPEAT_PERIOD_MS);
        }
    };

    public AlertSound(@NonNull Context context) {
        mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    public void startRepeatSound() {
        if (!mRepeating) {
            mRepeating = true;
            // post rather than postDelayed, so the first sound plays without waiting a period.
            mHandler.post(mPlayRunnable);
        }
    }

    public void stopRepeatSound() {
        if (mRepeating) {
            mRepeating = false;
            // Removing the callbacks drops the pending repost; the flag alone would not stop the
            // loop.
            mHandler.removeCallbacks(mPlayRunnable);
        }
    }
}
