package com.renrinix.freeflight.util.sync;

import android.content.Context;
import android.support.annotation.NonNull;

/**
 * A piece of work that the app's sync adapter runs on its background thread at each sync.
 */
public interface ISyncable {

    /**
     * @param context android context.
     * @return true if the work succeeded; false asks the system to retry the sync later.
     */
    boolean onPerformSync(@NonNull Context context);
}
