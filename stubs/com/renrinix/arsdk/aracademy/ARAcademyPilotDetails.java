/* Stand-in for the drone SDK's academy (pilot account and flight log) service client: this file is part of a local replacement that keeps its data in a folder (see ARAcademyStore). */
package com.renrinix.arsdk.aracademy;

/** The public part of a pilot's profile. */
public class ARAcademyPilotDetails {

    private final ARAcademyProfile mProfile;

    ARAcademyPilotDetails(ARAcademyProfile profile) {
        mProfile = profile;
    }

    public String getAvatar() {
        return mProfile.getAvatar();
    }

    public String getStatus() {
        return mProfile.getStatus();
    }

    public String getBiography() {
        return mProfile.getBiography();
    }

    public String getYoutube() {
        return mProfile.getYoutube();
    }

    public String getFacebook() {
        return mProfile.getFacebook();
    }

    public String getTwitter() {
        return mProfile.getTwitter();
    }

    public String getGooglePlus() {
        return mProfile.getGooglePlus();
    }

    public String getPsn() {
        return mProfile.getPsn();
    }

    public String getXboxLive() {
        return mProfile.getXboxLive();
    }

    public String getSteam() {
        return mProfile.getSteam();
    }
}
