/*
 * Turns each decoded video frame that carries thermal metadata into a ThermalFrame. It hands that
 * frame, with palette statistics and stabilisation data, to a single frame listener.
 * onFrameDecoded loads the frame's calibration into the decoder. If the frame has JPEG data, it
 * decodes that using the metadata's min and max. Otherwise it takes raw temperatures from a
 * JpegMetadataThermal and transforms a copy. Frames are dropped when they lack thermal metadata,
 * when no data can be extracted, or when no palette is set. Palette computation runs under an
 * instance lock in updatePalette and under a static lock in preparePalettes.
 */
package com.renrinix.freeflight.thermal;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.renrinix.arsdk.lynx.ARCodecsComponent;
import com.renrinix.arsdk.metadatathermal.MetadataThermal;
import com.renrinix.controller.stream.UserMetadata;
import com.renrinix.freeflight.core.video.VideoStreamingController;
import com.renrinix.freeflight.core.video.YUV420PlanarComponents;
import com.renrinix.freeflight.thermal.palette.CSVPaletteLoader;
import com.renrinix.freeflight.thermal.palette.Palette;
import com.renrinix.freeflight.thermal.preferences.PalettePreferences;

import java.util.List;

public class ThermalDataController implements VideoStreamingController.OnFrameDecodedListener {

    /**
     * Receives each frame that is kept; stats is null while the shutter is in progress.
     */
    public interface OnFrameAvailableListener {
        void onFrameAvailable(@NonNull final ThermalFrame thermalFrame, final YUV420PlanarComponents streamFrame, final YUV420PlanarComponents thermalFrameYUV, final Palette.Stats stats, final StabMetadata stabMetadata, final boolean shutterInProgress);
    }

    /**
     * Receives a frame's timestamp after that frame has been given to the frame listener.
     */
    public interface OnFrameRenderedListener {
        void onFrameRendered(final long timestamp);
    }

    private static final String TAG = "ThermalDataController";
    /**
     * Static, so preparePalettes calls from all instances run one at a time.
     */
    private static final Object sPalettesPrepareLock = new Object();
    @NonNull
    private final Object mLock = new Object();
    @Nullable
    private OnFrameRenderedListener mOnFrameRenderedListener;
    @NonNull
    private OnFrameAvailableListener mOnFrameAvailableListener;
    /**
     * One decoder per controller; its calibration is overwritten on every frame before decoding.
     */
    @NonNull
    private final ThermalJpegDecoder mThermalJpegDecoder;
    /**
     * Null until a palette is given or set, and every frame is dropped while it stays null.
     */
    private Palette mPalette;


    public ThermalDataController(@NonNull final OnFrameAvailableListener onFrameAvailableListener, final Palette palette) {
        mOnFrameAvailableListener = onFrameAvailableListener;
        mThermalJpegDecoder = new ThermalJpegDecoder();
        mPalette = palette;
    }

    public void destroy() {
    }

    public void setOnFrameRenderedListener(@NonNull final ThermalDataController.OnFrameRenderedListener onFrameRenderedListener) {
        mOnFrameRenderedListener = onFrameRenderedListener;
    }

    public void removeOnFrameRenderedListener(@NonNull final ThermalDataController.OnFrameRenderedListener onFrameRenderedListener) {
        // Clears only when the given listener is the current one, so removing a stale listener
        // leaves a newer one in place.
        if (mOnFrameRenderedListener == onFrameRenderedListener) {
            mOnFrameRenderedListener = null;
        }
    }

    public Palette getPalette() {
        return mPalette;
    }

    /**
     * Compute if needed the palette and update internal data.
     */
    public void updatePalette(final PalettePreferences preferences) {
        synchronized (mLock) {
            final Palette newPalette = preferences.getPalette();
            // Recomputes only if no palette is set or the preferred palette's name differs. A
            // palette with the same name is kept even when the interpolation preference has
            // changed.
            if ((mPalette == null) || (!mPalette.name().equals(newPalette.name()))) {
                // A computation failure is only logged, so the new palette is installed either
                // way.
                updatePalette(newPalette, preferences);
                mPalette = newPalette;
            }
        }
    }

    /**
     * Computes the palette with the preferred interpolation count. Any exception is logged and
     * swallowed, and the palette is left in whatever state compute reached.
     */
    private static void updatePalette(final Palette palette, final PalettePreferences preferences) {
        try {
            final int interpolationCount = preferences.getInterpolation();
            palette.compute(interpolationCount);
        } catch (Exception e) {
            Log.e(TAG, "palette computation error: " + e.getMessage());
        }
    }

    /**
     * Loads the preset palettes from CSV and computes each one with the current interpolation
     * preference before returning them.
     */
    public static List<Palette> preparePalettes(final Context context) {
        synchronized (sPalettesPrepareLock) {
            final PalettePreferences preferences = new PalettePreferences(context);
            final List<Palette> presetPalettes = CSVPaletteLoader.getPalettes(context);
            for (final Palette palette : presetPalettes) {
                updatePalette(palette, preferences);
            }
            return presetPalettes;
        }
    }

    /**
     * Indexes of the luma and chroma planes in the decoded components array, so components must
     * hold at least three entries.
     */
    private static final int Y_COMPONENT = 0;
    private static final int U_COMPONENT = 1;
    private static final int V_COMPONENT = 2;

    @Override
    public void onFrameDecoded(@NonNull final ARCodecsComponent[] components,
                               final long timestamp,
                               final boolean metadataAvailable,
                               final float qW,
                               final float qX,
                               final float qY,
                               final float qZ,
                               final int width,
                               final int height,
                               @Nullable final UserMetadata userMetadata) {
        // Also rejects null metadata, because instanceof is false for null.
        if (!(userMetadata instanceof MetadataThermal)) {
            Log.e(TAG, "frame metadata is not thermal metadata, discard frame");
            return;
        }
        final YUV420PlanarComponents streamFrame = new YUV420PlanarComponents(
                components[Y_COMPONENT].getData(),
                components[U_COMPONENT].getData(),
                components[V_COMPONENT].getData(),
                width, height
        );
        final MetadataThermal thermalMetadata = (MetadataThermal) userMetadata;

        // Min and max stay 0 on the raw path, because only the JPEG path reads them from the
        // metadata.
        int tempMin = 0;
        int tempMax = 0;
        final int[] rawData;

        final double calibR = thermalMetadata.getCalibR();
        final double calibB = thermalMetadata.getCalibB();
        final double calibF = thermalMetadata.getCalibF();
        final double calibO = thermalMetadata.getCalibO();
        final double calibTauWin = thermalMetadata.getCalibTauWin();
        final double calibTWin = thermalMetadata.getCalibTWin();
        final double calibTBg = thermalMetadata.getCalibTBg();
        final double calibEmissivity = thermalMetadata.getCalibEmissivity();

        final byte[] jpegData = thermalMetadata.getJpegData();

        JpegMetadataThermal jpegMetadataThermal = null;

        if (jpegData == null) {
            // With no JPEG payload, the metadata must be a JpegMetadataThermal; otherwise this
            // cast throws ClassCastException.
            jpegMetadataThermal = (JpegMetadataThermal) thermalMetadata;
            rawData = jpegMetadataThermal.getRawData();
            if (rawData == null) {
                Log.d(TAG, "Could not extract thermal data, discard frame");
                return;
            }
        } else {
            rawData = null;
            tempMin = thermalMetadata.getMin();
            tempMax = thermalMetadata.getMax();
        }

        // Built before decoding, from the arrays the metadata returns.
        final StabMetadata stabMetadata = new StabMetadata(thermalMetadata.getAttitudeReferenceQuat(), thermalMetadata.getCamAngles(), thermalMetadata.getCamAnglesTimestamps());

        // Must run before decoding, so that each frame is converted with its own calibration.
        mThermalJpegDecoder.updateCalib(calibR, calibB, calibF, calibO, calibTauWin, calibTWin, calibTBg, calibEmissivity);

        ThermalFrame thermalFrame = null;

        if (jpegMetadataThermal == null) {
            // The log reads bytes 0 and 10, so jpegData must be at least 11 bytes long here.
            Log.d(TAG, "JPEG data size: " + jpegData.length + ", first bytes = " + (jpegData[0] & 0xFF) + ", " + (jpegData[10] & 0xFF));
            thermalFrame = mThermalJpegDecoder.decodeAndTransform(tempMin, tempMax, jpegData);
        } else {
            // Copies the raw samples, so the transform works on its own array and not on the one
            // held by the metadata.
            int[] localRawData = new int[rawData.length];
            System.arraycopy(rawData, 0, localRawData, 0, rawData.length);
            thermalFrame = mThermalJpegDecoder.transformTemp(localRawData, jpegMetadataThermal.getWidth(), jpegMetadataThermal.getHeight());
        }

        if (thermalFrame == null) {
            Log.d(TAG, "Could not extract thermal data, discard frame");
        } else if (mPalette == null) {
            Log.d(TAG, "Could not compute thermal frame, no selected palette");
        } else {
            // Sized to the thermal frame, not to the stream frame.
            final YUV420PlanarComponents thermalFrameYUV = new YUV420PlanarComponents(
                    thermalFrame.width(),
                    thermalFrame.height()
            );

            Palette.Stats stats = null;

            final MetadataThermal.ThermalFrameState currentThermalFrameState = thermalMetadata.getFrameState();
            final boolean newShutterInProgress = currentThermalFrameState == MetadataThermal.ThermalFrameState.SHUTTER_IN_PROGRESS;
            // While the shutter is in progress, no stats are computed and null is passed on.
            if (!newShutterInProgress) {
                // Only JPEG-decoded frames carry their own min/max
                final boolean hasOverrideMinMax = jpegMetadataThermal == null;
                stats = mPalette.processStats(thermalFrame, hasOverrideMinMax);
            }

            mOnFrameAvailableListener.onFrameAvailable(thermalFrame, streamFrame, thermalFrameYUV, stats, stabMetadata, newShutterInProgress);

            // Dropped frames never reach this point, so the rendered listener hears only of frames
            // that were delivered.
            if (mOnFrameRenderedListener != null) {
                mOnFrameRenderedListener.onFrameRendered(timestamp);
            }
        }
    }
}
