/*
 * Shows a pilot's profile: the avatar, name, status, biography, piloting statistics and, when the
 * layout has it, a section of web and gaming account names. The constructor inflates the layout,
 * finds the views, applies fonts, tints the statistic icons, hides the web section and shows a
 * default circular avatar. The hosting profile screen then fills it through the ProfileView
 * callbacks. updateUserInfos fills in the user's own profile. updateOtherUserInfos fills in
 * another pilot, reveals the web section and reuses updatePilotInfos for the statistics. The
 * avatar can later be replaced through updateAvatar.
 */
package com.renrinix.freeflight.academy;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.renrinix.arsdk.aracademy.ARAcademyPilot;
import com.renrinix.arsdk.aracademy.ARAcademyPilotDetails;
import com.renrinix.arsdk.aracademy.ARAcademyPilotStatistics;
import com.renrinix.arsdk.aracademy.ARAcademyProfile;
import com.renrinix.freeflight.R;
import com.renrinix.freeflight.util.SafeRes;
import com.renrinix.freeflight.util.ui.FontUtils;
import com.renrinix.freeflight.util.ui.ThemeTintDrawable;

import java.util.concurrent.TimeUnit;

public class ProfileAboutView extends FrameLayout implements ProfileActivity.ProfileView {
    @NonNull
    private final ImageView mAvatarImage;
    @NonNull
    private final View mAvatarProgress;

    @NonNull
    private final TextView mName;
    @NonNull
    private final TextView mStatus;
    @NonNull
    private final TextView mBiography;
    @NonNull
    private final View mBiographyContainer;

    @NonNull
    private final TextView mDuration;
    @NonNull
    private final TextView mPilotings;
    @NonNull
    private final TextView mCrashes;
    @NonNull
    private final TextView mDrones;

    /**
     * May be null when the inflated layout has no web info section; the seven account text fields
     * below are assigned only when it exists, and stay null otherwise.
     */
    @Nullable
    private final View mWebInfoSection;
    private TextView mYoutube;
    private TextView mFacebook;
    private TextView mTwitter;
    private TextView mGooglePlus;
    private TextView mPsn;
    private TextView mXboxLive;
    private TextView mSteam;

    public ProfileAboutView(Context context) {
        super(context);

        // Inflates the layout directly into this FrameLayout, so all of the findViewById calls
        // below search its children.
        inflate(context, R.layout.activity_profile_about, this);

        mAvatarImage = (ImageView) findViewById(R.id.icon_avatar);
        mAvatarProgress = findViewById(R.id.progress_avatar);

        View infos = findViewById(R.id.layout_personal_info);
        mName = (TextView) infos.findViewById(R.id.text_name);
        mStatus = (TextView) infos.findViewById(R.id.text_status);
        mBiography = (TextView) infos.findViewById(R.id.text_biography);
        mBiographyContainer = infos.findViewById(R.id.layout_biography);

        View piloting = findViewById(R.id.layout_piloting_info);
        mDuration = (TextView) piloting.findViewById(R.id.text_time);
        mPilotings = (TextView) piloting.findViewById(R.id.text_pilotings);
        mCrashes = (TextView) piloting.findViewById(R.id.text_crashes);
        mDrones = (TextView) piloting.findViewById(R.id.text_drones);

        mWebInfoSection = findViewById(R.id.layout_web_info);
        // Hidden from the start; only updateOtherUserInfos makes it visible.
        if (mWebInfoSection != null) {
            mWebInfoSection.setVisibility(View.GONE);

            mYoutube = (TextView) mWebInfoSection.findViewById(R.id.text_youtube);
            mFacebook = (TextView) mWebInfoSection.findViewById(R.id.text_facebook);
            mTwitter = (TextView) mWebInfoSection.findViewById(R.id.text_twitter);
            mGooglePlus = (TextView) mWebInfoSection.findViewById(R.id.text_google_plus);
            mPsn = (TextView) mWebInfoSection.findViewById(R.id.text_psn);
            mXboxLive = (TextView) mWebInfoSection.findViewById(R.id.text_xbox_live);
            mSteam = (TextView) mWebInfoSection.findViewById(R.id.text_steam);
        }

        // Applied to the whole inflated tree after the lookups, covering every text view at once.
        FontUtils.applyFont(context, this);

        ImageView timeIcon = (ImageView) piloting.findViewById(R.id.icon_time);
        ImageView pilotingsIcon = (ImageView) piloting.findViewById(R.id.icon_pilotings);
        ImageView crashesIcon = (ImageView) piloting.findViewById(R.id.icon_crashes);
        ImageView dronesIcon = (ImageView) piloting.findViewById(R.id.icon_drones);

        timeIcon.setImageDrawable(ThemeTintDrawable.getTintedDrawable(context,
            timeIcon.getDrawable(), R.color.academy_icon_color));
        pilotingsIcon.setImageDrawable(ThemeTintDrawable.getTintedDrawable(context,
            pilotingsIcon.getDrawable(), R.color.academy_icon_color));
        crashesIcon.setImageDrawable(ThemeTintDrawable.getTintedDrawable(context,
            crashesIcon.getDrawable(), R.color.academy_icon_color));
        dronesIcon.setImageDrawable(ThemeTintDrawable.getTintedDrawable(context,
            dronesIcon.getDrawable(), R.color.academy_icon_color));

        // This default stays in place, with the progress view still showing, until updateAvatar is
        // called.
        setDefaultAvatar();
    }

    @Override
    public void updateUserInfos(@Nullable ARAcademyProfile profile) {
        // A null profile leaves whatever is already shown unchanged.
        if (profile != null) {
            // The displayed name is built from the format resource with the first name and last
            // name as its arguments.
            setTextAndRemoveIfEmpty(mName,
                getContext().getString(R.string.profile_name_format,
                    profile.getFirstName(), profile.getLastName()));
            setTextAndRemoveIfEmpty(mStatus, profile.getStatus());
            // Uses the container overload, so the whole biography block disappears when there is
            // no biography text.
            setTextAndRemoveIfEmpty(mBiographyContainer, mBiography, profile.getBiography());
        }
    }

    public void updateAvatar(@Nullable RoundedBitmapDrawable avatar, boolean isEnded) {
        // The progress view is hidden only when isEnded is true; a null avatar keeps the current
        // image either way.
        if (isEnded) {
            mAvatarProgress.setVisibility(View.GONE);
        }

        if (avatar != null) {
            setAvatar(avatar);
        }
    }

    @Override
    public void updateOtherUserInfos(@Nullable String username, @Nullable ARAcademyPilot pilot) {
        // For another pilot the name comes only from the username.
        setTextAndRemoveIfEmpty(mName, username);


        if (mWebInfoSection != null) {
            // Web info section is only shown for other users
            mWebInfoSection.setVisibility(View.VISIBLE);
        }

        // With a null pilot, the statistics, status, biography and account fields keep their
        // earlier values, but the web section has still been made visible.
        if (pilot != null) {
            updatePilotInfos(pilot);

            if (pilot.getProfile() != null) {
                ARAcademyPilotDetails detail = pilot.getProfile();
                setTextAndRemoveIfEmpty(mStatus, detail.getStatus());
                setTextAndRemoveIfEmpty(mBiographyContainer, mBiography, detail.getBiography());

                if (mWebInfoSection != null) {
                    // Account names are set as they are, with no hiding of empty values, unlike
                    // the status and biography fields.
                    mYoutube.setText(detail.getYoutube());
                    mFacebook.setText(detail.getFacebook());
                    mTwitter.setText(detail.getTwitter());
                    mGooglePlus.setText(detail.getGooglePlus());
                    mPsn.setText(detail.getPsn());
                    mXboxLive.setText(detail.getXboxLive());
                    mSteam.setText(detail.getSteam());
                }
            }
        }
    }

    /**
     * Hides the text view itself; TextUtils.isEmpty treats null and an empty string alike.
     */
    private void setTextAndRemoveIfEmpty(@NonNull TextView textView, @Nullable String value) {
        if (TextUtils.isEmpty(value)) {
            textView.setVisibility(View.GONE);
        } else {
            textView.setVisibility(View.VISIBLE);
            textView.setText(value);
        }
    }

    /**
     * Hides the container so that surrounding labels go with the text, and sets the value on the
     * child text view.
     */
    private void setTextAndRemoveIfEmpty(@NonNull View container, @NonNull TextView textView,
                                         @Nullable String value) {
        if (TextUtils.isEmpty(value)) {
            container.setVisibility(View.GONE);
        } else {
            container.setVisibility(View.VISIBLE);
            textView.setText(value);
        }
    }

    public void updatePilotInfos(@Nullable ARAcademyPilot pilot) {
        if (pilot != null) {
            ARAcademyPilotStatistics stats = pilot.getStatistics();
            Resources res = getResources();

            long total = stats.getTimeTotal();
            // Example: 3723000 ms gives 1 hour, 62 % 60 = 2 minutes and 3723 % 60 = 3 seconds.
            int hours = (int) TimeUnit.MILLISECONDS.toHours(total);
            int minutes = (int) TimeUnit.MILLISECONDS.toMinutes(total) % 60;
            int seconds = (int) TimeUnit.MILLISECONDS.toSeconds(total) % 60;

            String timeString;
            // The largest nonzero unit picks the format: with the example above the
            // hours-minutes-seconds string is used; 125000 ms gives the minutes-seconds string
            // with 2 and 5; 42000 ms gives the seconds-only string with 42.
            if (hours > 0) {
                timeString = res.getString(R.string.academy_profile_time_hms, hours, minutes, seconds);
            } else if (minutes > 0) {
                timeString = res.getString(R.string.academy_profile_time_ms, minutes, seconds);
            } else {
                timeString = res.getString(R.string.academy_profile_time_s, seconds);
            }

            int pilotings = stats.getCountRuns();
            int crashes = stats.getCountCrash();
            int drones = stats.getCountDrones();

            mDuration.setText(timeString);
            // The count is passed twice: the first picks the plural form, and the second fills the
            // number placeholder in that form.
            mPilotings.setText(SafeRes.getQuantityString(
                res, R.plurals.academy_profile_pilotings,
                pilotings, pilotings
            ));
            mCrashes.setText(SafeRes.getQuantityString(
                res, R.plurals.academy_profile_crashes,
                crashes, crashes
            ));
            mDrones.setText(SafeRes.getQuantityString(
                res, R.plurals.academy_profile_drones,
                drones, drones
            ));
        }
    }

    private void setDefaultAvatar() {
        // Set default avatar
        setAvatar(BitmapFactory.decodeResource(getResources(), R.drawable.aracademy_icn_profile_avatar_default));
    }

    private void setAvatar(@Nullable Bitmap bitmap) {
        // Scale down to the avatar size, we don't need more quality for rounded corners
        int imageSize = (int) getResources().getDimension(R.dimen.profile_avatar_size);
        // extractThumbnail crops to the center and scales to a square of imageSize pixels, so the
        // rounded corners below give a circle.
        bitmap = ThumbnailUtils.extractThumbnail(bitmap, imageSize, imageSize);

        RoundedBitmapDrawable avatarBitmapDrawable = RoundedBitmapDrawableFactory.create(
            getResources(), bitmap
        );

        setAvatar(avatarBitmapDrawable);
    }

    private void setAvatar(@NonNull RoundedBitmapDrawable avatarDrawable) {
        // A corner radius of half the avatar size makes an image of that square size a full
        // circle; this also holds for drawables passed in through updateAvatar.
        avatarDrawable.setCornerRadius(getResources().getDimension(R.dimen.profile_avatar_size)/2.f);
        avatarDrawable.setAntiAlias(true);
        avatarDrawable.setDither(true);

        mAvatarImage.setImageDrawable(avatarDrawable);
    }
}
