package com.renrinix.freeflight.academy;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.renrinix.arsdk.aracademy.ARACADEMY_ERROR_ENUM;
import com.renrinix.arsdk.aracademy.ARAcademyProfile;
import com.renrinix.arsdk.armedia.Exif2Interface;
import com.renrinix.freeflight.R;
import com.renrinix.freeflight.core.CoreManager;
import com.renrinix.freeflight.core.academy.AcademyManager;
import com.renrinix.freeflight.piloting.ui.util.ProductColor;
import com.renrinix.freeflight.util.ui.FontUtils;

/**
 * The profile edit page displaying first name, last name, biography, avatar.
 */
@SuppressLint("ViewConstructor")
public class ProfileEditPage1View extends FrameLayout implements ProfileEditActivity.ProfileEditView, ProfileEditActivity.ActivityResultListener {
    private static final String TAG = "ProfileEditPage1View";

    /**
     * Request code of the gallery pick; onActivityResult ignores every other code.
     */
    private static final int RESULT_LOAD_IMAGE = 1;

    @NonNull
    private final ProfileEditActivity mActivity;
    @NonNull
    private final ProfileEditController mController;

    private final EditText mFirstName;
    private final EditText mLastName;
    private final EditText mStatus;
    private final EditText mBiography;

    private final ProgressBar mAvatarProgress;

    private final ImageView mAvatarImage;

    public ProfileEditPage1View(@NonNull final ProfileEditActivity activity, @NonNull final ProfileEditController controller) {
        super(activity);

        mActivity = activity;
        mController = controller;

        // Fonts are applied after inflation so that the inflated children are included.
        inflate(mActivity, R.layout.activity_profile_edit_page1, this);
        FontUtils.applyFont(mActivity, this);

        mFirstName = (EditText) findViewById(R.id.edit_first_name);
        mLastName = (EditText) findViewById(R.id.edit_last_name);
        mStatus = (EditText) findViewById(R.id.edit_status);
        mBiography = (EditText) findViewById(R.id.edit_biography);
        mAvatarProgress = (ProgressBar) findViewById(R.id.progress_avatar);
        mAvatarImage = (ImageView) findViewById(R.id.icon_avatar);

        mAvatarImage.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Create intent to Open Image applications like Gallery, Google Photos
                final Intent galleryIntent = new Intent(Intent.ACTION_PICK,
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                // Start the Intent
                mActivity.startActivityForResult(galleryIntent, RESULT_LOAD_IMAGE, ProfileEditPage1View.this);
            }
        });

        //  Set the current avatar (default avatar or the new one) and request the avatar from the
        //  server.
        final RoundedBitmapDrawable avatarReference = mController.getAvatar();
        // The controller is retained across recreation, so an avatar that was already fetched or
        // picked is reused instead of being requested again.
        if (avatarReference != null) {
            //  Avatar already known: display it directly.
            mAvatarProgress.setVisibility(GONE);
            setAvatar(avatarReference, false);
        } else {
            // The default picture stays visible while the request runs, and also when it fails.
            setDefaultAvatar();
            //  Request the avatar image.
            final AcademyListener avatarRequestListener = new AcademyListener(this,
                    AcademyListener.TYPE_AVATAR_REQUEST);
            final CoreManager coreManager = CoreManager.getInstance();
            final AcademyManager academyManager = coreManager.getAcademyManager();
            academyManager.requestAvatar(avatarRequestListener);
        }
    }

    @Override
    public void setData(@Nullable final ARAcademyProfile newProfile) {
        // Without a profile the fields keep their current text.
        if (newProfile != null && mFirstName != null && mLastName != null && mStatus != null && mBiography != null) {
            mFirstName.setText(newProfile.getFirstName());
            mLastName.setText(newProfile.getLastName());
            mStatus.setText(newProfile.getStatus());
            mBiography.setText(newProfile.getBiography());
        }
    }

    @Override
    public void updateEditedProfile(@Nullable final ARAcademyProfile editedProfile) {
        // Only the text fields are copied here; the avatar is passed to the controller separately.
        if (editedProfile != null) {
            if (mLastName != null) {
                editedProfile.setLastName(mLastName.getText().toString());
            }
            if (mFirstName != null) {
                editedProfile.setFirstName(mFirstName.getText().toString());
            }
            if (mStatus != null) {
                editedProfile.setStatus(mStatus.getText().toString());
            }
            if (mBiography != null) {
                editedProfile.setBiography(mBiography.getText().toString());
            }
        }
    }

    /**
     * Called when a state change occurs.
     *
     * @param state The new state.
     */
    @Override
    public void notifyChanged(@NonNull final ProfileEditController.State state) {

    }

    /**
     * Destroy the view.
     */
    @Override
    public void destroy() {

    }

    /**
     * Set the default avatar.
     */
    private void setDefaultAvatar() {
        // notify is false, so the controller's avatar stays null and a recreated view requests the
        // server avatar again.
        setAvatar(BitmapFactory.decodeResource(getResources(), R.drawable.aracademy_icn_profile_avatar_default), false);
    }

    /**
     * Set a new avatar.
     * Read the selected picture by user on the gallery, downsampled by 2.
     *
     * @param picturePath The picture path.
     */
    private void setNewAvatar(@NonNull String picturePath) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // Decodes at half width and height, a quarter of the pixels, e.g. 4000x3000 becomes
        // 2000x1500.
        options.inSampleSize = 2;
        //  Decode picture.
        Bitmap profileImageBitmap = BitmapFactory.decodeFile(picturePath, options);
        //  Display the new profile picture if it's valid.
        if (profileImageBitmap != null) {
            // Orientation is handled from the picture file before the square crop, so the crop is
            // taken from the image as it will be displayed.
            profileImageBitmap = Exif2Interface.handleOrientation(profileImageBitmap, picturePath);
            setAvatar(profileImageBitmap, true);
        } else {
            // The displayed avatar is left unchanged when the file cannot be decoded.
            mController.showErrorDialog(R.string.error, R.string.profile_edit_avatar_bad_picture);
            Log.e(TAG, "Error, can't set photo as avatar");
        }
    }

    /**
     * Set a new avatar.
     * Crop the new bitmap as a circle.
     *
     * @param bmp     The bitmap picture.
     * @param notify  Does the reference has to be notified when it's set?
     *                If true, the new reference is also saved by the controller.
     */
    private void setAvatar(@Nullable final Bitmap bmp, final boolean notify) {
        //  Create a rounded picture.
        final int bitmapSize = (int) getResources().getDimension(R.dimen.profile_avatar_size);
        // extractThumbnail center-crops the image to a square of bitmapSize by bitmapSize.
        final Bitmap extractedBitmap = ThumbnailUtils.extractThumbnail(bmp, bitmapSize, bitmapSize);
        final RoundedBitmapDrawable roundedBitmapDrawable = RoundedBitmapDrawableFactory.
                create(getResources(), extractedBitmap);
        setAvatar(roundedBitmapDrawable, notify);
    }

    /**
     * Set a new avatar to a round bitmap drawable.
     *
     * @param roundedBitmapDrawable  The new round bitmap drawable to display.
     * @param notify                 Does the reference has to be notified when it's set?
     *                               If true, the new reference is also saved by the controller.
     */
    private void setAvatar(@NonNull final RoundedBitmapDrawable roundedBitmapDrawable, final boolean notify) {
        // Any radius of at least half the side makes the square fully round; twice the side is
        // well above that, e.g. 192 for a 96 px avatar.
        roundedBitmapDrawable.setCornerRadius(getResources().getDimension(R.dimen.profile_avatar_size) * 2);
        roundedBitmapDrawable.setAntiAlias(true);
        roundedBitmapDrawable.setDither(true);
        mAvatarImage.setImageDrawable(roundedBitmapDrawable);

        //  Notify the view reference.
        if (notify) {
            // The retained controller passes this drawable to a recreated view, and
            // onAvatarUpdateSuccess stores it in the manager.
            mController.setAvatar(roundedBitmapDrawable);
        }
    }

    /**
     * When the avatar request ends, hide the progress and set the received avatar to the UI, if any.
     *
     * @param object The avatar reference.
     *
     * @see #setAvatar(RoundedBitmapDrawable, boolean)
     */
    private void onAvatarRequestResponse(final @Nullable Object object) {
        // Hidden on both success and error, since the error path passes null.
        mAvatarProgress.setVisibility(GONE);

        if (object != null) {
            // The avatar request result is used as a RoundedBitmapDrawable. notify is true so the
            // controller keeps it and it is not fetched again.
            setAvatar((RoundedBitmapDrawable) object, true);
        }
    }

    /**
     * Will be called after the user has selected a picture and the View should be displayed again.
     *
     * @param requestCode The request code.
     * @param resultCode  The result of the request.
     * @param data        The response intent.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode,
                                 @Nullable Intent data) {
        // For RESULT_LOAD_IMAGE answer only.
        if (requestCode == RESULT_LOAD_IMAGE && resultCode == Activity.RESULT_OK && null != data) {
            // Get the Image from data
            final Uri selectedImage = data.getData();
            // The DATA column gives the file path that decodeFile and the avatar upload both need.
            final String[] filePathColumn = {MediaStore.Images.Media.DATA};

            // Get the cursor
            Cursor cursor = mActivity.getContentResolver().query(selectedImage,
                    filePathColumn, null, null, null);

            if (cursor != null) {
                // Move to first row; an empty answer or one without the column gives no path.
                final boolean hasRow = cursor.moveToFirst();

                final int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                final String picturePath = hasRow && columnIndex >= 0 ? cursor.getString(columnIndex) : null;

                // Set before the null check: a null path clears any earlier pick, so save skips
                // the avatar upload.
                mController.setAvatarPicturePath(picturePath);

                // Closed before decoding, since only the path string is needed.
                cursor.close();

                if (picturePath != null) {
                    setNewAvatar(picturePath);
                }
            }
        }
    }

    /**
     * Apply a color filter.
     *
     * @param productColor The product color.
     */
    @Override
    public void applyUiTheme(@NonNull final ProductColor productColor) {
        productColor.apply(mFirstName);
        productColor.apply(mLastName);
        productColor.apply(mStatus);
        productColor.apply(mBiography);
    }

    /**
     * Type content listener.
     */
    private static class AcademyListener extends AcademyManager.AcademyRequestListener<ProfileEditPage1View, Object> {

        /**
         * Only type handled by this listener.
         */
        public static final int TYPE_AVATAR_REQUEST = 0;

        /**
         * The request type, defined by TYPE-Constants.
         */
        private final int mType;

        public AcademyListener(@NonNull final ProfileEditPage1View view, final int type) {
            super(view);

            mType = type;
        }

        @Override
        public void onSuccess(@Nullable final Object result) {
            // Null when the view is gone; the response is then dropped.
            final ProfileEditPage1View view = mWeakReference.get();
            if (view != null) {
                switch (mType) {
                    case TYPE_AVATAR_REQUEST:
                        view.onAvatarRequestResponse(result);
                        break;
                }
            }
        }

        @Override
        public void onError(@NonNull final ARACADEMY_ERROR_ENUM error, @Nullable final Object extra) {
            final ProfileEditPage1View view = mWeakReference.get();
            if (view != null) {
                switch (mType) {
                    case TYPE_AVATAR_REQUEST:
                        // A failed request is treated as no avatar: the progress bar is hidden and
                        // the default picture remains.
                        view.onAvatarRequestResponse(null);
                        break;
                }
            }
        }
    }
}
