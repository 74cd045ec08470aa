/* Stand-in for the drone SDK's academy (pilot account and flight log) service client: this file is part of a local replacement that keeps its data in a folder (see ARAcademyStore). */
package com.renrinix.arsdk.aracademy;

public class ARAcademyCountry {

    private final String mIso;
    private final String mPrintableName;

    public ARAcademyCountry(String iso, String printableName) {
        mIso = iso;
        mPrintableName = printableName;
    }

    public String getIso() {
        return mIso;
    }

    public String getPrintableName() {
        return mPrintableName;
    }
}
