/*
 * A read-only profile page that fills text views either from the signed-in user's full profile or
 * from another pilot's public details. The widgets are found inside two sections of the inflated
 * layout. The general section holds personal and address data, and the web section holds email and
 * account links. updateUserInfos fills both sections. updateOtherUserInfos hides the general
 * section and fills only the account links, leaving email untouched.
 */
package com.renrinix.freeflight.academy;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.renrinix.arsdk.aracademy.ARAcademyCountry;
import com.renrinix.arsdk.aracademy.ARAcademyPilot;
import com.renrinix.arsdk.aracademy.ARAcademyPilotDetails;
import com.renrinix.arsdk.aracademy.ARAcademyProfile;
import com.renrinix.arsdk.aracademy.ARAcademyUser;
import com.renrinix.freeflight.R;
import com.renrinix.freeflight.util.ui.FontUtils;

import java.text.DateFormat;
import java.util.Date;

public class ProfileMyInfosView extends FrameLayout implements ProfileActivity.ProfileView{

    /**
     * Kept as a field because updateOtherUserInfos hides it; nothing here makes it visible again.
     */
    @NonNull
    private final View mGeneralInfoSection;

    @NonNull
    private final TextView mFirstName;
    @NonNull
    private final TextView mLastName;
    @NonNull
    private final TextView mBirthDate;
    @NonNull
    private final TextView mPhone;

    @NonNull
    private final TextView mAddress;
    @NonNull
    private final TextView mPostalCode;
    @NonNull
    private final TextView mCity;
    @NonNull
    private final TextView mCountry;
    @NonNull
    private final TextView mEmail;
    @NonNull
    private final TextView mYoutube;
    @NonNull
    private final TextView mFacebook;
    @NonNull
    private final TextView mTwitter;
    @NonNull
    private final TextView mGooglePlus;
    @NonNull
    private final TextView mPsn;
    @NonNull
    private final TextView mXboxLive;
    @NonNull
    private final TextView mSteam;

    public ProfileMyInfosView(Context context) {
        super(context);

        inflate(context , R.layout.activity_profile_my_infos , this);

        mGeneralInfoSection= findViewById(R.id.layout_general_info);

        // Each lookup searches only this section's subtree, so it finds the view with that id
        // inside the section.
        mFirstName = (TextView) mGeneralInfoSection.findViewById(R.id.text_firstname);
        mLastName = (TextView) mGeneralInfoSection.findViewById(R.id.text_lastname);
        mBirthDate = (TextView) mGeneralInfoSection.findViewById(R.id.text_birthday);
        mPhone = (TextView) mGeneralInfoSection.findViewById(R.id.text_phone);
        mAddress = (TextView) mGeneralInfoSection.findViewById(R.id.text_address);
        mPostalCode = (TextView) mGeneralInfoSection.findViewById(R.id.text_postal_code);
        mCity = (TextView) mGeneralInfoSection.findViewById(R.id.text_city);
        mCountry = (TextView) mGeneralInfoSection.findViewById(R.id.text_country);

        final View webInfoSection = findViewById(R.id.layout_web_info);

        mEmail = (TextView) webInfoSection.findViewById(R.id.text_email);
        mYoutube = (TextView) webInfoSection.findViewById(R.id.text_youtube);
        mFacebook = (TextView) webInfoSection.findViewById(R.id.text_facebook);
        mTwitter = (TextView) webInfoSection.findViewById(R.id.text_twitter);
        mGooglePlus = (TextView) webInfoSection.findViewById(R.id.text_google_plus);
        mPsn = (TextView) webInfoSection.findViewById(R.id.text_psn);
        mXboxLive = (TextView) webInfoSection.findViewById(R.id.text_xbox_live);
        mSteam = (TextView) webInfoSection.findViewById(R.id.text_steam);

        FontUtils.applyFont(context, this);
    }



    /**
     * Birth date, country and email are set only when present, so a missing value keeps whatever
     * text the view already had. The other fields are set directly from the profile getters.
     */
    @Override
    public void updateUserInfos(@Nullable ARAcademyProfile profile) {
        if (profile == null) {
            return;
        }

        mFirstName.setText(profile.getFirstName());
        mLastName.setText(profile.getLastName());

        final Date birthDate = profile.getBirthDate();
        if (birthDate != null) {
            // Uses the SHORT style in the current locale, unlike the MEDIUM style of the edit
            // page's birthday field. The format is created on each call.
            final DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.SHORT, getResources().getConfiguration().locale);
            mBirthDate.setText(dateFormat.format(birthDate));
        }

        mPhone.setText(profile.getPhone());
        mAddress.setText(profile.getAddress1());
        mPostalCode.setText(profile.getPostalCode());
        mCity.setText(profile.getCity());

        ARAcademyCountry country = profile.getCountry();
        if (country != null) {
            mCountry.setText(country.getPrintableName());
        }

        ARAcademyUser user = profile.getUser();
        if (user != null) {
            mEmail.setText(user.getEmail());
        }

        mYoutube.setText(profile.getYoutube());
        mFacebook.setText(profile.getFacebook());
        mTwitter.setText(profile.getTwitter());
        mGooglePlus.setText(profile.getGooglePlus());
        mPsn.setText(profile.getPsn());
        mXboxLive.setText(profile.getXboxLive());
        mSteam.setText(profile.getSteam());


    }

    @Override
    public void updateOtherUserInfos(@Nullable String username, @Nullable ARAcademyPilot pilot) {
        // Hidden before the null check, so the personal fields stay hidden even when there is no
        // pilot or no details to show.
        mGeneralInfoSection.setVisibility(GONE);

        if ((pilot == null) || (pilot.getProfile() == null)) {
            return;
        }

        ARAcademyPilotDetails details = pilot.getProfile();

        // Only the account links come from the pilot details. Neither email nor the username
        // argument is displayed.
        mYoutube.setText(details.getYoutube());
        mFacebook.setText(details.getFacebook());
        mTwitter.setText(details.getTwitter());
        mGooglePlus.setText(details.getGooglePlus());
        mPsn.setText(details.getPsn());
        mXboxLive.setText(details.getXboxLive());
        mSteam.setText(details.getSteam());

    }
}
