/* Stand-in for the drone SDK's academy (pilot account and flight log) service client: this file is part of a local replacement that keeps its data in a folder (see ARAcademyStore). */
package com.renrinix.arsdk.aracademy;

public class ARAcademyPilotStatistics {

    private final long mTimeTotal;
    private final int mCountRuns;
    private final int mCountCrash;
    private final int mCountDrones;

    ARAcademyPilotStatistics(long timeTotal, int countRuns, int countCrash, int countDrones) {
        mTimeTotal = timeTotal;
        mCountRuns = countRuns;
        mCountCrash = countCrash;
        mCountDrones = countDrones;
    }

    /** Total flight time in milliseconds. */
    public long getTimeTotal() {
        return mTimeTotal;
    }

    public int getCountRuns() {
        return mCountRuns;
    }

    public int getCountCrash() {
        return mCountCrash;
    }

    public int getCountDrones() {
        return mCountDrones;
    }
}
