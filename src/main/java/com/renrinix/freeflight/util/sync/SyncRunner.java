package com.renrinix.freeflight.util.sync;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.util.Log;

import com.renrinix.freeflight.BuildConfig;
import com.renrinix.freeflight.R;

/**
 * Sets up the app's sync account so that the system runs the {@link SyncAdapter} once a day.
 */
public class SyncRunner {

    private static final String TAG = "SyncRunner";

    public static final String AUTHORITY = "com.renrinix.freeflightthermal.sync";

    private static final long SYNC_PERIOD_SECONDS = 24 * 60 * 60;

    @NonNull
    public static Account getAccount(@NonNull Context context) {
        return new Account(context.getString(R.string.app_name), BuildConfig.SYNC_ACCOUNT_TYPE);
    }

    /**
     * Adds the sync account if it is missing and turns its periodic sync on; the first time, a sync
     * is requested at once.
     */
    public static void setUp(@NonNull Context context) {
        final Account account = getAccount(context);
        final AccountManager accountManager = AccountManager.get(context);
        if (accountManager.addAccountExplicitly(account, null, null)) {
            Log.d(TAG, "sync account added");
            ContentResolver.setIsSyncable(account, AUTHORITY, 1);
            ContentResolver.setSyncAutomatically(account, AUTHORITY, true);
            ContentResolver.addPeriodicSync(account, AUTHORITY, Bundle.EMPTY, SYNC_PERIOD_SECONDS);
            final Bundle extras = new Bundle();
            extras.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
            ContentResolver.requestSync(account, AUTHORITY, extras);
        }
    }
}
