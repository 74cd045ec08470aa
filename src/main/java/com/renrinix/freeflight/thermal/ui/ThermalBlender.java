/*
 * Fuses paired visible and thermal video frames into one picture through a Vipera instance and
 * renders it into a shared graphics pipeline. The Vipera instance is built from a JSON camera
 * description. That description is filled with the current frame sizes, thermal Euler angles,
 * distortion table and pixel pitch, and the instance is rebuilt whenever incoming frame sizes
 * change or the mode is set. Frame callbacks push thermal and visible data, while palette,
 * blending and text setters push display parameters. draw asks the pipeline to render, and
 * onRender, as the GraphicsElement callback, draws the Vipera scene. Nearly all mutable state is
 * guarded by mLock, and GL-side resizing runs synchronously on the pipeline's GL thread after the
 * lock is released.
 */
package com.renrinix.freeflight.thermal.ui;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.graphics.PointF;
import android.opengl.EGL14;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.FloatRange;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.renrinix.freeflight.core.video.YUV420PlanarComponents;
import com.renrinix.freeflight.piloting.model.bebop.EulerAngles;
import com.renrinix.freeflight.thermal.StabMetadata;
import com.renrinix.freeflight.thermal.TemperatureDisplayTextViewWrapper;
import com.renrinix.freeflight.thermal.ThermalDataController;
import com.renrinix.freeflight.thermal.ThermalFrame;
import com.renrinix.freeflight.thermal.graphics.GLContext;
import com.renrinix.freeflight.thermal.graphics.GLHelper;
import com.renrinix.freeflight.thermal.graphics.GLSurface;
import com.renrinix.freeflight.thermal.graphics.GLThread;
import com.renrinix.freeflight.thermal.graphics.GraphicsElement;
import com.renrinix.freeflight.thermal.graphics.GraphicsPipeline;
import com.renrinix.freeflight.thermal.graphics.SurfaceChangedListener;
import com.renrinix.freeflight.thermal.palette.Palette;
import com.renrinix.freeflight.thermal.palette.RgbColor;
import com.renrinix.vipera.Vipera;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

public class ThermalBlender implements ThermalDataController.OnFrameAvailableListener,
        ThermalView, GraphicsElement {
    private static final String TAG = "ThermalBlender";

    /**
     * Bounds passed to Vipera.setPalettization as the visible-temperature range in every blending
     * mode except mask, which replaces only the lower bound.
     */
    private static final float DEFAULT_MIN_VISIBLE_TEMP = 200;
    private static final float DEFAULT_MAX_VISIBLE_TEMP = 1000;
    /**
     * Initial pending frame sizes, used for the first Vipera build until onFrameAvailable reports
     * the real buffer sizes.
     */
    private static final int DEFAULT_VISIBLE_WIDTH = 1440;
    private static final int DEFAULT_VISIBLE_HEIGHT = 1080;
    private static final int DEFAULT_THERMAL_WIDTH = 120;
    private static final int DEFAULT_THERMAL_HEIGHT = 160;
    /**
     * Font height is this fraction of the surface height.
     */
    private static final float FONT_SCALE = 0.02f;

    /**
     * Bounds of the luma weights: the visible luma weight lies between these values and the
     * thermal luma weight is MAX minus the visible one.
     */
    private static final float BLENDING_Y_VISIBLE_MIN = 0.0f;
    private static final float BLENDING_Y_VISIBLE_MAX = 1.0f;

    /**
     * Fed into the visible sensor's pixel_pitch_mm slot of CAM_PARAMS; setMode picks 0.001 for
     * PHOTO and 0.002 for VIDEO.
     */
    private static final float PIXEL_PITCH_MM1_VIDEO = 0.002f;
    private static final float PIXEL_PITCH_MM1_PHOTO = 0.001f;
    private static final float DEFAULT_PIXEL_PITCH_MM1 = PIXEL_PITCH_MM1_VIDEO;

    /**
     * Opened from the app assets on every rebuild and handed to the new Vipera instance; a missing
     * file only logs and passes a null stream.
     */
    private static final String FONT_FILE = "fonts/rajdhani_bold.ttf";

    /**
     * Default thermal orientation, given to EulerAngles in pitch, yaw, roll order: 0, 0, 90.
     */
    private static final float DEFAULT_THERMAL_ROLL = 90.f;
    private static final float DEFAULT_THERMAL_PITCH = 0.f;
    private static final float DEFAULT_THERMAL_YAW = 0.f;

    /**
     * Distortion pairs for the thermal lens; distorsionToString and updateDistorsion multiply the
     * first column by mScaleFactor and leave the second unchanged.
     */
    private static final double[][] THERMAL_DEFAULT_DISTORSION =
            {
                    {0.0, 0.0},
                    {0.012063125, 0.36364},
                    {0.024125, 0.72727},
                    {0.0361895, 1.09091},
                    {0.048251625, 1.45455},
                    {0.060315125, 1.81818},
                    {0.0723775, 2.18182},
                    {0.08444125, 2.54545},
                    {0.09650525, 2.90909},
                    {0.1085645, 3.27273},
                    {0.120629, 3.63636},
                    {0.1326925, 4.0},
                    {0.144755125, 4.36364},
                    {0.156818, 4.72727},
                    {0.168879875, 5.09091},
                    {0.180942125, 5.45455},
                    {0.193005875, 5.81818},
                    {0.2050675, 6.18182},
                    {0.217131875, 6.54545},
                    {0.22919425, 6.90909},
                    {0.2412555, 7.27273},
                    {0.253319625, 7.63636},
                    {0.26538525, 8.0},
                    {0.27744625, 8.36364},
                    {0.289511125, 8.72727},
                    {0.30157375, 9.09091},
                    {0.3136365, 9.45455},
                    {0.325702, 9.81818},
                    {0.3377675, 10.18182},
                    {0.349830625, 10.54545},
                    {0.361896375, 10.90909},
                    {0.373962, 11.27273},
                    {0.386027625, 11.63636},
                    {0.398094625, 12.0},
                    {0.410163875, 12.36364},
                    {0.42222925, 12.72727},
                    {0.434299375, 13.09091},
                    {0.446368125, 13.45455},
                    {0.45843925, 13.81818},
                    {0.4705125, 14.18182},
                    {0.482586625, 14.54545},
                    {0.49465925, 14.90909},
                    {0.50673525, 15.27273},
                    {0.518809625, 15.63636},
                    {0.530888625, 16.0},
                    {0.542969875, 16.36364},
                    {0.555049375, 16.72727},
                    {0.5671335, 17.09091},
                    {0.5792185, 17.45455},
                    {0.59130575, 17.81818},
                    {0.603392625, 18.18182},
                    {0.61548425, 18.54545},
                    {0.627576875, 18.90909},
                    {0.63967425, 19.27273},
                    {0.651771625, 19.63636},
                    {0.663872375, 20.0},
                    {0.675975875, 20.36364},
                    {0.688080625, 20.72727},
                    {0.7001905, 21.09091},
                    {0.712300625, 21.45455},
                    {0.724414875, 21.81818},
                    {0.736529375, 22.18182},
                    {0.748650625, 22.54545},
                    {0.76077375, 22.90909},
                    {0.77290125, 23.27273},
                    {0.785028375, 23.63636},
                    {0.797159875, 24.0},
                    {0.809294875, 24.36364},
                    {0.821432125, 24.72727},
                    {0.8335715, 25.09091},
                    {0.845714375, 25.45455},
                    {0.857857, 25.81818},
                    {0.87000425, 26.18182},
                    {0.882151375, 26.54545},
                    {0.894302875, 26.90909},
                    {0.906454, 27.27273},
                    {0.918605375, 27.63636},
                    {0.93075975, 28.0},
                    {0.942912625, 28.36364},
                    {0.9550625, 28.72727},
                    {0.967214125, 29.09091},
                    {0.97936425, 29.45455},
                    {0.991509875, 29.81818},
                    {1.003651375, 30.18182},
                    {1.015790625, 30.54545},
                    {1.027922625, 30.90909},
                    {1.040048875, 31.27273},
                    {1.052167, 31.63636},
                    {1.0642765, 32.0},
                    {1.076376, 32.36364},
                    {1.08846375, 32.72727},
                    {1.10053625, 33.09091},
                    {1.112594, 33.45454},
                    {1.124634125, 33.81818},
                    {1.136653, 34.18182},
                    {1.148652375, 34.54546},
                    {1.1606265, 34.90909},
                    {1.172571625, 35.27273},
                    {1.184489875, 35.63636},
                    {1.196371875, 36.0},
                    {1.208217875, 36.36364},
                    {1.22002525, 36.72727},
                    {1.23178675, 37.09091},
                    {1.24350125, 37.45454},
                    {1.255164625, 37.81818},
                    {1.26676825, 38.18182},
                    {1.278312875, 38.54546},
                    {1.289789125, 38.90909},
                    {1.301192375, 39.27273},
                    {1.312518125, 39.63636},
                    {1.32375675, 40.0},
            };

    /**
     * Shown in the info area, in red, while the thermal data controller reports shutter frames.
     */
    private static final String SHUTTER_MESSAGE = "Thermal calibration in progress";
    private static final int SHUTTER_MESSAGE_COLOR = Color.rgb(255, 0, 0);
    /**
     * Format template: %1$d/%2$d and %3$d/%4$d take the visible and thermal sizes, %5$f to %7$f
     * take pitch, yaw and roll, %8$s takes the distortion JSON and %9$f takes the pixel pitch. The
     * Euler angles and pixel pitch land on the module whose multimedia_file is "visible", while
     * the thermal module keeps fixed angles and a fixed pitch.
     */
    private static final String CAM_PARAMS =
            "{" +
                    "\"category\": \"superModule\"," +
                    "\"info\": \"Santorin DVT1 supermodule\"," +
                    "\"module_list\": [" +
                    "{" +
                    "\"euler_angles\": [%5$f,%6$f,%7$f]," + //thermal camera euler angles
                    "\"module\": {" +
                    "\"category\": \"module\"," +
                    "\"name\": \"module1\"," +
                    "\"info\": \"module1\"," +
                    "\"lens\": {" +
                    "\"category\": \"lens\"," +
                    "\"name\": \"lens1\"," +
                    "\"info\": \"lens1\"," +
                    "\"type\": \"almost_rectilinear\"," +
                    "\"disto_mm_deg\" : [[0.0            ,0.0     ],[0.0074218571 ,0.36364\t],[0.014841     ,0.72727\t],[0.0222634286 ,1.09091\t],[0.0296874286 ,1.45455\t],[0.0371105714 ,1.81818\t],[0.0445387143 ,2.18182\t],[0.0519675714 ,2.54545\t],[0.0594001429 ,2.90909\t],[0.0668351429 ,3.27273\t],[0.0742771429 ,3.63636\t],[0.0817231429 ,4.0\t],[0.089172     ,4.36364\t],[0.0966268571 ,4.72727\t],[0.104089     ,5.09091\t],[0.111556     ,5.45455\t],[0.1190305714 ,5.81818\t],[0.126513     ,6.18182\t],[0.1340034286 ,6.54545\t],[0.141502     ,6.90909\t],[0.1490102857 ,7.27273\t],[0.1565271429 ,7.63636\t],[0.1640554286 ,8.0\t],[0.1715938571 ,8.36364\t],[0.1791427143 ,8.72727\t],[0.186705     ,9.09091\t],[0.1942794286 ,9.45455\t],[0.2018658571 ,9.81818\t],[0.209468     ,10.18182],[0.2170827143 ,10.54545],[0.2247131429 ,10.90909],[0.2323594286 ,11.27273],[0.2400204286 ,11.63636],[0.247702     ,12.0\t],[0.2553985714 ,12.36364],[0.2631161429 ,12.72727],[0.2708504286 ,13.09091],[0.2786048571 ,13.45455],[0.2863807143 ,13.81818],[0.2941785714 ,14.18182],[0.3019968571 ,14.54545],[0.30984\t     ,14.90909],[0.3177058571 ,15.27273],[0.3255958571 ,15.63636],[0.3335112857 ,16.0\t],[0.3414544286 ,16.36364],[0.3494235714 ,16.72727],[0.357422     ,17.09091],[0.3654471429 ,17.45455],[0.373502     ,17.81818],[0.3815868571 ,18.18182],[0.389702     ,18.54545],[0.397849     ,18.90909],[0.406031     ,19.27273],[0.4142454286 ,19.63636],[0.4224968571 ,20.0\t],[0.4307797143 ,20.36364],[0.4391014286 ,20.72727],[0.447458     ,21.09091],[0.4558567143 ,21.45455],[0.464291     ,21.81818],[0.4727664286 ,22.18182],[0.4812835714 ,22.54545],[0.4898427143 ,22.90909],[0.498444     ,23.27273],[0.5070875714 ,23.63636],[0.5157782857 ,24.0\t],[0.5245165714 ,24.36364],[0.5332992857 ,24.72727],[0.54213\t     ,25.09091],[0.551012     ,25.45455],[0.5599438571 ,25.81818],[0.568923     ,26.18182],[0.5779587143 ,26.54545],[0.5870482857 ,26.90909],[0.5961934286 ,27.27273],[0.6053931429 ,27.63636],[0.6146505714 ,28.0\t],[0.6239677143 ,28.36364],[0.6333448571 ,28.72727],[0.6427868571 ,29.09091],[0.6522924286 ,29.45455],[0.661861     ,29.81818],[0.6714971429 ,30.18182],[0.6812028571 ,30.54545],[0.6909827143 ,30.90909],[0.7008321429 ,31.27273],[0.7107625714 ,31.63636],[0.7207662857 ,32.0\t],[0.7308527143 ,32.36364],[0.7410207143 ,32.72727],[0.7512757143 ,33.09091],[0.7616214286 ,33.45454],[0.7720568571 ,33.81818],[0.7825902857 ,34.18182],[0.7932255714 ,34.54546],[0.8039621429 ,34.90909],[0.8148054286 ,35.27273],[0.8257624286 ,35.63636],[0.8368384286 ,36.0\t],[0.8480335714 ,36.36364],[0.8593574286 ,36.72727],[0.8708161429 ,37.09091],[0.8824124286 ,37.45454],[0.894158     ,37.81818],[0.906052     ,38.18182],[0.9181131429 ,38.54546],[0.9303394286 ,38.90909],[0.9427442857 ,39.27273],[0.9553357143 ,39.63636],[0.968126     ,40.0    ]]," +
                    "\"hFOV_portrait\": 0" +
                    "}," +
                    "\"sensor\": {" +
                    "\"category\": \"sensor\"," +
                    "\"name\": \"sensor1\"," +
                    "\"info\": \"sensor1\"," +
                    "\"framerate_fps\": 9.0," +
                    "\"width\": %1$d," +          //visible sensor width
                    "\"height\": %2$d," +         //visible sensor height
                    "\"line_readout_s\": 1.75926e-04," +
                    "\"pixel_pitch_mm\": %9$f" +   //visible sensor pixel pitch in mm
                    "}" +
                    "}," +
                    "\"multimedia_file\": \"visible\"," +
                    "\"name\": \"Hcam\"," +
                    "\"position\": [0,0,0]" +
                    "}," +
                    "{" +
                    "\"euler_angles\": [0.0,0.0,180.0]," +
                    "\"module\": {" +
                    "\"category\": \"module\"," +
                    "\"name\": \"module2\"," +
                    "\"info\": \"module2\"," +
                    "\"lens\": {" +
                    "\"category\": \"lens\"," +
                    "\"name\": \"lens2\"," +
                    "\"info\": \"lens2\"," +
                    "\"type\": \"almost_rectilinear\"," +
                    "\"disto_mm_deg\" : %8$s," +   //thermal distortion table
                    "\"hFOV_portrait\": 0" +
                    "}," +
                    "\"sensor\": {" +
                    "\"category\": \"sensor\"," +
                    "\"name\": \"sensor2\"," +
                    "\"info\": \"sensor2\"," +
                    "\"framerate_fps\": 9.0," +
                    "\"width\": %3$d," +          //thermal sensor width
                    "\"height\": %4$d," +         //thermal sensor height
                    "\"line_readout_s\": 0.0," +
                    "\"pixel_pitch_mm\": 0.012" +
                    "}" +
                    "}," +
                    "\"multimedia_file\": \"thermal\"," +
                    "\"name\": \"Hcam\"," +
                    "\"position\": [0,0,0]" +
                    "}" +
                    "]," +
                    "\"name\": \"superModule\"" +
                    "}";

    /**
     * Guards sizes, blending fields, the current frame, stats and palette, and calls into mVipera;
     * it is reentrant, so nested locking from helpers is allowed.
     */
    @NonNull
    private final Object mLock = new Object();

    @NonNull
    private final Handler mUiHandler = new Handler(Looper.getMainLooper());
    @NonNull
    protected final Context mContext;
    /**
     * Replaced by a fresh instance on each updateView; the constructor builds the first one, so it
     * is non-null after construction.
     */
    private Vipera mVipera;

    private int mVisibleWidth;
    private int mVisibleHeight;
    private int mThermalWidth;
    private int mThermalHeight;
    private int mSurfaceWidth;
    private int mSurfaceHeight;
    private boolean mRunning = false;

    /**
     * Kept so that every rebuild in createParamsString reuses the latest angles set through
     * updateEulerAngles.
     */
    private EulerAngles mThermalCamEulerAngles =
            new EulerAngles(DEFAULT_THERMAL_PITCH, DEFAULT_THERMAL_YAW, DEFAULT_THERMAL_ROLL);
    private float mPixelPitchMm1 = DEFAULT_PIXEL_PITCH_MM1;

    /**
     * Tracks the palette's mode; updateBlending may send a different mode to Vipera, because mask
     * is drawn as average.
     */
    private Vipera.BlendingMethod mBlendingMode = Vipera.BlendingMethod.BLENDING_AVERAGE;
    /**
     * Recomputed by updateBlending; the thermal-side weight is derived as 1 minus this value.
     */
    private float mBlendingYVisible = 0.5f;
    private float mBlendingEdgeThreshold = 0.0f;
    private float mBlendingVisibleClipMax = 1.0f;
    private float mBlendingUVVisible = 0.0f;
    private float mBlendingYThermal = 1.0f;
    private float mBlendingUVThermal = 1.0f;
    /**
     * User blend from setBlending, clamped to 0..1; it only affects the normal, non-mask path of
     * updateBlending.
     */
    private float mBlendingRatio = 1.0f;
    /**
     * Read only by setPalettization in mask mode, where it places the lower visible-temperature
     * bound inside the palette range.
     */
    private float mMinVisibleRatio = 0.0f;
    /**
     * Pending sizes: onFrameAvailable records incoming buffer sizes here, and updateView copies
     * them into the applied sizes before rebuilding.
     */
    private int mNewVisibleWidth;
    private int mNewVisibleHeight;
    private int mNewThermalWidth;
    private int mNewThermalHeight;
    /**
     * When true, frames still trigger draw, but no new thermal or visible data reaches Vipera, so
     * the image stays frozen.
     */
    private boolean mStopUpdate = false;

    /**
     * Last non-shutter frame, used for temperature lookups and palette stats; it is cleared on
     * shutter frames, so getTemp returns 0 until normal frames resume.
     */
    @Nullable
    private ThermalFrame mCurrentThermalFrame = null;
    @Nullable
    private Palette.Stats mCurrentStats = null;
    /**
     * True while shutter frames arrive; updateBlending then zeroes the thermal weights, and
     * updateTempTextNoRedraw skips the legend.
     */
    private boolean mShutterEnabled;
    /**
     * When set, updateBlending shows the visible image alone and text is hidden.
     */
    private boolean mShowVisibleOnly;

    /**
     * Stored with mScaleFactor so that a later rebuild encodes the same distortion that
     * updateDistorsion last pushed.
     */
    private double[][] mDistos = THERMAL_DEFAULT_DISTORSION;
    private double mScaleFactor = 1;

    /**
     * Requested text state; legend or info is actually drawn only when this is true and
     * mShowVisibleOnly is false.
     */
    private boolean mTextEnabled = true;
    private Mode mMode = Mode.VIDEO;

    /**
     * Remembered so that resize can push it into a freshly built Vipera.
     */
    @Nullable
    private Palette mCurrentPalette;

    @Nullable
    private GraphicsPipeline mGraphicsPipeline;

    /**
     * Re-runs resize when the pipeline reports a new surface; a null surface is ignored.
     */
    @NonNull
    private SurfaceChangedListener mSurfaceChangedListener = new SurfaceChangedListener() {
        @Override
        public void onSurfaceChanged(@Nullable GLSurface surface) {
            if (surface != null) {
                resize();
            }
        }
    };

    /**
     * Formats CAM_PARAMS with Locale.US, so floats use a dot separator and the result stays valid
     * JSON whatever the device locale.
     */
    private String createParamsString() {
        String distorsionString = distorsionToString(mDistos, mScaleFactor);

        return String.format(Locale.US, CAM_PARAMS, mVisibleWidth, mVisibleHeight, mThermalWidth, mThermalHeight,
                mThermalCamEulerAngles.getPitch(), mThermalCamEulerAngles.getYaw(), mThermalCamEulerAngles.getRoll(),
                distorsionString, mPixelPitchMm1);
    }

    /**
     * Seeds the pending sizes with the defaults, then calls updateView, so mVipera exists before
     * any frame or setter call.
     */
    public ThermalBlender(@NonNull Context context) {
        mContext = context;
        mVipera = null;
        mNewVisibleWidth = DEFAULT_VISIBLE_WIDTH;
        mNewVisibleHeight = DEFAULT_VISIBLE_HEIGHT;
        mNewThermalWidth = DEFAULT_THERMAL_WIDTH;
        mNewThermalHeight = DEFAULT_THERMAL_HEIGHT;
        updateView();
    }

    /**
     * Moves the surface listener from the old pipeline to the new one, so only the current
     * pipeline triggers resize; passing null detaches.
     */
    public void setPipeline(@Nullable GraphicsPipeline graphicsPipeline) {
        synchronized (mLock) {
            if (mGraphicsPipeline != null) {
                mGraphicsPipeline.removeOnSurfaceChangedListener(mSurfaceChangedListener);
            }
            mGraphicsPipeline = graphicsPipeline;
            if (mGraphicsPipeline != null) {
                mGraphicsPipeline.addOnSurfaceChangedListener(mSurfaceChangedListener);
            }
        }
    }

    /**
     * Switching mode changes the pixel pitch written into CAM_PARAMS. updateView runs even when
     * the mode is unchanged, so each call rebuilds Vipera.
     */
    public void setMode(Mode mode) {
        synchronized (mLock) {
            if (mMode != mode) {
                mMode = mode;
                if (mode == Mode.PHOTO) {
                    mPixelPitchMm1 = PIXEL_PITCH_MM1_PHOTO;
                } else {
                    mPixelPitchMm1 = PIXEL_PITCH_MM1_VIDEO;
                }
            }
        }
        updateView();
    }

    public void start() {}

    /**
     * Enables frame processing and lets resize act; resume itself does not resize or redraw.
     */
    public void resume() {
        synchronized (mLock) {
            mRunning = true;
        }
    }

    /**
     * Stops onFrameAvailable from pushing data and makes resize a no-op, though draw requests
     * still reach the pipeline.
     */
    public void pause() {
        synchronized (mLock) {
            mRunning = false;
        }
    }

    /**
     * Drops every pending callback and message on the main-thread handler.
     */
    public void stop() {
        synchronized (mLock) {
            mUiHandler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Rebuilds Vipera from scratch: it applies the pending sizes, encodes the camera JSON, and
     * restores stored blending parameters. The legend, info and stabilization start disabled until
     * frames or setters turn the legend or info back on.
     */
    public void updateView() {
        synchronized (mLock) {
            Log.d(TAG, String.format("Update: visible %dx%d, thermal %dx%d pitch %f yaw %f roll %f",
                        mNewVisibleWidth, mNewVisibleHeight, mNewThermalWidth, mNewThermalHeight,
                        mThermalCamEulerAngles.getPitch(), mThermalCamEulerAngles.getYaw(),
                        mThermalCamEulerAngles.getRoll()));
            // The applied sizes must change before createParamsString runs, because it formats
            // these fields, not the pending ones.
            mVisibleWidth = mNewVisibleWidth;
            mVisibleHeight = mNewVisibleHeight;
            mThermalWidth = mNewThermalWidth;
            mThermalHeight = mNewThermalHeight;

            AssetManager am = mContext.getAssets();
            InputStream is = null;
            try {
                is = am.open(FONT_FILE);
            } catch (IOException e) {
                Log.d(TAG, "could not find font " + FONT_FILE);
            }

            // Camera data is declared as half floats with 4:2:0 chroma subsampling.
            mVipera = new Vipera(createParamsString(), Vipera.CameraDataType.CAMERA_DATA_HALF_F, Vipera.ChromaSubsampling.CHROMA_4_2_0, is);
            mVipera.enableVisualStabilization(false);
            mVipera.enableLegend(false);
            mVipera.enableInfo(false);

            // Restores the last blending weights onto the new instance; the second weight is
            // derived, e.g. a visible weight of 0.5 gives 0.5.
            mVipera.setBlending(mBlendingMode,
                    mBlendingYVisible, BLENDING_Y_VISIBLE_MAX - mBlendingYVisible,
                    mBlendingEdgeThreshold, mBlendingVisibleClipMax, mBlendingUVVisible, mBlendingYThermal, mBlendingUVThermal);
        }

        // Called outside the lock, because resize blocks on the GL thread.
        resize();
    }

    /**
     * Under the lock, it reads the surface size and GL thread only when running and a surface and
     * GL context exist. It then runs Vipera.resize synchronously on the GL thread and re-pushes
     * the stored palette, because updateView may have just replaced mVipera.
     */
    private void resize() {
        GLContext glContext = null;

        int fontHeight = 0;
        GLThread glThread = null;
        boolean shouldResize = false;
        synchronized (mLock) {
            if (mRunning && (mGraphicsPipeline != null) && (mGraphicsPipeline.getSurface() != null)) {
                mSurfaceWidth = mGraphicsPipeline.getSurface().getWidth();
                mSurfaceHeight = mGraphicsPipeline.getSurface().getHeight();
                // Font height is 2% of surface height, e.g. 1080 px gives 21.6, rounded to 22.
                float fontSize = FONT_SCALE * mSurfaceHeight;
                fontHeight = Math.round(fontSize);
                glThread = mGraphicsPipeline.getGLThread();
                if (glThread != null) {
                    glContext = glThread.getContext();
                    if (glContext != null) {
                        shouldResize = true;
                    }
                }
            }
        }

        // Skipped when paused or when no surface or context is ready, so a Vipera rebuilt in that
        // state gets no resize or palette until the next surface change or rebuild.
        if (shouldResize) {
            final GLContext context = glContext;
            final int height = fontHeight;
            try {
                // Blocks until the runnable finishes; an interruption is only printed and the
                // palette step still runs.
                glThread.runAndSyncOnGLThread(new Runnable() {
                    @Override
                    public void run() {
                        // Binds the pipeline surface for both drawing and reading, with the
                        // pipeline's context, so the GL calls inside Vipera.resize hit that
                        // surface.
                        EGL14.eglMakeCurrent(context.getDisplay(),
                                ThermalBlender.this.mGraphicsPipeline.getSurface().getSurface(),
                                ThermalBlender.this.mGraphicsPipeline.getSurface().getSurface(),
                                context.getContext());
                        GLHelper.checkEglError("eglMakeCurrent");

                        // Font height comes from the snapshot taken under the lock, e.g. 22 for a
                        // 1080-pixel-high surface.
                        mVipera.resize(mSurfaceWidth, mSurfaceHeight, height);
                    }
                });
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            // updatePaletteNoRedraw also recomputes stats and blending, so the new instance
            // matches the previous look.
            synchronized (mLock) {
                if (mCurrentPalette != null) {
                    updatePaletteNoRedraw(mCurrentPalette);
                }
            }
        }
    }

    /**
     * Per-frame entry point. It first rebuilds Vipera if the buffer sizes changed, then, when
     * running and not frozen, pushes either the shutter state or the thermal data, and always
     * pushes the visible planes. Finally it requests a render regardless of the running state.
     */
    @Override
    public void onFrameAvailable(
            ThermalFrame thermalFrame,
            YUV420PlanarComponents visBuffers,
            YUV420PlanarComponents irBuffers,
            Palette.Stats stats,
            StabMetadata stabMetadata,
            boolean shutter) {

        boolean needsUpdate = false;
        synchronized (mLock) {
            // The inner check compares against the pending sizes, so a rebuild is requested only
            // when the incoming size differs from what was last recorded, not on every mismatching
            // frame.
            if ((mVipera == null) ||
                    (visBuffers.yWidth() != mVisibleWidth) ||
                    (visBuffers.yHeight() != mVisibleHeight) ||
                    (irBuffers.yWidth() != mThermalWidth) ||
                    (irBuffers.yHeight() != mThermalHeight)) {
                if((visBuffers.yWidth() != mNewVisibleWidth) ||
                        (visBuffers.yHeight() != mNewVisibleHeight) ||
                        (irBuffers.yWidth() != mNewThermalWidth) ||
                        (irBuffers.yHeight() != mNewThermalHeight)) {
                    mNewVisibleWidth = visBuffers.yWidth();
                    mNewVisibleHeight = visBuffers.yHeight();
                    mNewThermalWidth = irBuffers.yWidth();
                    mNewThermalHeight = irBuffers.yHeight();
                    needsUpdate = true;
                }
            }
        }

        // Runs outside mLock; updateView takes the lock itself and then resize waits on the GL
        // thread.
        if(needsUpdate)
            updateView();

        synchronized (mLock) {
            if (mRunning && !mStopUpdate) {
                // During shutter frames the thermal image is not updated; the info text replaces
                // the legend, and the blend drops thermal weight once.
                if (shutter) {
                    mCurrentThermalFrame = null;

                    // Text is shown only when enabled and not in visible-only mode; with text off,
                    // legend and info stay as enableText left them.
                    if (mTextEnabled && !mShowVisibleOnly) {
                        mVipera.enableLegend(false);
                        mVipera.enableInfo(true);
                        mVipera.setInfo(SHUTTER_MESSAGE, SHUTTER_MESSAGE_COLOR);
                    }

                    // The flag makes updateBlending run only on the transition, not on every
                    // shutter frame.
                    if (!mShutterEnabled) {
                        mShutterEnabled = true;
                        updateBlending();
                    }
                } else {
                    // The order matters: stats must be stored before the legend and palettization
                    // read them, and the thermal data is pushed after the palette range is set.
                    mCurrentThermalFrame = thermalFrame;
                    mCurrentStats = stats;

                    internalUpdateTempText();
                    setPalettization();
                    // Passes the frame's raw data with its min and max, all on the frame's own
                    // scale, which setPalettization expresses as stats divided by 64.
                    mVipera.updateThermalKelvin64(thermalFrame.thermalData(), thermalFrame.tempMin(), thermalFrame.tempMax());

                    // On the first normal frame after shutter frames, the usual thermal weights
                    // are restored.
                    if (mShutterEnabled) {
                        mShutterEnabled = false;
                        updateBlending();
                    }
                }

                // Populate visible frame
                mVipera.updateCameras(Vipera.Cameras.VISIBLE, visBuffers.yData(), visBuffers.uData(), visBuffers.vData());
            }
        }

        // Request a render of the pipeline
        draw();
    }

    /**
     * Converts surface pixels to 0..1 fractions, e.g. (540, 960) on a 1080x1920 surface gives
     * (0.5, 0.5). Vipera maps that to thermal input coordinates, which are truncated toward zero.
     * A zero surface size yields infinite or NaN fractions rather than an exception.
     */
    private int[] getThermalCoords(float x, float y) {
        int[] ret = new int[2];
        PointF inputCoordinates = new PointF(x / mSurfaceWidth, y / mSurfaceHeight);
        PointF thermoutputCoordinates = mVipera.getInputCoordinates(Vipera.Cameras.THERMAL, inputCoordinates);
        ret[0]=(int)thermoutputCoordinates.x;
        ret[1]=(int)thermoutputCoordinates.y;
        return ret;
    }

    /**
     * Row-major index into the frame data, e.g. coordinates (10, 2) in a 160-wide frame give
     * 2*160+10 = 330; it returns 0 when there is no frame.
     */
    private int getThermalIdx(float x, float y) {
        if (mCurrentThermalFrame != null) {
            int [] coords = getThermalCoords (x, y);
            return coords[1] * mCurrentThermalFrame.width() + coords[0];
        }
        return 0;
    }

    /**
     * @return thermal frame temperature at coordinates (x, y) in the current view.
     */
    @Override
    public int getTemp(float x, float y) {
        // Returns the raw element at that index without conversion, on the same scale as the frame
        // data.
        synchronized (mLock) {
            if (mCurrentThermalFrame == null) {
                return 0;
            } else {
                int idx = getThermalIdx(x, y);
                return mCurrentThermalFrame.thermalData()[idx];
            }
        }
    }

    /**
     * Builds the min and max legend from the current stats with one decimal and shows it in place
     * of the info line. Callers hold mLock and must ensure mVipera and mCurrentStats are set.
     */
    private void internalUpdateTempText() {
        if (mTextEnabled && !mShowVisibleOnly) {
            String minText = "min " + TemperatureDisplayTextViewWrapper.temperatureKelvin64ToString(
                    mCurrentStats.minFrameTemp(), 1, true);
            String maxText = "max " + TemperatureDisplayTextViewWrapper.temperatureKelvin64ToString(
                    mCurrentStats.maxFrameTemp(), 1, true);
            mVipera.enableLegend(true);
            mVipera.enableInfo(false);
            mVipera.setLegend(minText, mCurrentStats.minColor(), maxText, mCurrentStats.maxColor());
        }
    }

    /**
     * Skips the legend while the shutter is active, so the calibration message set by
     * onFrameAvailable is not overwritten.
     */
    private void updateTempTextNoRedraw() {
        synchronized (mLock) {
            if ((mVipera != null) && (mCurrentStats != null) && !mShutterEnabled) {
                internalUpdateTempText();
            }
        }
    }

    public void updateTempText() {
        synchronized (mLock) {
            updateTempTextNoRedraw();
        }
        draw();
    }

    /**
     * Freezes the displayed thermal data
     */
    public void stopUpdate(boolean stop) {
        synchronized (mLock)  {
            mStopUpdate = stop;
        }
    }

    /**
     * Applies the palette, then asks the pipeline to render; internal callers such as resize use
     * the no-redraw variant instead.
     */
    public void updatePalette(@NonNull Palette palette) {
        updatePaletteNoRedraw(palette);
        draw();
    }

    /**
     * Translates a palette into Vipera state. It refreshes stats for the current frame, maps the
     * blending mode, and recomputes blending and legend. It then uploads the palette's color
     * stops, all under mLock.
     */
    private void updatePaletteNoRedraw(@NonNull Palette palette) {
        synchronized (mLock) {
            mCurrentPalette = palette;

            if (mCurrentThermalFrame != null) {
                mCurrentStats = palette.processStats(mCurrentThermalFrame, false);
            }

            // Any unknown palette blending constant falls back to average.
            switch (palette.getBlendingMode()) {
                case Palette.BLENDING_MODE_AVERAGE:
                    mBlendingMode = Vipera.BlendingMethod.BLENDING_AVERAGE;
                    break;

                case Palette.BLENDING_MODE_MAX:
                    mBlendingMode = Vipera.BlendingMethod.BLENDING_MAX;
                    break;

                case Palette.BLENDING_MODE_MASK:
                    mBlendingMode = Vipera.BlendingMethod.BLENDING_MASK;
                    break;

                default:
                    mBlendingMode = Vipera.BlendingMethod.BLENDING_AVERAGE;
                    break;
            }

            // Converts an 8-bit clip value to 0..1, e.g. 204 becomes 0.8.
            mBlendingVisibleClipMax = palette.getVisibleClipMax() / 255.f;
            mMinVisibleRatio = palette.getMinVisibleRatio();

            updateBlending();
            updateTempTextNoRedraw();

            // TreeMap iterates in ascending key order, so the stops reach Vipera sorted by key.
            TreeMap<Double, RgbColor> map = palette.getMap();
            int mapSize = map.size();

            // Colors are interleaved r, g, b per stop, e.g. three stops give 9 bytes and 3 keys.
            byte[] colors = new byte[mapSize * 3];
            float[] keys = new float[mapSize];

            int colorsId = 0;
            int keysId = 0;
            for (Map.Entry<Double, RgbColor> entry : map.entrySet()) {
                RgbColor c = entry.getValue();
                keys[keysId++] = entry.getKey().floatValue();
                colors[colorsId++] = c.r;
                colors[colorsId++] = c.g;
                colors[colorsId++] = c.b;
            }

            mVipera.makePalette(colors, keys);
        }
    }

    /**
     * Sets the palette range from the stats divided by 64, e.g. 19200 becomes 300.0. In mask mode
     * the lower visible bound sits mMinVisibleRatio of the way up the range: min 280, max 320 and
     * ratio 0.5 give 300, with 1000 as the upper bound. It does nothing without stats.
     */
    private void setPalettization() {
        if (mCurrentStats != null) {
            float minPaletteTemp = mCurrentStats.minPaletteTemp() / 64.f;
            float maxPaletteTemp = mCurrentStats.maxPaletteTemp() / 64.f;
            float minVisibleTemp, maxVisibleTemp;
            if (mBlendingMode == Vipera.BlendingMethod.BLENDING_MASK) {
                minVisibleTemp = minPaletteTemp + mMinVisibleRatio * (maxPaletteTemp - minPaletteTemp);
                maxVisibleTemp = DEFAULT_MAX_VISIBLE_TEMP;
            } else {
                minVisibleTemp = DEFAULT_MIN_VISIBLE_TEMP;
                maxVisibleTemp = DEFAULT_MAX_VISIBLE_TEMP;
            }
            mVipera.setPalettization(minPaletteTemp, maxPaletteTemp, minVisibleTemp, maxVisibleTemp);
        }
    }

    /**
     * Only a changed factor triggers an update, and the new factor is pushed into the live
     * instance without rebuilding.
     */
    public void updateScaleFactor(double factor) {
        if (mScaleFactor != factor) {
            mScaleFactor = factor;
            updateDistorsion(mDistos, mScaleFactor);
        }
    }

    /**
     * Pushes distortion straight into the live Vipera as parallel arrays, scaling the first column
     * and keeping the second. The stored table and factor are reused by the next rebuild.
     */
    public void updateDistorsion(double[][] distos, double scaleFactor) {
        mScaleFactor = scaleFactor;
        mDistos = distos;

        float[] corrRMm = new float[distos.length];
        float[] phiDeg = new float[distos.length];

        for (int i = 0; i < distos.length; i++) {
            corrRMm[i] = (float) (distos[i][0] * scaleFactor);
            phiDeg[i] = (float) distos[i][1];
        }

        mVipera.updateCameraDistortion(Vipera.Cameras.THERMAL, phiDeg, corrRMm);
    }

    /**
     * Null is ignored; the angles are stored for later rebuilds and applied now to the visible
     * camera's orientation, matching where CAM_PARAMS places them.
     */
    public void updateEulerAngles(EulerAngles angles) {
        if (angles != null) {
            mThermalCamEulerAngles = angles;
            mVipera.updateCameraOrientation(Vipera.Cameras.VISIBLE, mThermalCamEulerAngles.getPitch(), mThermalCamEulerAngles.getYaw(), mThermalCamEulerAngles.getRoll());
        }
    }

    /**
     * Clamps the ratio into 0..1, e.g. 1.4 becomes 1.0 and -0.2 becomes 0.0, then reapplies
     * blending and palettization.
     */
    public void setMinVisibleRatio(@FloatRange(from=0.0,to=1.0) float ratio) {
        synchronized (mLock) {
            mMinVisibleRatio = Math.min(Math.max(ratio, 0.0f), 1.0f);
            updateBlending();
        }
    }

    /**
     * Clamps the ratio like setMinVisibleRatio, then recomputes weights and renders.
     */
    public void setBlending(@FloatRange(from=0.0,to=1.0) float blending) {
        synchronized (mLock) {
            mBlendingRatio = Math.min(Math.max(blending, 0.0f), 1.0f);
            updateBlending();
        }
        draw();
    }

    /**
     * Holds both this object's monitor and mLock. Re-running enableText hides legend and info when
     * entering visible-only mode; leaving it shows the legend again on the next normal frame
     * through internalUpdateTempText.
     */
    public synchronized void showVisibleOnly(boolean enabled) {
        synchronized (mLock) {
            if (mShowVisibleOnly != enabled) {
                mShowVisibleOnly = enabled;
                enableText(mTextEnabled);
                updateBlending();
            }
        }
        draw();
    }

    /**
     * Chooses the weights in priority order: visible-only first, then shutter, then the normal
     * blend. Callers hold mLock or the reentrant lock.
     */
    private void updateBlending() {
        // Visible-only uses full visible luma and chroma and zero thermal weights; the shutter
        // case below differs only in also zeroing visible chroma.
        if (mShowVisibleOnly) {
            mVipera.setBlending(mBlendingMode,
                    BLENDING_Y_VISIBLE_MAX, BLENDING_Y_VISIBLE_MIN,
                    mBlendingEdgeThreshold,
                    mBlendingVisibleClipMax,
                    1.0f, 0.0f, 0.0f);
        } else if (mShutterEnabled) {
            mVipera.setBlending(mBlendingMode,
                    BLENDING_Y_VISIBLE_MAX, BLENDING_Y_VISIBLE_MIN,
                    mBlendingEdgeThreshold,
                    mBlendingVisibleClipMax,
                    0.0f, 0.0f, 0.0f);
        } else {
            // A local copy lets mask mode be sent as average without changing the stored mode,
            // which setPalettization still checks.
            Vipera.BlendingMethod blendingMode=mBlendingMode;
            if (blendingMode == Vipera.BlendingMethod.BLENDING_MASK) {
                // Mask mode is rendered as a full average of both images
                mBlendingYVisible = BLENDING_Y_VISIBLE_MAX;
                mBlendingUVThermal = 1.0f;
                mBlendingYThermal = 1.0f;
                blendingMode = Vipera.BlendingMethod.BLENDING_AVERAGE;
            } else {
                // A ratio of 0.25 gives visible luma 1-(0.25*1+0) = 0.75 and thermal luma 0.25; a
                // ratio of 1 gives full thermal luma.
                mBlendingYVisible = BLENDING_Y_VISIBLE_MAX - (mBlendingRatio
                        * (BLENDING_Y_VISIBLE_MAX - BLENDING_Y_VISIBLE_MIN) + BLENDING_Y_VISIBLE_MIN);
                mBlendingYThermal = BLENDING_Y_VISIBLE_MAX - mBlendingYVisible;
                mBlendingUVThermal = 1.0f;
            }

            mVipera.setBlending(blendingMode,
                    mBlendingYVisible, BLENDING_Y_VISIBLE_MAX - mBlendingYVisible,
                    mBlendingEdgeThreshold,
                    mBlendingVisibleClipMax,
                    mBlendingUVVisible, mBlendingYThermal, mBlendingUVThermal);
        }

        // Palettization depends on the stored mode and mMinVisibleRatio, so it is refreshed after
        // every blending change.
        setPalettization();
    }

    /**
     * Encodes the pairs as a JSON array using Double.toString, which ignores the locale, e.g. two
     * rows at scale 1 become [[0.0,0.0],[0.012063125,0.36364]]; an empty table gives [].
     */
    private String distorsionToString(double[][] distorsion, double scaleFactor) {
        String distorsionString = "[";
        for (int i = 0; i < distorsion.length; i++) {
            String values = "[" + (distorsion[i][0] * scaleFactor) + "," + distorsion[i][1] + "]";
            if (i < distorsion.length - 1) {
                values += ",";
            }
            distorsionString += values;
        }
        distorsionString += "]";
        return distorsionString;
    }

    /**
     * Disabling, or enabling while visible-only, hides legend and info at once. Enabling otherwise
     * turns nothing on here; the next frame's legend or shutter message does.
     */
    public void enableText(boolean enabled) {
        synchronized (mLock) {
            mTextEnabled = enabled;
            if ((mVipera != null) && (!enabled || mShowVisibleOnly)) {
                mVipera.enableLegend(false);
                mVipera.enableInfo(false);
            }
        }
    }

    /**
     * Pipeline render callback; it draws whatever Vipera currently holds.
     */
    @Override
    public void onRender() {
        mVipera.draw();
    }

    /**
     * Requests a pipeline render and does nothing without a pipeline.
     */
    private void draw() {
        if (mGraphicsPipeline != null) {
            mGraphicsPipeline.render();
        }
    }

    /**
     * Chosen through setMode; it only selects the pixel pitch written into CAM_PARAMS.
     */
    public enum Mode {
        PHOTO,
        VIDEO
    }
}
