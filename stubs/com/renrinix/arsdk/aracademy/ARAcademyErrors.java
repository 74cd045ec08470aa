/* Stand-in for the drone SDK's academy (pilot account and flight log) service client: this file is part of a local replacement that keeps its data in a folder (see ARAcademyStore). */
package com.renrinix.arsdk.aracademy;

/** Server messages per field, each starting with its numeric code (e.g. "10001 required"). */
public class ARAcademyErrors {

    String mUsername;
    String mPassword;
    String mEmail;

    public String getUsername() {
        return mUsername;
    }

    public String getPassword() {
        return mPassword;
    }

    public String getEmail() {
        return mEmail;
    }

    boolean isEmpty() {
        return mUsername == null && mPassword == null && mEmail == null;
    }
}
