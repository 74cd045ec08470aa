package com.renrinix.freeflight.piloting.alert;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the current alerts of the drone, one a line, and hides itself when there are none.
 */
public class AlertView extends TextView {

    @NonNull
    private List<Alert> mAlerts = new ArrayList<>();

    public AlertView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setVisibility(GONE);
    }

    /**
     * @return true when the shown alerts changed
     */
    public boolean refresh(@NonNull List<Alert> alerts) {
        if (mAlerts.equals(alerts)) {
            return false;
        }
        mAlerts = new ArrayList<>(alerts);
        final List<String> lines = new ArrayList<>();
        for (Alert alert : mAlerts) {
            final String line = getResources().getString(alert.getMessageResId());
            if (!lines.contains(line)) {
                lines.add(line);
            }
        }
        setText(TextUtils.join("\n", lines));
        setVisibility(lines.isEmpty() ? GONE : VISIBLE);
        return true;
    }
}
