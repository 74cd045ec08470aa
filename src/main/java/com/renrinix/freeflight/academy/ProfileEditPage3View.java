/*
 * Edits the postal-address part of a profile, with the country chosen from a spinner that is
 * filled by an asynchronous all-country request started in the constructor. The spinner can be
 * filled only when both the profile from setData and the list from the request are present, and
 * either may arrive first. Each path calls initCountryWithData, which does nothing until both
 * exist. The adapter keeps one extra item at the end that the dropdown never lists and that is
 * drawn as a hint: first the loading text, then a blank "no country" slot. mCountryList and
 * mCountryStringList stay index-aligned, so a spinner position maps straight to a country.
 */
package com.renrinix.freeflight.academy;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.renrinix.arsdk.aracademy.ARACADEMY_ERROR_ENUM;
import com.renrinix.arsdk.aracademy.ARAcademyCountry;
import com.renrinix.arsdk.aracademy.ARAcademyProfile;
import com.renrinix.freeflight.R;
import com.renrinix.freeflight.core.CoreManager;
import com.renrinix.freeflight.core.academy.AcademyManager;
import com.renrinix.freeflight.piloting.ui.util.ProductColor;
import com.renrinix.freeflight.util.ui.FontUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ProfileEditPage3View extends FrameLayout implements ProfileEditActivity.ProfileEditView {

    @NonNull
    private final EditText mAddress;
    @NonNull
    private final EditText mPostalCode;
    @NonNull
    private final EditText mCity;
    @NonNull
    private final Spinner mCountry;
    private final ArrayAdapter<String> mCountryAdapter;

    @Nullable
    private ARAcademyProfile mProfile;
    /**
     * Printable country names, in the same order as mCountryList. Both lists are null until the
     * request succeeds.
     */
    @Nullable
    private List<String> mCountryStringList;
    @Nullable
    private List<ARAcademyCountry> mCountryList;

    public ProfileEditPage3View(@NonNull Context context) {
        super(context);

        inflate(context, R.layout.activity_profile_edit_page3, this);
        FontUtils.applyFont(context, this);

        mAddress = (EditText) findViewById(R.id.edit_address);
        mPostalCode = (EditText) findViewById(R.id.edit_postal_code);
        mCity = (EditText) findViewById(R.id.edit_city);
        mCountry = (Spinner) findViewById(R.id.spinner_country);
        // getCount reports one fewer item than is stored, which hides the last stored item from
        // the dropdown. Selecting position getCount() still shows that item in the closed spinner,
        // where getView turns its text into a hint. Example: with three countries plus the
        // trailing "" item, getCount is 3, positions 0 to 2 are countries, and position 3 shows
        // the hint.
        mCountryAdapter = new ArrayAdapter<String>(context, R.layout.spinner_item) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View v = super.getView(position, convertView, parent);
                if (position == getCount()) {
                    ((TextView) v).setText("");
                    ((TextView) v).setHint(getItem(getCount()));
                }

                return v;
            }

            @Override
            public int getCount() {
                return super.getCount() - 1;
            }
        };
        // With only this item stored, getCount is 0, so selecting position 0 shows the loading
        // text as a hint until the countries arrive.
        mCountryAdapter.add(context.getString(R.string.profile_edit_loading));
        mCountry.setAdapter(mCountryAdapter);
        mCountry.setSelection(mCountryAdapter.getCount());

        AcademyListener listener = new AcademyListener(this, AcademyListener.TYPE_ALL_COUNTRY_REQUEST);
        // The result returns through AcademyListener to onAllCountryRequestSucceed. onError does
        // nothing, so a failed request leaves the loading hint in place.
        CoreManager.getInstance().getAcademyManager().requestAllCountry(listener);
    }

    @Override
    public void setData(@Nullable final ARAcademyProfile profile) {
        if ((profile != null) && (mAddress != null) && (mPostalCode != null) && (mCity != null)) {
            mAddress.setText(profile.getAddress1());
            mPostalCode.setText(profile.getPostalCode());
            mCity.setText(profile.getCity());
        }

        // Stored even when null; initCountryWithData then returns early and the spinner keeps its
        // current items.
        mProfile = profile;
        initCountryWithData();
    }

    @Override
    public void updateEditedProfile(@Nullable final ARAcademyProfile profile) {
        if (profile != null) {
            if (mAddress != null) {
                profile.setAddress1(mAddress.getText().toString());
            }
            if (mPostalCode != null) {
                profile.setPostalCode(mPostalCode.getText().toString());
            }
            if (mCity != null) {
                profile.setCity(mCity.getText().toString());
            }

            // Nothing is written if the country list never loaded. A position equal to the list
            // size is the trailing blank slot. For that slot the country is looked up by the name
            // "Unknown Country", and if no entry has that name the profile's country stays
            // unchanged. Example: with 3 countries, position 3 takes that path and positions 0 to
            // 2 map directly.
            if ((mCountry != null) && (mCountryList != null)) {
                int position = mCountry.getSelectedItemPosition();
                if ((position != -1) && (position <= mCountryList.size())) {
                    if (position < mCountryList.size()) {
                        profile.setCountry(mCountryList.get(position));
                    } else {
                        if (mCountryStringList != null) {
                            int countryIdx = mCountryStringList.indexOf("Unknown Country");
                            if (countryIdx > -1) {
                                profile.setCountry(mCountryList.get(countryIdx));
                            }
                        }
                    }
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

    private void initCountryWithData() {
        if ((mProfile == null) || (mCountry == null) || (mCountryStringList == null)) {
            return;
        }

        // Rebuilds the items as all the names plus an empty trailing entry, which serves as the
        // hidden hint slot, and then reattaches the adapter.
        mCountryAdapter.clear();
        mCountryAdapter.addAll(mCountryStringList);
        mCountryAdapter.add("");
        mCountry.setAdapter(mCountryAdapter);

        // A profile with no country, or with a country name not in the list (such as an entry
        // removed during loading), selects the blank slot at getCount().
        if (mProfile.getCountry() == null) {
            mCountry.setSelection(mCountryAdapter.getCount());
        } else {
            int countryIndex = mCountryStringList.indexOf(mProfile.getCountry().getPrintableName());
            if (countryIndex == -1) {
                mCountry.setSelection(mCountryAdapter.getCount());
            } else {
                mCountry.setSelection(countryIndex);
            }
        }
    }

    private void onAllCountryRequestSucceed(@Nullable final Object result) {
        if (result != null) {
            // The cast expects the request to deliver an ArrayList of countries. The removals
            // below edit that same list object.
            mCountryList = (ArrayList<ARAcademyCountry>) result;
            mCountryStringList = new ArrayList<>(mCountryList.size());

            Iterator<ARAcademyCountry> countryIterator = mCountryList.iterator();
            // Removing an entry from mCountryList and skipping its name in the same pass keeps the
            // two lists index-aligned.
            while (countryIterator.hasNext()) {
                ARAcademyCountry country = countryIterator.next();
                if (country.getIso().equals("XX")) {
                    // Do not provide UNKNOWN_COUNTRY; if it has been selected previously, it will stay selected.
                    countryIterator.remove();
                    continue;
                }
                mCountryStringList.add(country.getPrintableName());
            }
            initCountryWithData();
        }
    }

    @Override
    public void applyUiTheme(@NonNull ProductColor productColor) {
        productColor.apply(mAddress);
        productColor.apply(mCity);
        productColor.apply(mCountry);
        productColor.apply(mPostalCode);
    }

    /**
     * Routes request results back to the page by request type; the all-country request is the only
     * type. The page is read through mWeakReference, and a response is dropped when get() returns
     * null.
     */
    private static class AcademyListener extends AcademyManager.AcademyRequestListener<ProfileEditPage3View, Object> {

        public static final int TYPE_ALL_COUNTRY_REQUEST = 0;

        private final int mType;

        public AcademyListener(@NonNull final ProfileEditPage3View view, final int type) {
            super(view);
            this.mType = type;
        }

        @Override
        public void onSuccess(@Nullable final Object result) {
            final ProfileEditPage3View view = mWeakReference.get();
            if (view != null) {
                switch (mType) {
                    case TYPE_ALL_COUNTRY_REQUEST: {
                        view.onAllCountryRequestSucceed(result);
                        break;
                    }
                }
            }
        }

        @Override
        public void onError(@NonNull final ARACADEMY_ERROR_ENUM error, @Nullable final Object extra) {

        }
    }

}
