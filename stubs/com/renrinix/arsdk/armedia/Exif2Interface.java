/* Stand-in for the drone SDK's EXIF helper, on the platform's ExifInterface. */
package com.renrinix.arsdk.armedia;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;

import java.io.IOException;

public class Exif2Interface {

    public enum Tag {
        IMAGE_DESCRIPTION(ExifInterface.TAG_IMAGE_DESCRIPTION);

        private final String mName;

        Tag(String name) {
            mName = name;
        }
    }

    private final ExifInterface mExif;

    public Exif2Interface(String path) throws IOException {
        mExif = new ExifInterface(path);
    }

    public void setAttribute(Tag tag, String value) {
        mExif.setAttribute(tag.mName, value);
    }

    public void saveAttributes() throws IOException {
        mExif.saveAttributes();
    }

    /** The bitmap turned upright as the image file's EXIF orientation says; unchanged when it can't be read. */
    public static Bitmap handleOrientation(Bitmap bitmap, String path) {
        int degrees = 0;
        if (bitmap != null && path != null) {
            try {
                switch (new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                    case ExifInterface.ORIENTATION_ROTATE_90:
                        degrees = 90;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_180:
                        degrees = 180;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_270:
                        degrees = 270;
                        break;
                    default:
                        break;
                }
            } catch (IOException e) {
                degrees = 0;
            }
        }
        if (degrees == 0) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }
}
