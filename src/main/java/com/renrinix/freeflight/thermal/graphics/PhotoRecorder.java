/*
 * Saves one rendered frame as a JPEG each time it is armed. capture sets a flag from another
 * thread, and the next onRender on the GL thread clears it and reads the current surface's pixels.
 * It converts them into an upright ARGB bitmap, writes it under the public DCIM directory and adds
 * a JSON description to the EXIF data. It then passes the file to the media manager. Each armed
 * frame posts its resulting path, or null where the path was cleared, to the listener on its
 * handler.
 */
package com.renrinix.freeflight.thermal.graphics;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.os.Environment;
import android.os.Handler;
import android.support.annotation.Nullable;

import com.renrinix.arsdk.ardiscovery.ARDISCOVERY_PRODUCT_ENUM;
import com.renrinix.arsdk.ardiscovery.ARDiscoveryService;
import com.renrinix.arsdk.armedia.Exif2Interface;
import com.renrinix.freeflight.core.CoreManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.IntBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.apache.sanselan.ImageReadException;
import org.apache.sanselan.ImageWriteException;
import org.json.JSONException;
import org.json.JSONObject;

public class PhotoRecorder implements GraphicsElement
{
    private static final String THERMAL_DIRNAME = "Bebop 2";

    private int mWidth;
    private int mHeight;
    @Nullable
    private Handler mHandler;
    @Nullable
    private RecordResultListener mListener;
    /**
     * volatile because capture runs on a caller's thread while the GL thread reads and clears the
     * flag.
     */
    volatile private boolean mCaptureOn;
    /**
     * Path of the file being written. It is set to null when the directory cannot be made or the
     * write fails, and is read by writePvat and by the result callback.
     */
    @Nullable
    private String mFullPath;

    public interface RecordResultListener
    {
        void onResult(@Nullable String fullPath);
    }

    public PhotoRecorder(int width, int height)
    {
        mWidth = width;
        mHeight = height;
    }

    public void setListener(@Nullable Handler handler, @Nullable RecordResultListener listener)
    {
        mHandler = handler;
        mListener = listener;
    }

    private void writePvat() throws IOException, JSONException, ImageWriteException, ImageReadException
    {
        // Without a path there is no file to annotate.
        if (mFullPath == null)
            return;

        Exif2Interface exif = new Exif2Interface(mFullPath);
        JSONObject jsonObject = new JSONObject();

        int productId = ARDiscoveryService.getProductID(ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_BEBOP_2);
        // Formats the id as at least four uppercase hex digits, zero padded: 255 becomes 00FF.
        String productIdString = String.format("%1$04X", productId);
        jsonObject.put("product_id", productIdString);

        // The time has no separators, and Z appends the zone offset. The one formatted value fills
        // both media_date and run_date.
        SimpleDateFormat mediaDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HHmmssZ", Locale.getDefault());
        String date = mediaDateFormat.format(new Date());

        jsonObject.put("media_date", date);
        jsonObject.put("run_date", date);

        // The JSON text goes into the EXIF image description of the file just written, and
        // saveAttributes stores it in that file.
        exif.setAttribute(Exif2Interface.Tag.IMAGE_DESCRIPTION, jsonObject.toString());
        exif.saveAttributes();

        File photoFile = new File(mFullPath);
        // Reached only after the EXIF write succeeded; an exception earlier sends onRender to its
        // catch, which deletes the file.
        CoreManager.getInstance().getMediaManager().addMedia(photoFile);
    }

    public void capture()
    {
        // Arming twice before a render still yields a single photo.
        mCaptureOn = true;
    }

    @Override
    public void onRender()
    {
        if (!mCaptureOn)
            return;

        // Cleared before the work starts, so a failure is not retried on the next frame.
        mCaptureOn = false;

        try
        {
            // Capture image from backbuffer
            IntBuffer imageData = IntBuffer.allocate(mWidth * mHeight * 4);
            // Reads the current read surface, which render has made the main surface, with earlier
            // elements already drawn. OpenGL returns the rows bottom-up.
            GLES20.glReadPixels(0, 0, mWidth, mHeight, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, imageData);
            GLHelper.checkGlError("glReadPixels");

            // Filter image
            imageData.rewind();
            // array() is the buffer's backing array, so the ints glReadPixels wrote are read
            // without a copy.
            int[] pixelsBuffer = imageData.array();
            int[] bitmapBuffer = new int[pixelsBuffer.length];
            int x, y;
            int srcRowStart, dstRowStart;
            int r, g, b, a;
            for (y = 0; y < mHeight; y++)
            {
                for (x = 0; x < mWidth; x++)
                {
                    srcRowStart = mWidth * y;
                    // Source row y, counted from the bottom, goes to row height-1-y from the top.
                    // With a height of 480, source row 0 lands in row 479, which turns the image
                    // upright.
                    dstRowStart = mWidth * (mHeight - 1 - y);

                    // Red is taken from the low byte of each int read back, and alpha from the
                    // high byte.
                    r = pixelsBuffer[srcRowStart + x] & 0xff;
                    g = (pixelsBuffer[srcRowStart + x] >> 8) & 0xff;
                    b = (pixelsBuffer[srcRowStart + x] >> 16) & 0xff;
                    a = (pixelsBuffer[srcRowStart + x] >> 24) & 0xff;

                    // Repacks the bytes as alpha, red, green, blue from high to low, the order
                    // ARGB_8888 setPixels takes: an int of 0x80402010 becomes 0x80102040.
                    bitmapBuffer[dstRowStart + x] = (r << 16) + (a << 24) + (b << 0) + (g << 8);
                }
            }

            Bitmap bmp = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.ARGB_8888);
            bmp.setPixels(bitmapBuffer, 0, mWidth, 0, 0, mWidth, mHeight);

            // Photos go into a fixed subdirectory of the public DCIM directory.
            String fullDirectoryName = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath() + File.separator + THERMAL_DIRNAME;

            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy_MM_dd__HH_mm_ss", Locale.US);
            String date = simpleDateFormat.format(new Date());
            // The name has one-second resolution: export_ followed by year, month and day, a
            // double underscore, then hour, minute and second, joined by underscores.
            String fileName = "export_" + date + ".jpg";

            mFullPath = fullDirectoryName + File.separator + fileName;

            File directory = new File(fullDirectoryName);
            if (!directory.exists())
            {
                // mkdir creates only the last directory level. If it fails, the path is cleared,
                // and the early return below still reaches finally with a null result.
                if (!directory.mkdir())
                    mFullPath = null;
            }

            if (mFullPath == null)
                return;

            FileOutputStream fos = new FileOutputStream(mFullPath);
            // Quality 100 is the highest JPEG quality setting.
            bmp.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            fos.close();

            // EXIF is written after the stream is closed, so it edits a complete JPEG.
            writePvat();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            // The file at the current path is deleted and the path cleared, so the result posted
            // below is null.
            if (mFullPath != null)
            {
                File file = new File(mFullPath);
                if (file.exists())
                    file.delete();
                mFullPath = null;
            }
        }
        finally
        {
            // Runs for every armed capture, whether it succeeded or failed, including the early
            // return. mFullPath is read when the runnable is posted, so a later capture cannot
            // change this capture's result.
            final String fullPath = mFullPath;
            if (mHandler != null && mListener != null)
            {
                // The listener runs on the handler's thread, not on the GL thread.
                mHandler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        mListener.onResult(fullPath);
                    }
                });
            }
        }
    }
}
