/* Stand-in for the drone SDK's academy (pilot account and flight log) service client: this file is part of a local replacement that keeps its data in a folder (see ARAcademyStore). */
package com.renrinix.arsdk.aracademy;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Date;

/** A pilot's profile as the academy keeps it; read from and written to the account file. */
public class ARAcademyProfile implements Cloneable {

    private int mId;
    private String mAvatar;
    private ARAcademyUser mUser = new ARAcademyUser();
    private String mFirstName;
    private String mLastName;
    private String mStatus;
    private String mBiography;
    private String mPhone;
    private String mAddress1;
    private String mPostalCode;
    private String mCity;
    private String mPsn;
    private String mSteam;
    private String mXboxLive;
    private String mYoutube;
    private String mFacebook;
    private String mTwitter;
    private String mGooglePlus;
    private String mWebsite;
    private Date mBirthDate;
    private ARAcademyCountry mCountry;
    private boolean mRunVisibility;

    ARAcademyProfile() {
    }

    ARAcademyProfile(JSONObject json) {
        mId = json.optInt("id");
        mAvatar = str(json, "avatar");
        mUser.setEmail(str(json, "email"));
        mFirstName = str(json, "first_name");
        mLastName = str(json, "last_name");
        mStatus = str(json, "status");
        mBiography = str(json, "biography");
        mPhone = str(json, "phone");
        mAddress1 = str(json, "address1");
        mPostalCode = str(json, "postal_code");
        mCity = str(json, "city");
        mPsn = str(json, "psn");
        mSteam = str(json, "steam");
        mXboxLive = str(json, "xbox_live");
        mYoutube = str(json, "youtube");
        mFacebook = str(json, "facebook");
        mTwitter = str(json, "twitter");
        mGooglePlus = str(json, "google_plus");
        mWebsite = str(json, "website");
        mBirthDate = json.has("birth_date") ? new Date(json.optLong("birth_date")) : null;
        String iso = str(json, "country");
        mCountry = iso == null ? null : new ARAcademyCountry(iso, ARAcademyStore.countryName(iso));
        mRunVisibility = json.optBoolean("run_visibility");
    }

    static String str(JSONObject json, String key) {
        return json.isNull(key) ? null : json.optString(key);
    }

    /** Writes the fields the pilot edits (and the e-mail) into the account's profile object. */
    void writeTo(JSONObject json) throws JSONException {
        json.put("email", mUser == null ? null : mUser.getEmail());
        json.put("first_name", mFirstName);
        json.put("last_name", mLastName);
        json.put("status", mStatus);
        json.put("biography", mBiography);
        json.put("phone", mPhone);
        json.put("address1", mAddress1);
        json.put("postal_code", mPostalCode);
        json.put("city", mCity);
        json.put("psn", mPsn);
        json.put("steam", mSteam);
        json.put("xbox_live", mXboxLive);
        json.put("youtube", mYoutube);
        json.put("facebook", mFacebook);
        json.put("twitter", mTwitter);
        json.put("google_plus", mGooglePlus);
        json.put("website", mWebsite);
        json.put("birth_date", mBirthDate == null ? null : mBirthDate.getTime());
        json.put("country", mCountry == null ? null : mCountry.getIso());
        json.put("run_visibility", mRunVisibility);
    }

    @Override
    public Object clone() {
        try {
            ARAcademyProfile copy = (ARAcademyProfile) super.clone();
            copy.mUser = new ARAcademyUser();
            copy.mUser.setEmail(mUser == null ? null : mUser.getEmail());
            copy.mBirthDate = mBirthDate == null ? null : new Date(mBirthDate.getTime());
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    public int getId() {
        return mId;
    }

    public String getAvatar() {
        return mAvatar;
    }

    public ARAcademyUser getUser() {
        return mUser;
    }

    public String getFirstName() {
        return mFirstName;
    }

    public void setFirstName(String firstName) {
        mFirstName = firstName;
    }

    public String getLastName() {
        return mLastName;
    }

    public void setLastName(String lastName) {
        mLastName = lastName;
    }

    public String getStatus() {
        return mStatus;
    }

    public void setStatus(String status) {
        mStatus = status;
    }

    public String getBiography() {
        return mBiography;
    }

    public void setBiography(String biography) {
        mBiography = biography;
    }

    public String getPhone() {
        return mPhone;
    }

    public void setPhone(String phone) {
        mPhone = phone;
    }

    public String getAddress1() {
        return mAddress1;
    }

    public void setAddress1(String address1) {
        mAddress1 = address1;
    }

    public String getPostalCode() {
        return mPostalCode;
    }

    public void setPostalCode(String postalCode) {
        mPostalCode = postalCode;
    }

    public String getCity() {
        return mCity;
    }

    public void setCity(String city) {
        mCity = city;
    }

    public String getPsn() {
        return mPsn;
    }

    public void setPsn(String psn) {
        mPsn = psn;
    }

    public String getSteam() {
        return mSteam;
    }

    public void setSteam(String steam) {
        mSteam = steam;
    }

    public String getXboxLive() {
        return mXboxLive;
    }

    public void setXboxLive(String xboxLive) {
        mXboxLive = xboxLive;
    }

    public String getYoutube() {
        return mYoutube;
    }

    public String getFacebook() {
        return mFacebook;
    }

    public String getTwitter() {
        return mTwitter;
    }

    public String getGooglePlus() {
        return mGooglePlus;
    }

    public String getWebsite() {
        return mWebsite;
    }

    public Date getBirthDate() {
        return mBirthDate;
    }

    public void setBirthDate(Date birthDate) {
        mBirthDate = birthDate;
    }

    public ARAcademyCountry getCountry() {
        return mCountry;
    }

    public void setCountry(ARAcademyCountry country) {
        mCountry = country;
    }

    public boolean getRunVisibility() {
        return mRunVisibility;
    }

    public void setRunVisibility(boolean runVisibility) {
        mRunVisibility = runVisibility;
    }
}
