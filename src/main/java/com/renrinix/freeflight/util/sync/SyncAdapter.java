package com.renrinix.freeflight.util.sync;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.SyncResult;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.util.Log;

import com.renrinix.freeflight.update.UpdateSyncable;

/**
 * The app's sync runner: the system calls it on a background thread for the app's sync account,
 * and it runs each {@link ISyncable} in turn. A failed one counts as an I/O error, so the system
 * retries the sync later.
 */
public class SyncAdapter extends AbstractThreadedSyncAdapter {

    private static final String TAG = "SyncAdapter";

    @NonNull
    private final ISyncable[] mSyncables = new ISyncable[] {
        new UpdateSyncable()
    };

    public SyncAdapter(@NonNull Context context) {
        super(context, true);
    }

    @Override
    public void onPerformSync(Account account, Bundle extras, String authority, ContentProviderClient provider,
            SyncResult syncResult) {
        for (ISyncable syncable : mSyncables) {
            if (!syncable.onPerformSync(getContext())) {
                Log.w(TAG, "sync failed: " + syncable.getClass().getSimpleName());
                syncResult.stats.numIoExceptions++;
            }
        }
    }
}
