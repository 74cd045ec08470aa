package com.renrinix.freeflight.notification;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;

import com.renrinix.freeflight.R;
import com.renrinix.freeflight.core.academy.AcademyManager;
import com.renrinix.freeflight.offer.OfferManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The notifications of the home screen's bar: the offers, an invitation to sign in while no pilot
 * account is connected, and the ones the screen adds (new media). They are shown in turn; a
 * dismissed one does not come back.
 */
public class InAppNotificationManager {

    private static final String MY_PARROT_NOTIFICATION_ID = "my_parrot";

    @NonNull
    private final Context mContext;
    @NonNull
    private final OfferManager mOfferManager;
    @NonNull
    private final AcademyManager mAcademyManager;
    @NonNull
    private final List<InAppNotification> mNotifications = new ArrayList<>();
    @NonNull
    private final List<InAppNotification> mAddedNotifications = new ArrayList<>();
    @NonNull
    private final Set<String> mDismissedIds = new HashSet<>();
    private int mNextIndex;

    public InAppNotificationManager(@NonNull Context context, @NonNull OfferManager offerManager,
                                    @NonNull AcademyManager academyManager) {
        mContext = context;
        mOfferManager = offerManager;
        mAcademyManager = academyManager;
    }

    /**
     * Builds the list again from the offers, the account state and the added notifications.
     */
    public void init() {
        mNotifications.clear();
        mNotifications.addAll(mAddedNotifications);
        if (!mAcademyManager.isUserConnected()) {
            add(new InAppNotification(MY_PARROT_NOTIFICATION_ID, InAppNotification.Type.MY_PARROT,
                    mContext.getString(R.string.notification_my_parrot_tag),
                    ContextCompat.getColor(mContext, R.color.home_button_background),
                    mContext.getString(R.string.notification_my_parrot_message), null, null));
        }
        for (Map.Entry<String, String> offer : mOfferManager.getOffers().entrySet()) {
            add(new InAppNotification(offer.getKey(), InAppNotification.Type.OFFER,
                    mContext.getString(R.string.offer_title),
                    ContextCompat.getColor(mContext, R.color.notification_tag_color_bestof),
                    offer.getValue(), null, null));
        }
        mNextIndex = 0;
    }

    private void add(@NonNull InAppNotification notification) {
        if (!mDismissedIds.contains(notification.getId())) {
            mNotifications.add(notification);
        }
    }

    /**
     * @return the next notification in turn, or null when there is none
     */
    @Nullable
    public InAppNotification getNextNotification() {
        if (mNotifications.isEmpty()) {
            return null;
        }
        if (mNextIndex >= mNotifications.size()) {
            mNextIndex = 0;
        }
        return mNotifications.get(mNextIndex++);
    }

    public void removeNotification(@NonNull InAppNotification notification) {
        mDismissedIds.add(notification.getId());
        removeById(notification.getId());
    }

    /**
     * Adds the notification, in place of one with the same id, and makes it the next one shown.
     */
    public void addAndShowNotification(@NonNull InAppNotification notification) {
        mDismissedIds.remove(notification.getId());
        removeById(notification.getId());
        mAddedNotifications.add(notification);
        if (mNextIndex > mNotifications.size()) {
            mNextIndex = mNotifications.size();
        }
        mNotifications.add(mNextIndex, notification);
    }

    private void removeById(@NonNull String id) {
        for (int i = mNotifications.size() - 1; i >= 0; i--) {
            if (mNotifications.get(i).getId().equals(id)) {
                mNotifications.remove(i);
                if (i < mNextIndex) {
                    mNextIndex--;
                }
            }
        }
        for (int i = mAddedNotifications.size() - 1; i >= 0; i--) {
            if (mAddedNotifications.get(i).getId().equals(id)) {
                mAddedNotifications.remove(i);
            }
        }
    }
}
