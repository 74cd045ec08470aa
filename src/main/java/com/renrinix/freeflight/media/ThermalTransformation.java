/*
 * Glide bitmap transformation that applies the thermal-video crop, scale and rotation, with
 * outHeight as the target height. equals, hashCode and the disk cache key all rest on one fixed
 * ID, so Glide's memory and disk caches treat every instance as the same transformation.
 */
package com.renrinix.freeflight.media;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.support.annotation.NonNull;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

import java.nio.charset.Charset;
import java.security.MessageDigest;

public class ThermalTransformation extends BitmapTransformation {

    private static final String ID = "com.renrinix.freeflight.media.ThermalTransformation";
    /**
     * The encoded ID fed to the disk cache key on each call.
     */
    private static final byte[] ID_BYTES = ID.getBytes(Charset.forName("UTF-8"));

    @Override
    protected Bitmap transform(@NonNull BitmapPool pool, @NonNull Bitmap toTransformBitmap, int outWidth, int outHeight) {
        Bitmap transformed;
        int originW = toTransformBitmap.getWidth();
        // Uses the header height from ThermalMediaHelper, so thumbnails and Glide loads crop the
        // same rows.
        int originH = toTransformBitmap.getHeight() - ThermalMediaHelper.THERMAL_VIDEO_START_OFFSET;
        if (originW == 0 || originH <= 0) {
            transformed = null;
        } else {
            Matrix matrix = new Matrix();
            float aspectRatio = (float) originH / (float) originW;
            // For a 160x128 input and outHeight 100, both scales come to 0.625 and the rotated
            // result is 75 wide and 100 tall.
            int widthResized = Math.round(outHeight * aspectRatio);
            float scaleX = (float) widthResized / (float) originH;
            float scaleY = (float) outHeight / (float) originW;
            matrix.postScale(scaleX, scaleY);
            matrix.postRotate(-90);
            transformed = Bitmap.createBitmap(toTransformBitmap, 0, ThermalMediaHelper.THERMAL_VIDEO_START_OFFSET, originW, originH, matrix, true);
        }
        return transformed;
    }

    @Override
    public boolean equals(Object o) {
        // Instances hold no state, so any two are equal.
        return o instanceof ThermalTransformation;
    }

    @Override
    public int hashCode() {
        return ID.hashCode();
    }

    @Override
    public void updateDiskCacheKey(@NonNull MessageDigest messageDigest) {
        // If this transformation's output changes, the ID bytes must change too, or Glide will
        // serve cached results from the old output.
        messageDigest.update(ID_BYTES);
    }
}
