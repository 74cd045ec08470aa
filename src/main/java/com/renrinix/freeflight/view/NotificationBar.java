/*
 * Inflates its row layout into itself and binds one InAppNotification to the tag and message
 * views. setNotification shows or hides the bar, and its two click listeners read the current
 * notification when tapped, so they always report whichever notification was set last. Taps on the
 * whole bar and on the dismiss button go to the one listener, and only when both a listener and a
 * notification are set.
 */
package com.renrinix.freeflight.view;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renrinix.freeflight.R;
import com.renrinix.freeflight.notification.InAppNotification;

/**
 * The bar that shows one in-app notification: its tag, its message and a dismiss button. It is
 * hidden when there is no notification.
 */
public class NotificationBar extends LinearLayout {

    public interface NotificationBarListener {
        void onDismissClicked(@NonNull InAppNotification notification);

        void onClick(@NonNull InAppNotification notification);
    }

    /**
     * Looked up once after inflation; the layout must contain these ids or the casts and later
     * calls fail.
     */
    private final TextView mTagView;
    private final TextView mMessageView;
    @Nullable
    private InAppNotification mNotification;
    @Nullable
    private NotificationBarListener mListener;

    public NotificationBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Attaching to this view makes the layout's children the bar's own children, so
        // findViewById below finds them.
        LayoutInflater.from(context).inflate(R.layout.view_notification_bar, this, true);
        mTagView = (TextView) findViewById(R.id.text_notification_tag);
        mMessageView = (TextView) findViewById(R.id.text_notification_message);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The notification is read at click time, not captured, so a tap after a new
                // setNotification reports the new one.
                if (mListener != null && mNotification != null) {
                    mListener.onClick(mNotification);
                }
            }
        });
        // A tap on the dismiss button is handled by the button and does not also reach the bar's
        // own click listener.
        findViewById(R.id.button_notification_dismiss).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null && mNotification != null) {
                    mListener.onDismissClicked(mNotification);
                }
            }
        });
    }

    public void setListener(@Nullable NotificationBarListener listener) {
        mListener = listener;
    }

    public void setNotification(@Nullable InAppNotification notification) {
        // The field is set before the visibility change, so a click right after this call already
        // sees the new notification.
        mNotification = notification;
        if (notification == null) {
            // Only hidden; the old tag and message texts stay in the views until the next
            // notification replaces them.
            setVisibility(GONE);
        } else {
            mTagView.setText(notification.getTagText());
            mTagView.setBackgroundColor(notification.getTagColor());
            mMessageView.setText(notification.getMessage());
            setVisibility(VISIBLE);
        }
    }

    @Nullable
    public InAppNotification getNotification() {
        return mNotification;
    }
}
