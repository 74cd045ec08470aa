/*
 * A bound service whose binder is a do-nothing account authenticator, which the account manager
 * needs for the app's sync account type. The authenticator is built once in onCreate and its
 * binder is returned on every bind. Adding an account or confirming credentials returns null
 * without doing anything; every other request throws UnsupportedOperationException.
 */
package com.renrinix.freeflight.util.sync;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

/**
 * Android runs a sync adapter only for an account; this service declares the app's account type
 * ({@link com.renrinix.freeflight.BuildConfig#SYNC_ACCOUNT_TYPE}, xml/authenticator). The account
 * holds no credentials: the app adds it itself and the authenticator has nothing to do.
 */
public class AuthenticatorService extends Service {

    /**
     * Set in onCreate, which the system calls before onBind, so onBind never sees it null.
     */
    private Authenticator mAuthenticator;

    @Override
    public void onCreate() {
        super.onCreate();
        // One authenticator per service instance; its binder is what every bind returns.
        mAuthenticator = new Authenticator(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mAuthenticator.getIBinder();
    }

    /**
     * Only the framework calls these methods, through the binder.
     */
    private static class Authenticator extends AbstractAccountAuthenticator {

        Authenticator(Context context) {
            super(context);
        }

        @Override
        public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
            // Throwing here means the account type offers nothing to edit, to fetch tokens for or
            // to update; no caller in the app needs these.
            throw new UnsupportedOperationException();
        }

        @Override
        public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType,
                String[] requiredFeatures, Bundle options) {
            // Returns null and adds nothing: the account manager gets no result bundle.
            return null;
        }

        @Override
        public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options) {
            return null;
        }

        @Override
        public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType,
                Bundle options) {
            throw new UnsupportedOperationException();
        }

        @Override
        public String getAuthTokenLabel(String authTokenType) {
            throw new UnsupportedOperationException();
        }

        @Override
        public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType,
                Bundle options) {
            throw new UnsupportedOperationException();
        }

        @Override
        public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features) {
            throw new UnsupportedOperationException();
        }
    }
}
