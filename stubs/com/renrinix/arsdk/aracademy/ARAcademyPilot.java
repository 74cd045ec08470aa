/* Stand-in for the drone SDK's academy (pilot account and flight log) service client: this file is part of a local replacement that keeps its data in a folder (see ARAcademyStore). */
package com.renrinix.arsdk.aracademy;

public class ARAcademyPilot {

    private final ARAcademyPilotDetails mProfile;
    private final ARAcademyPilotStatistics mStatistics;

    ARAcademyPilot(ARAcademyPilotDetails profile, ARAcademyPilotStatistics statistics) {
        mProfile = profile;
        mStatistics = statistics;
    }

    /** The pilot's public profile, or null when the pilot keeps it private. */
    public ARAcademyPilotDetails getProfile() {
        return mProfile;
    }

    public ARAcademyPilotStatistics getStatistics() {
        return mStatistics;
    }
}
