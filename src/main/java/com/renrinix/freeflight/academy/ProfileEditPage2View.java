/*
 * Shows and edits the contact part of an academy profile: an email field, a phone field and a
 * birthday text that opens a date picker when tapped. setData copies a profile into the widgets,
 * and updateEditedProfile copies them back into a profile. The birthday moves between the two as
 * text, produced and parsed by the one shared date format. The picker listener is attached only
 * inside setData, so tapping the birthday does nothing until setData runs with a non-null profile.
 */
package com.renrinix.freeflight.academy;

import android.app.DatePickerDialog;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.renrinix.arsdk.aracademy.ARAcademyProfile;
import com.renrinix.freeflight.R;
import com.renrinix.freeflight.piloting.ui.util.ProductColor;
import com.renrinix.freeflight.util.ui.FontUtils;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class ProfileEditPage2View extends FrameLayout implements ProfileEditActivity.ProfileEditView {

    private static final String TAG = "ProfileEditPage2View";

    @NonNull
    private final EditText mEmail;
    @NonNull
    private final TextView mBirthday;
    @NonNull
    private final EditText mPhone;

    @NonNull
    private final DateFormat mFullDateFormat;

    public ProfileEditPage2View(@NonNull Context context) {
        super(context);

        inflate(context, R.layout.activity_profile_edit_page2, this);
        FontUtils.applyFont(context, this);

        mEmail = (EditText) findViewById(R.id.edit_email);
        mBirthday = (TextView) findViewById(R.id.edit_birthday);
        mPhone = (EditText) findViewById(R.id.edit_phone);

        // A plain TextView is neither clickable nor focusable by default, and both are needed for
        // it to act as the button that opens the picker.
        mBirthday.setFocusable(true);
        mBirthday.setClickable(true);

        // The display format and the parser in updateEditedProfile share this one format. If the
        // two differ, saved birthdays fail to parse. It shows the full year, so that parsing back
        // keeps the century.
        mFullDateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM, getResources().getConfiguration().locale);
    }

    /**
     * A null profile leaves every widget untouched. Email is written only when the profile has a
     * user, and the birthday text is replaced only when a birth date exists; otherwise the old
     * text stays.
     */
    @Override
    public void setData(@Nullable final ARAcademyProfile profile) {
        if (profile == null) {
            return;
        }

        if ((mEmail != null) && (mBirthday != null) && (mPhone != null)) {
            if (profile.getUser() != null) {
                mEmail.setText(profile.getUser().getEmail());
            }
            mPhone.setText(profile.getPhone());

            // The picker starts at today in the device time zone, or at the profile's birth date
            // when there is one. This is read once per setData call, so every tap opens at this
            // date, even after another date has been picked.
            final Calendar localCalendar = Calendar.getInstance(TimeZone.getDefault());
            if (profile.getBirthDate() != null) {
                mBirthday.setText(mFullDateFormat.format(profile.getBirthDate()));
                localCalendar.setTime(profile.getBirthDate());
            }

            mBirthday.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    DatePickerDialog datePickerDialog = new DatePickerDialog(ProfileEditPage2View.this.getContext(),
                            new DatePickerDialog.OnDateSetListener() {
                                @Override
                                public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                                    // Starts from the current instant and overwrites only the
                                    // year, month and day. Months are zero-based on both sides, so
                                    // picking March gives monthOfYear 2, which goes into MONTH
                                    // unchanged.
                                    Calendar cal = Calendar.getInstance();
                                    cal.set(Calendar.YEAR, year);
                                    cal.set(Calendar.MONTH, monthOfYear);
                                    cal.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                                    mBirthday.setText(mFullDateFormat.format(cal.getTime()));
                                }
                            }, localCalendar.get(Calendar.YEAR), localCalendar.get(Calendar.MONTH), localCalendar.get(Calendar.DAY_OF_MONTH));
                    // Caps the picker at the present moment so no future birthday can be chosen.
                    datePickerDialog.getDatePicker().setMaxDate(new Date().getTime());
                    datePickerDialog.show();
                }
            });
        }
    }

    /**
     * An empty birthday text leaves the profile's birth date as it was. Text that the shared
     * format cannot parse is logged and also leaves it unchanged, so the rest of the save still
     * goes through.
     */
    @Override
    public void updateEditedProfile(@Nullable final ARAcademyProfile profile) {
        if (profile != null) {
            if ((mEmail != null) && (profile.getUser() != null)) {
                profile.getUser().setEmail(mEmail.getText().toString());
            }
            if (mPhone != null) {
                profile.setPhone(mPhone.getText().toString());
            }

            if ((mBirthday != null) && !TextUtils.isEmpty(mBirthday.getText())) {
                try {
                    final Date birthDate = mFullDateFormat.parse(mBirthday.getText().toString());
                    profile.setBirthDate(birthDate);
                } catch (final ParseException e) {
                    Log.e(TAG, "Error parsing birthday", e);
                }
            }
        }
    }



    @Override
    public void notifyChanged(@NonNull final ProfileEditController.State state) {

    }

    @Override
    public void destroy() {

    }

    @Override
    public void applyUiTheme(@NonNull ProductColor productColor) {
        // The birthday is themed through its background; the two text fields are themed directly.
        productColor.apply(mPhone);
        productColor.applyToBackground(mBirthday);
        productColor.apply(mEmail);
    }
}
