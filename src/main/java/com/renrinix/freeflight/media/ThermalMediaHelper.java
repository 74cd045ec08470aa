/*
 * Detects whether a media file is a thermal capture and builds thumbnails for thermal videos.
 * Videos are checked by loading an MP4 metadata class through reflection and comparing one
 * metadata key with a version string. Photos are checked by scanning JPEG APP1 segments for one
 * that starts with a fixed ASCII prefix. Both checks return false on any exception instead of
 * throwing. The thumbnail path grabs a frame, drops the header strip at the top, then scales the
 * rest and rotates it by -90 degrees.
 */
package com.renrinix.freeflight.media;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.MediaMetadataRetriever;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

import org.apache.sanselan.common.byteSources.ByteSource;
import org.apache.sanselan.common.byteSources.ByteSourceFile;
import org.apache.sanselan.formats.jpeg.JpegConstants;
import org.apache.sanselan.formats.jpeg.JpegImageParser;
import org.apache.sanselan.formats.jpeg.segments.GenericSegment;

public class ThermalMediaHelper {

    /**
     * The metaversion value that marks a thermal video; it is compared as an exact string.
     */
    private static final String THERMAL_VERSION = "1";

    private static final String THERMAL_METADATA_METAVERSION = "com.renrinix.thermal.metaversion";

    /**
     * Thermal video contains an additional thermal header of 8 px that need to be ignored
     */
    public static final int THERMAL_VIDEO_START_OFFSET = 8;

    public static boolean isThermalVideo(@Nullable String path) {
        if (MediaType.isVideo(path)) {
            Object libMp4 = null;
            Method closeMethod = null;
            try {
                // Loaded reflectively, so if the class is absent the lookup throws, the exception
                // is caught below, and the file is reported as not thermal.
                Class<?> LibMp4Class = MediaType.class.getClassLoader().loadClass(
                        "com.renrinix.libmp4.Libmp4");
                // Looked up before the instance exists, so the finally block holds a close method
                // for whatever gets opened.
                closeMethod = LibMp4Class.getMethod("close");

                Constructor<?> constructor = LibMp4Class.getConstructor(String.class);
                libMp4 = constructor.newInstance(path);

                Method getDataMethod = LibMp4Class.getMethod("getMetadata");
                // A missing key makes get return null and the equals check false; a null map
                // throws and is caught.
                @SuppressWarnings("unchecked") Map<String, String> result = (Map<String, String>) getDataMethod.invoke(libMp4);

                if (THERMAL_VERSION.equals(result.get(THERMAL_METADATA_METAVERSION))) {
                    return true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            finally {
                // Closes only when construction succeeded, and this also runs on the early return
                // true.
                if (libMp4 != null && closeMethod != null) {
                    try {
                        closeMethod.invoke(libMp4);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return false;
    }

    public static boolean isThermalPhoto(@Nullable String path) {
        if (!MediaType.isVideo(path)) {
            try {
                byte[] parrotBytes = "PARROT".getBytes("US-ASCII");

                File file = new File(path);
                ByteSource byteSource = new ByteSourceFile(file);

                JpegImageParser jip = new JpegImageParser();
                // Only segments with the APP1 marker are returned; that is the block type used for
                // metadata such as Exif.
                ArrayList segments = jip.readSegments(byteSource, new int[]{JpegConstants.JPEG_APP1_Marker}, false);
                for (Iterator iterator = segments.iterator(); iterator.hasNext(); ) {
                    GenericSegment segment = (GenericSegment) iterator.next();
                    // One matching segment is enough; any exception while reading the file falls
                    // through to false.
                    if (JpegImageParser.byteArrayHasPrefix(segment.bytes, parrotBytes)) {
                        return true;
                    }
                }
            } catch (Exception ignored) {
            }
        }
        return false;
    }

    public static boolean isThermalMedia(@Nullable String path) {
        // The photo check runs only when the video check returns false.
        return isThermalVideo(path) || isThermalPhoto(path);
    }

    @Nullable
    public static Bitmap loadVideoThumbnail(@NonNull String videoPath, int width, int height) {
        Bitmap bitmap = null;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Failures to open the source or decode a frame surface here as runtime exceptions and
            // leave bitmap null.
            retriever.setDataSource(videoPath);
            bitmap = retriever.getFrameAtTime();
        } catch (RuntimeException ignored) {
        } finally {
            try {
                // Releases the native retriever even after a failed read.
                retriever.release();
            } catch (IOException | RuntimeException ignored) {
            }
        }
        if (bitmap != null) {
            int originW = bitmap.getWidth();
            int originH = bitmap.getHeight() - THERMAL_VIDEO_START_OFFSET;
            // A frame that is zero wide, or no taller than the header, gives null instead of an
            // invalid crop.
            if (originW == 0 || originH <= 0) {
                bitmap = null;
            } else {
                Matrix matrix = new Matrix();
                float aspectRatio = (float) originH / (float) originW;
                // The crop is rotated after scaling, so the axes swap: scaleX is taken from the
                // source height and scaleY from the source width. For a 160x128 frame and height
                // 100, originH is 120, the ratio is 0.75, widthResized is 75, and both scales are
                // 0.625. The crop scales to 100x75 and turns into 75x100.
                int widthResized = Math.round(height * aspectRatio);
                float scaleX = (float) widthResized / (float) originH;
                float scaleY = (float) height / (float) originW;
                matrix.postScale(scaleX, scaleY);
                matrix.postRotate(-90);
                // Starting the crop at y = THERMAL_VIDEO_START_OFFSET removes the header rows; the
                // filter flag smooths the scaling.
                bitmap = Bitmap.createBitmap(bitmap, 0, THERMAL_VIDEO_START_OFFSET, originW, originH, matrix, true);
            }
        }
        return bitmap;
    }
}
