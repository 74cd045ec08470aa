/*
 * Opens the system share chooser for a file, an image, a video or an in-memory bitmap. Every path
 * that shares something ends in shareUri, which sends an ACTION_SEND intent carrying a content
 * URI. Files are first turned into URIs through a FileProvider, and bitmaps are first inserted
 * into the shared image store. The @StringRes overloads only resolve the chooser title and
 * delegate.
 */
package com.renrinix.freeflight.media;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.annotation.StringRes;
import android.support.v4.content.FileProvider;

import java.io.File;

public class MediaSharingHelper {

    public static void shareImage(Context context, String title, File file) {
        // Labels the file as JPEG whatever its actual content, so receivers filter on that type.
        shareFile(context, title, file, "image/jpeg");
    }

    public static void shareImage(Context context, @StringRes int title, File file) {
        shareImage(context, context.getString(title), file);
    }

    public static void shareVideo(Context context, String title, File file) {
        // The wildcard subtype offers receivers that accept any video format.
        shareFile(context, title, file, "video/*");
    }

    public static void shareVideo(Context context, @StringRes int title, File file) {
        shareVideo(context, context.getString(title), file);
    }
    
    public static void shareFile(Context context, String title, File file, String type) {
        // The authority must match a FileProvider registered under that name, and the file must
        // lie under one of its configured paths, or getUriForFile throws IllegalArgumentException.
        Uri uri = FileProvider.getUriForFile(
                context,
                "com.renrinix.freeflightthermal.file.provider",
                file
        );
        shareUri(context, title, uri, type);
    }

    public static void shareBitmap(Context context, String title, Bitmap bitmap) {
        // Each call inserts a new copy of the bitmap into the shared image store, so sharing the
        // same bitmap twice stores it twice. A store that refuses the insert gives no path, and
        // nothing is shared.
        String path = MediaStore.Images.Media.insertImage(context.getContentResolver(), bitmap, null, null);
        if (path != null) {
            Uri bitmapUri = Uri.parse(path);
            shareUri(context, title, bitmapUri, "image/*");
        }
    }

    public static void shareBitmap(Context context, @StringRes int title, Bitmap bitmap) {
        shareBitmap(context, context.getString(title), bitmap);
    }

    public static void shareUri(Context context, String title, Uri uri, String type) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType(type);
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        // Lets the receiving app read the content URI without holding its own permission for it.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // The chooser wrapper shows the picker with this title each time instead of going straight
        // to a remembered default app.
        context.startActivity(Intent.createChooser(intent, title));
    }
    
}
