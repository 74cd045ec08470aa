/* Stand-in for the drone SDK's academy (pilot account and flight log) service client: this file is part of a local replacement that keeps its data in a folder (see ARAcademyStore). */
package com.renrinix.arsdk.aracademy;

/** A sign-up request: the new account's username, password and e-mail, and the server's errors. */
public class ARAcademyAnonymousProfile {

    private String mUsername;
    private String mPassword;
    private String mEmail;
    ARAcademyErrors mErrors;

    public String getUsername() {
        return mUsername;
    }

    public String getPassword() {
        return mPassword;
    }

    public String getEmail() {
        return mEmail;
    }

    public ARAcademyErrors getErrors() {
        return mErrors;
    }
}
