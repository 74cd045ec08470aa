/* Stand-in for the drone SDK's academy (pilot account and flight log) service client: this file is part of a local replacement that keeps its data in a folder (see ARAcademyStore). */
package com.renrinix.arsdk.aracademy;

public class ARAcademyException extends Exception {

    private final ARACADEMY_ERROR_ENUM mError;

    public ARAcademyException(ARACADEMY_ERROR_ENUM error) {
        super(String.valueOf(error));
        mError = error;
    }

    public ARACADEMY_ERROR_ENUM getError() {
        return mError;
    }
}
