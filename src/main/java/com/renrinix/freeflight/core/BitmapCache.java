package com.renrinix.freeflight.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.util.LruCache;
import android.view.View;

/**
 * Keeps the large background pictures decoded once, so screens that show them again do not decode
 * them again. The cache holds at most an eighth of the heap.
 */
public class BitmapCache {

    @NonNull
    private final Context mContext;
    @NonNull
    private final LruCache<Integer, Bitmap> mCache;

    public BitmapCache(@NonNull Context context) {
        mContext = context;
        int maxSizeKb = (int) (Runtime.getRuntime().maxMemory() / 1024 / 8);
        mCache = new LruCache<Integer, Bitmap>(maxSizeKb) {
            @Override
            protected int sizeOf(Integer key, Bitmap bitmap) {
                return bitmap.getByteCount() / 1024;
            }
        };
    }

    /**
     * Sets the picture as the target's background, decoding it only when it is not cached.
     */
    public void loadBitmap(@DrawableRes int drawableResId, @NonNull View target) {
        Bitmap bitmap = mCache.get(drawableResId);
        if (bitmap == null) {
            bitmap = BitmapFactory.decodeResource(mContext.getResources(), drawableResId);
            if (bitmap != null) {
                mCache.put(drawableResId, bitmap);
            }
        }
        target.setBackground(new BitmapDrawable(mContext.getResources(), bitmap));
    }
}
