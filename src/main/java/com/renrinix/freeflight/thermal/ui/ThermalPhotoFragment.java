/*
 * Shows one saved thermal JPEG photo and can export a rendered copy of it through the export
 * pipeline. When the view is created, the code decodes the file into YUV planes and reads its APP1
 * segments, which hold a 16-bit thermal TIFF image and XMP attributes. Calibration values from
 * those attributes then build the thermal metadata. All of this is kept in fields and sent again
 * as one frame to the data controller each time the graphics pipeline is rebuilt. The SurfaceView
 * callback adds streaming stages to the shared GraphicsPipeline, and exporting swaps those for
 * export stages until the recorder reports back on the main looper.
 */
package com.renrinix.freeflight.thermal.ui;

import android.graphics.Color;
import android.opengl.EGLSurface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.percent.PercentRelativeLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.renrinix.arsdk.lynx.ARCodecsComponent;
import com.renrinix.freeflight.R;
import com.renrinix.freeflight.core.CoreManager;
import com.renrinix.freeflight.core.model.DroneModel;
import com.renrinix.freeflight.core.model.Model;
import com.renrinix.freeflight.core.model.ModelStore;
import com.renrinix.freeflight.mediaplayer.MediaPlayerFragment;
import com.renrinix.freeflight.piloting.model.bebop.EulerAngles;
import com.renrinix.freeflight.piloting.preference.BebopJoystickPreferences;
import com.renrinix.freeflight.piloting.preference.FpvStatePreference;
import com.renrinix.freeflight.piloting.ui.settings.SettingsAnimation;
import com.renrinix.freeflight.piloting.ui.settings.SettingsView;
import com.renrinix.freeflight.piloting.ui.util.ProductColor;
import com.renrinix.freeflight.thermal.JpegMetadataThermal;
import com.renrinix.freeflight.thermal.TemperatureDisplayTextViewWrapper;
import com.renrinix.freeflight.thermal.ThermalDataController;
import com.renrinix.freeflight.thermal.ThermalPhotoConstants;
import com.renrinix.freeflight.thermal.graphics.GLContext;
import com.renrinix.freeflight.thermal.graphics.GLHelper;
import com.renrinix.freeflight.thermal.graphics.GLSurface;
import com.renrinix.freeflight.thermal.graphics.GLThread;
import com.renrinix.freeflight.thermal.graphics.GraphicsPipeline;
import com.renrinix.freeflight.thermal.graphics.PhotoExportPipelineBuilder;
import com.renrinix.freeflight.thermal.graphics.PhotoRecorder;
import com.renrinix.freeflight.thermal.graphics.StreamingPipelineBuilder;
import com.renrinix.freeflight.thermal.model.ThermalSettingsModel;
import com.renrinix.freeflight.thermal.palette.Palette;
import com.renrinix.freeflight.thermal.ui.settings.BebopThermalOnlySettingsView;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.sanselan.ImageReadException;
import org.apache.sanselan.common.BinaryConstants;
import org.apache.sanselan.common.byteSources.ByteSource;
import org.apache.sanselan.common.byteSources.ByteSourceFile;
import org.apache.sanselan.formats.jpeg.JpegConstants;
import org.apache.sanselan.formats.jpeg.JpegImageParser;
import org.apache.sanselan.formats.jpeg.segments.GenericSegment;
import org.apache.sanselan.formats.jpeg.xmp.JpegXmpParser;
import org.apache.sanselan.formats.tiff.TiffImageMetadata;
import org.apache.sanselan.formats.tiff.TiffImageParser;
import org.apache.sanselan.formats.tiff.constants.TiffTagConstants;
import org.libjpegturbo.turbojpeg.TJ;
import org.libjpegturbo.turbojpeg.TJDecompressor;
import org.libjpegturbo.turbojpeg.YUVImage;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.XMLReaderFactory;

public class ThermalPhotoFragment extends MediaPlayerFragment
{
    private static final String TAG = "ThermalPhotoFragment";
    /**
     * Half-transparent grey tint put on the export overlay while an export runs; stopExporting
     * resets the overlay to fully transparent.
     */
    private static final int EXPORT_BACKGROUND_COLOR = Color.argb(128, 128, 128, 128);

    @NonNull
    private ProductColor mProductColor;
    @NonNull
    private ViewGroup mRootView;
    @Nullable
    private View      mSettingsButton;
    @NonNull
    private BebopThermalOnlySettingsView mSettingsView;
    @NonNull
    private View mBackButton;
    @NonNull
    private TextProgressBar mExportProgressBar;
    @NonNull
    private ViewGroup  mVideoStreamingLayout;
    @NonNull
    private ThermalBlender mThermalBlender;
    @NonNull
    private ThermalDataController mThermalDataController;
    @NonNull
    private PaletteUIController mPaletteUIController;
    @NonNull
    private GraphicsPipeline mGraphicsPipeline;
    /**
     * Assigned only inside the GL-thread runnable in createDisplaySurface, and only when an EGL
     * window surface was created; it keeps its previous value if the GL thread or its context is
     * null.
     */
    @Nullable
    private GLSurface mDisplaySurface;
    @NonNull
    private SurfaceView mSurfaceView;
    @NonNull
    private PauseOverlayView mPauseOverlayView;
    @NonNull
    private PhotoExportPipelineBuilder mPhotoExportPipelineBuilder;
    /**
     * Non-null only while the SurfaceView has a surface: it is built in surfaceChanged and dropped
     * in surfaceDestroyed. startExporting and stopExporting test it before they change the
     * pipeline.
     */
    @Nullable
    private StreamingPipelineBuilder mStreamingPipelineBuilder;
    @NonNull
    private View mExportOverlay;
    /**
     * Filled by parseXmpMetadata with every XMP attribute, keyed by its qualified name; an
     * attribute seen later with the same name overwrites the earlier one. parseJpeg reads
     * calibration values from it, and parseSessionMetadata reads alignment and scale values.
     */
    @NonNull
    private Map<String, String> mXmpMetadata = new HashMap<>();
    @NonNull
    private JpegMetadataThermal mJpegMetadataThermal;
    @NonNull
    private View mStreamingViewContainer;

    /**
     * Size of the visible JPEG, set by decodeFrame; it sizes the chroma downsampling, each
     * sendFrame and the export builder.
     */
    private int mVisibleWidth;
    private int mVisibleHeight;
    /**
     * Size of the embedded thermal image, read from its TIFF tags in parseTiffMetadata;
     * mThermalData holds one unsigned 16-bit sample per pixel, in the order they appear in the
     * file.
     */
    private int mThermalWidth;
    private int mThermalHeight;
    private int[] mThermalData;

    /**
     * showUi compares against mUiVisible, so repeated calls with the same value do nothing;
     * onBackPressed checks the other two flags to decide what back closes.
     */
    private boolean mUiVisible = true;
    private boolean mSettingsVisible = false;
    private boolean mPaletteSelectionVisible = false;
    @NonNull
    private PauseOverlayView.PauseOverlayListener mPauseOverlayListener = new PauseOverlayView.PauseOverlayListener()
    {
        @Override
        public void onPause()
        {
            mPauseOverlayView.show(mThermalBlender);
        }

        @Override
        public void onPlay()
        {
            mPauseOverlayView.hide();
        }
    };
    @NonNull
    private PaletteUIController.PaletteListener mPaletteListener = new PaletteUIController.PaletteListener()
    {
        @Override
        public void onPaletteSelected(Palette palette)
        {
            // The controller re-reads the palette preferences from the settings model instead of
            // using the argument, while the blender takes the selected palette directly.
            mThermalDataController.updatePalette(mThermalSettingsModel.getPalettePreferences());
            mThermalBlender.updatePalette(palette);
        }

        @Override
        public void onPaletteListDisplayed()
        {
            mPaletteSelectionVisible = true;
            showUi(false);
            PercentRelativeLayout.LayoutParams params = (PercentRelativeLayout.LayoutParams) mStreamingViewContainer.getLayoutParams();
            // Centres the container inside the first 60% of the root width. For example, with a
            // root 1000 px wide and a container 400 px wide: (600 - 400) / 2 = 100 px start
            // margin.
            int startMargin = (mRootView.getWidth() * 60 / 100 - mStreamingViewContainer.getWidth()) / 2;
            params.setMarginStart(startMargin);
            // The centring rule is removed so that the start margin takes effect;
            // onPaletteListHidden restores the rule and a zero margin.
            params.removeRule(RelativeLayout.CENTER_IN_PARENT);
            mStreamingViewContainer.setLayoutParams(params);
            mStreamingViewContainer.requestLayout();
            // The export button stays hidden while the palette list is open; onPaletteListHidden
            // makes it visible again.
            mExportProgressBar.setVisibility(View.GONE);
        }

        @Override
        public void onPaletteListHidden()
        {
            mPaletteSelectionVisible = false;
            showUi(true);
            PercentRelativeLayout.LayoutParams params = (PercentRelativeLayout.LayoutParams) mStreamingViewContainer.getLayoutParams();
            params.setMarginStart(0);
            params.addRule(RelativeLayout.CENTER_IN_PARENT);
            mStreamingViewContainer.setLayoutParams(params);
            mStreamingViewContainer.requestLayout();
            mExportProgressBar.setVisibility(View.VISIBLE);
        }
    };
    @NonNull
    private final Model.Listener mThermalSettingsListener = new Model.Listener()
    {
        @Override
        public void onChange()
        {

            // The format is set on the wrapper class rather than on one view. After that, the
            // blender's temperature text is refreshed and the overlays are updated.
            TemperatureDisplayTextViewWrapper.setTemperatureFormat(
                    mThermalSettingsModel.getTemperaturePreferences().getFormat());
            mThermalBlender.updateTempText();
            updateView();
        }
    };

    @NonNull
    private ThermalSettingsModel mThermalSettingsModel;
    @NonNull
    private SurfaceHolder.Callback mSurfaceCallback = new SurfaceHolder.Callback()
    {
        @Override
        public void surfaceCreated(SurfaceHolder holder)
        {
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
        {
            // The display surface is made first because the new streaming builder takes
            // mDisplaySurface.
            createDisplaySurface(holder.getSurface(), width, height);
            if (mStreamingPipelineBuilder != null)
            {
                // Stages from the previous builder are removed before new ones are built, so a
                // size change does not stack a second set of streaming stages in the pipeline.
                mStreamingPipelineBuilder.clean(mGraphicsPipeline);
            }
            mStreamingPipelineBuilder = new StreamingPipelineBuilder(mDisplaySurface, mThermalBlender);
            mStreamingPipelineBuilder.build(mGraphicsPipeline);
            // The photo is a single still, so after each rebuild the alignment and scale are
            // applied again and the same stored frame is sent to the new stages.
            parseSessionMetadata();
            sendFrame();
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder)
        {
            // The builder is dropped after cleaning, so neither startExporting nor stopExporting
            // builds on the destroyed surface; surfaceChanged builds a new one.
            mStreamingPipelineBuilder.clean(mGraphicsPipeline);
            mStreamingPipelineBuilder = null;
        }
    };

    @NonNull
    private DroneModel          mDroneModel;
    @NonNull
    private ARCodecsComponent[] mArComponents;

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState)
    {
        mRootView = (ViewGroup) LayoutInflater.from(getContext())
                                              .inflate(R.layout.thermal_photo_activity_main, container, false);
        mVideoStreamingLayout = (ViewGroup) mRootView.findViewById(R.id.hud_piloting_streaming);
        mStreamingViewContainer = mRootView.findViewById(R.id.streaming_container);
        mBackButton = mRootView.findViewById(R.id.button_back);
        mSettingsButton = mRootView.findViewById(R.id.button_settings);
        mSettingsView = (BebopThermalOnlySettingsView) mRootView.findViewById(R.id.settings_view);
        mExportProgressBar = (TextProgressBar) mRootView.findViewById(R.id.progressbar_export);
        mExportOverlay = mRootView.findViewById(R.id.export_overlay);
        // A new SurfaceView takes the place of the layout's first child. Only child index 0 is
        // removed.
        mSurfaceView = new SurfaceView(getActivity());
        if (mVideoStreamingLayout.getChildCount() > 0)
        {
            View view = mVideoStreamingLayout.getChildAt(0);
            mVideoStreamingLayout.removeView(view);
        }
        mVideoStreamingLayout.addView(mSurfaceView);
        mProductColor = new ProductColor(getActivity());


        initButtonsOnClickListeners();
        CoreManager coreManager = CoreManager.getInstance();
        ModelStore store = coreManager.getModelStore();
        mDroneModel = (DroneModel) store.getModel();
        mThermalSettingsModel = new ThermalSettingsModel(getActivity(), new BebopJoystickPreferences(),
                new FpvStatePreference(getActivity()));
        // The pipeline is started before the blender is bound to it; createDisplaySurface later
        // uses the GL thread that the pipeline exposes.
        mGraphicsPipeline = new GraphicsPipeline();
        mGraphicsPipeline.start();
        mThermalBlender = new ThermalBlender(getActivity());
        mThermalBlender.setPipeline(mGraphicsPipeline);
        mThermalBlender.setMode(ThermalBlender.Mode.PHOTO);

        // Decoding and parsing must finish before the export builder is made, because the builder
        // takes mVisibleHeight and mVisibleWidth in that order. Any exception here finishes the
        // activity, including a missing calibration key.
        try
        {
            parseJpeg();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            getActivity().finish();
        }
        mPhotoExportPipelineBuilder = new PhotoExportPipelineBuilder(mThermalBlender,
                mVisibleHeight, mVisibleWidth);
        // Results are posted through a main-looper Handler, so the toast and stopExporting run on
        // the UI thread. A null url skips the toast but still ends the export.
        mPhotoExportPipelineBuilder.setListener(new Handler(Looper.getMainLooper()),
                new PhotoRecorder.RecordResultListener()
                {
                    @Override
                    public void onResult(String url)
                    {
                        if (url != null)
                        {
                            String msg = getActivity().getString(R.string.export_result);
                            Toast.makeText(getActivity(), String.format(msg, url), Toast.LENGTH_LONG)
                                 .show();
                        }
                        stopExporting();
                    }
                });

        mThermalDataController = new ThermalDataController(
                mThermalBlender, null);
        mThermalSettingsModel = new ThermalSettingsModel(getActivity(), new BebopJoystickPreferences(),
                new FpvStatePreference(getActivity()));
        // Palette preferences go to the controller first; the blender then takes the palette that
        // the controller resolved from them.
        mThermalDataController.updatePalette(mThermalSettingsModel.getPalettePreferences());
        mThermalBlender.updatePalette(mThermalDataController.getPalette());

        mPaletteUIController = new PaletteUIController(getActivity(), mRootView, mThermalSettingsModel);
        // Slider and visible-only changes go straight to the blender without touching the
        // controller.
        mPaletteUIController.setBlendingListener(new PaletteUIController.BlendingListener()
        {
            @Override
            public void onBlendingChanged(float blending)
            {
                mThermalBlender.setBlending(blending);
            }

            @Override
            public void onVisibleOnly(boolean visibleOnly)
            {
                mThermalBlender.showVisibleOnly(visibleOnly);
            }
        });
        mPaletteUIController.setPaletteListener(mPaletteListener);
        mPauseOverlayView = (PauseOverlayView) mRootView.findViewById(R.id.pause_overlay_view);
        mPauseOverlayView.setListener(mPauseOverlayListener);
        mBackButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Log.d(TAG, "click on back button");
                onBackPressed();
            }
        });
        mSettingsButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Log.d(TAG, "click on settings button");
                showSettings();
            }
        });
        // The surface callback is registered last, after the pipeline, blender and controller
        // exist, because surfaceChanged uses all three.
        mSurfaceView.getHolder()
                           .addCallback(mSurfaceCallback);
        return mRootView;
    }

    private void initButtonsOnClickListeners()
    {
        // The settings view's own back button runs the same logic as the fragment's back button;
        // while settings are shown, that logic closes them first.
        mSettingsView.setOnBackButtonClickListener(new SettingsView.OnBackButtonClickListener()
        {
            @Override
            public void onBackButtonClick()
            {
                onBackPressed();
            }
        });
        // The progress bar also serves as the export button.
        mExportProgressBar.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                startExporting();
            }
        });
    }

    /**
     * Applies camera alignment and scale from the XMP map to the blender. Each group has its own
     * try block, so a missing or malformed alignment value does not stop the scale factor from
     * being applied. parseFloat and parseDouble throw on null, and that exception is only printed.
     * The blender gets the angles only if all three parse.
     */
    private void parseSessionMetadata()
    {
        try
        {
            float diffPitch = Float.parseFloat(mXmpMetadata.get(ThermalPhotoConstants.THERMAL_METADATA_ALIGNMENT_PITCH));
            float diffYaw = Float.parseFloat(mXmpMetadata.get(ThermalPhotoConstants.THERMAL_METADATA_ALIGNMENT_YAW));
            float diffRoll = Float.parseFloat(mXmpMetadata.get(ThermalPhotoConstants.THERMAL_METADATA_ALIGNMENT_ROLL));
            EulerAngles euler = new EulerAngles(diffPitch, diffYaw, diffRoll);
            mThermalBlender.updateEulerAngles(euler);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        try
        {
            double scalingFactor = Double.parseDouble(mXmpMetadata.get(ThermalPhotoConstants.THERMAL_METADATA_SCALING_FACTOR));
            mThermalBlender.updateScaleFactor(scalingFactor);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    private void createDisplaySurface(final Surface surface, final int width, final int height)
    {
        // If the pipeline has no GL thread or the thread has no context yet, no surface is made
        // and mDisplaySurface keeps its old value.
        GLThread thread = mGraphicsPipeline.getGLThread();
        if (thread != null)
        {
            final GLContext glContext = thread.getContext();
            if (glContext != null)
            {
                try
                {
                    thread.runAndSyncOnGLThread(
                            new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    // The EGL window surface is created inside a runnable handed
                                    // to the GL thread, using that thread's context.
                                    EGLSurface eglSurface = GLHelper.createWindowSurface(glContext, surface);
                                    if (eglSurface != null)
                                    {
                                        mDisplaySurface = new GLSurface(eglSurface, width, height);
                                    }
                                }
                            });
                }
                catch (InterruptedException e)
                {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Decodes the visible image first, then fills the XMP map and thermal samples, then builds the
     * thermal metadata from calibration values. Every calibration key must be present and numeric,
     * because Double.parseDouble throws on null or bad text, and the exception reaches
     * onCreateView.
     */
    private void parseJpeg()
            throws ParserConfigurationException, ImageReadException, SAXException, IOException
    {
        decodeFrame();
        parseJpegMetadata();
        double R = Double.parseDouble(mXmpMetadata.get(ThermalPhotoConstants.THERMAL_METADATA_CALIB_R));
        double B = Double.parseDouble(mXmpMetadata.get(ThermalPhotoConstants.THERMAL_METADATA_CALIB_B));
        double F = Double.parseDouble(mXmpMetadata.get(ThermalPhotoConstants.THERMAL_METADATA_CALIB_F));
        double O = Double.parseDouble(mXmpMetadata.get(ThermalPhotoConstants.THERMAL_METADATA_CALIB_O));

        double tauWin = Double.parseDouble(mXmpMetadata.get(ThermalPhotoConstants.THERMAL_METADATA_CALIB_TAUWIN));
        double tWin = Double.parseDouble(mXmpMetadata.get(ThermalPhotoConstants.THERMAL_METADATA_CALIB_TWIN));
        double tBg = Double.parseDouble(mXmpMetadata.get(ThermalPhotoConstants.THERMAL_METADATA_CALIB_TBG));

        double emissivity = Double.parseDouble(mXmpMetadata.get(ThermalPhotoConstants.THERMAL_METADATA_CALIB_EMISSIVITY));

        mJpegMetadataThermal = new JpegMetadataThermal(1, 0, R, B, F, O, tauWin, tWin, tBg, emissivity,
                null, null, null, mThermalData, mThermalWidth, mThermalHeight);
    }

    /**
     * Parses the trimmed APP1 payload as a TIFF file. The strip offset is read as one int, and the
     * pixel data is treated as a single block starting there. Only 16 bits per sample is accepted.
     */
    private void parseTiffMetadata(@NonNull byte[] bytes)
            throws IOException, ImageReadException
    {
        TiffImageParser parser = new TiffImageParser();
        TiffImageMetadata metadata = (TiffImageMetadata) parser.getMetadata(bytes, new HashMap());
        int offset = metadata.findField(TiffTagConstants.TIFF_TAG_STRIP_OFFSETS)
                .getIntValue();
        mThermalHeight = metadata.findField(TiffTagConstants.TIFF_TAG_IMAGE_LENGTH)
                .getIntValue();
        mThermalWidth = metadata.findField(TiffTagConstants.TIFF_TAG_IMAGE_WIDTH)
                .getIntValue();
        if (metadata.findField(TiffTagConstants.TIFF_TAG_BITS_PER_SAMPLE)
                .getIntValue() != 16)
        {
            throw new ImageReadException("16-bit format expected");
        }
        // The pixel count is computed in long so that large dimensions cannot overflow int. For
        // example, a 160 x 120 image has 19200 samples and needs 38400 bytes after the offset.
        long pixelCount = (long) mThermalWidth * mThermalHeight;
        if (offset < 0 || mThermalWidth < 0 || mThermalHeight < 0
                || offset + pixelCount * 2 > bytes.length)
        {
            throw new ImageReadException("thermal image dimensions exceed data size");
        }
        // The check above limits pixelCount to half the array length, so the int cast cannot wrap.
        mThermalData = new int[(int) pixelCount];
        for (int i = 0; i < mThermalData.length; i++)
        {
            byte hi;
            byte lo;

            // 73 ('I'): little-endian TIFF byte order
            if (metadata.contents.header.byteOrder == BinaryConstants.BYTE_ORDER_INTEL)
            {
                lo = bytes[i * 2 + offset];
                hi = bytes[i * 2 + 1 + offset];
            }
            else
            {
                hi = bytes[i * 2 + offset];
                lo = bytes[i * 2 + 1 + offset];
            }
            // Masking with 0xFF stops a negative byte from sign-extending. For example, lo 0x34
            // and hi 0x12 give 0x1234 = 4660; without the mask, a byte 0xFF would turn into -1.
            mThermalData[i] = (lo & 0xFF) | ((hi & 0xFF) << 8);
        }
    }

    /**
     * SAX-parses the XMP packet and copies every attribute of every element into mXmpMetadata.
     * Element text and namespaces are ignored, and the map key is the qualified name, including
     * its prefix.
     */
    private void parseXmpMetadata(@NonNull String xmpMetadata)
            throws IOException, ImageReadException, ParserConfigurationException, SAXException
    {
        // Sets a process-wide system property that XMLReaderFactory reads to pick the xmlpull SAX2
        // driver.
        System.setProperty("org.xml.sax.driver", "org.xmlpull.v1.sax2.Driver");
        XMLReader xmlReader = XMLReaderFactory.createXMLReader();
        xmlReader.setContentHandler(new DefaultHandler()
        {
            @Override
            public void startElement(String uri, String localName, String qName, Attributes atts)
                    throws SAXException
            {
                for (int i = 0; i < atts.getLength(); i++)
                {
                    mXmpMetadata.put(atts.getQName(i), atts.getValue(i));
                }
            }
        });
        // getBytes() uses the platform's default charset.
        InputSource source = new InputSource(new ByteArrayInputStream(xmpMetadata.getBytes()));
        xmlReader.parse(source);
    }

    /**
     * Reads every APP1 segment of the file. A segment that starts with the identifier bytes holds
     * the thermal TIFF and goes to parseTiffMetadata. Other segments are tested for XMP and parsed
     * if they match, so several XMP segments all add to the same map. Anything else is ignored.
     */
    private void parseJpegMetadata()
            throws IOException, ImageReadException, ParserConfigurationException, SAXException
    {
        byte[] PARROT_IDENTIFIER_CODE = "PARROT".getBytes("US-ASCII");
        File sourceFile = new File(mMediaInfos.url);
        ByteSource byteSource = new ByteSourceFile(sourceFile);
        JpegImageParser parser = new JpegImageParser();
        ArrayList segments = parser.readSegments(byteSource, new int[] { JpegConstants.JPEG_APP1_Marker}, false);
        for (Object obj : segments)
        {
            GenericSegment app1Segment = (GenericSegment) obj;

            if (JpegImageParser.byteArrayHasPrefix(app1Segment.bytes, PARROT_IDENTIFIER_CODE))
            {
                // Skips the identifier and the one byte after it. With the 6-byte identifier, the
                // copy starts at index 7 and is bytes.length - 7 bytes long.
                byte[] trimmed = parser.readBytearray("trimmed Parrot bytes", app1Segment.bytes,
                        PARROT_IDENTIFIER_CODE.length + 1,
                        app1Segment.bytes.length - (PARROT_IDENTIFIER_CODE.length + 1));
                parseTiffMetadata(trimmed);
            }
            else
            {
                JpegXmpParser xmpParser = new JpegXmpParser();

                if (xmpParser.isXmpJpegSegment(app1Segment.bytes))
                {
                    String xmpXml = xmpParser.parseXmpJpegSegment(app1Segment.bytes);
                    parseXmpMetadata(xmpXml);
                }
            }
        }
    }

    /**
     * Turns the 4:2:2 planes into 4:2:0 by keeping every other chroma row. Luma is passed through
     * with stride mVisibleWidth. Each chroma plane becomes (width / 2) x (height / 2). For a 640 x
     * 512 image, U and V are 320 x 256, and output row y comes from source row 2y.
     */
    private ARCodecsComponent[] yuv422to420(YUVImage yuvImage)
    {
        mArComponents = new ARCodecsComponent[3];
        mArComponents[0] = new ARCodecsComponent(yuvImage.getPlanes()[0], mVisibleWidth);
        byte[] u = new byte[mVisibleWidth / 2 * (mVisibleHeight / 2)];
        for (int x = 0; x < mVisibleWidth / 2; x++)
        {
            for (int y = 0; y < mVisibleHeight / 2; y++)
            {
                // The source chroma stride is width / 2 because decompressToYUV used a pad of 1.
                // Output (x, y) reads source offset + x + 2y * (width / 2).
                u[x + y * (mVisibleWidth / 2)] = yuvImage.getPlanes()[1][yuvImage.getOffsets()[1] + x + y * 2 * (mVisibleWidth / 2)];
            }
        }
        mArComponents[1] = new ARCodecsComponent(u, mVisibleWidth / 2);
        byte[] v = new byte[mVisibleWidth / 2 * (mVisibleHeight / 2)];
        for (int x = 0; x < mVisibleWidth / 2; x++)
        {
            for (int y = 0; y < mVisibleHeight / 2; y++)
            {
                v[x + y * (mVisibleWidth / 2)] = yuvImage.getPlanes()[2][yuvImage.getOffsets()[2] + x + y * 2 * (mVisibleWidth / 2)];
            }
        }
        mArComponents[2] = new ARCodecsComponent(v, mVisibleWidth / 2);
        return mArComponents;
    }

    private void decodeFrame() throws IOException
    {
        try (FileInputStream fis = new FileInputStream(new File(mMediaInfos.url)))
        {
            // available() is used as the file size; an empty file is rejected with IOException
            // before any decoding.
            int size = fis.available();
            if (size < 1)
                throw new IOException("JPEG file empty");
            byte[] jpegBuf = new byte[size];
            fis.read(jpegBuf);
            try (TJDecompressor tjd = new TJDecompressor(jpegBuf))
            {
                // colorspace 1 = YCbCr, subsampling 1 = 4:2:2
                if (tjd.getColorspace() == TJ.CS_YCbCr
                    && tjd.getSubsamp() == TJ.SAMP_422)
                {
                    mVisibleWidth = tjd.getWidth();
                    mVisibleHeight = tjd.getHeight();
                    // A pad of 1 packs the planes without row padding, and yuv422to420 relies on
                    // that layout.
                    YUVImage decoded = tjd.decompressToYUV(mVisibleWidth, 1, mVisibleHeight, 0);
                    mArComponents = yuv422to420(decoded);
                }
                else
                {
                    // Any other colour space or subsampling is rejected; parseJpeg lets the
                    // exception propagate to onCreateView.
                    throw new IOException(
                            String.format(
                                    "unexpected JPEG format (color space : %1$d, subsampling : " +
                                            "%2$d), YUV422 was expected",
                                    tjd.getColorspace(), tjd.getSubsamp()));
                }
            }
        }
    }


    /**
     * Sends the stored visible planes and thermal metadata to the controller. The call is made
     * after every pipeline build, because the photo does not produce new frames on its own.
     */
    private void sendFrame()
    {
        mThermalDataController.onFrameDecoded(mArComponents, 0, false, 0f, 0f, 0f, 0f, mVisibleWidth, mVisibleHeight,
                mJpegMetadataThermal);
    }

    @Override
    public void onStart()
    {
        Log.e(TAG, "onStart");
        super.onStart();
        // Registration here is paired with removeListener in onStop.
        mThermalSettingsModel.listenEvents(getActivity(), true);
        mThermalSettingsModel.addListener(mThermalSettingsListener);
        mThermalBlender.start();
    }

    /**
     * Does nothing without a live surface. Otherwise it swaps the streaming stages for export
     * stages and sends the frame through them.
     */
    private void startExporting()
    {
        if (mStreamingPipelineBuilder != null)
        {
            mStreamingPipelineBuilder.clean(mGraphicsPipeline);
            if (mPhotoExportPipelineBuilder.build(mGraphicsPipeline))
            {
                parseSessionMetadata();
                sendFrame();
                // Palette, settings and pause controls stay disabled until stopExporting turns
                // them back on.
                mPaletteUIController.setEnabled(false);
                mPauseOverlayView.hide();
                mSettingsButton.setEnabled(false);
                mPauseOverlayView.setEnabled(false);
                mExportOverlay.setBackgroundColor(EXPORT_BACKGROUND_COLOR);
            }
            else
            {
                // Nothing to export to: the streaming stages come back.
                stopExporting();
            }
        }
    }

    /**
     * Runs when the recorder reports a result, and when the export stages could not be built.
     * Streaming is rebuilt only if a surface still exists; otherwise surfaceChanged builds it
     * later. Controls are re-enabled in both cases.
     */
    private void stopExporting()
    {
        mPhotoExportPipelineBuilder.clean(mGraphicsPipeline);
        if (mStreamingPipelineBuilder != null)
        {
            if (mStreamingPipelineBuilder.build(mGraphicsPipeline))
            {
                parseSessionMetadata();
                sendFrame();
            }
        }
        mPaletteUIController.setEnabled(true);
        mSettingsButton.setEnabled(true);
        mPauseOverlayView.setEnabled(true);
        mExportOverlay.setBackgroundColor(Color.argb(0, 0, 0, 0));
    }

    @Override
    public void onResume()
    {
        Log.e(TAG, "onResume");
        super.onResume();
        mThermalBlender.resume();
    }

    @Override
    public void onPause()
    {
        Log.e(TAG, "onPause");
        super.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStop()
    {
        Log.e(TAG, "onStop");
        mThermalSettingsModel.removeListener(mThermalSettingsListener);
        super.onStop();
    }

    @Override
    public void onDestroy()
    {
        Log.e(TAG, "onDestroy");
        // Clears the keep-screen-on flag on the host window and stops the pipeline that
        // onCreateView started.
        getActivity().getWindow()
                     .clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        mGraphicsPipeline.quit();
        super.onDestroy();
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }

    @Override
    public boolean needTitleBar()
    {
        return false;
    }

    public void showSettings()
    {
        // -1 is passed through unchanged as the category for revealSettings.
        showSettings(-1);
    }

    public void showSettings(int category)
    {
        // The flag is set so that updateView refreshes the settings and back closes them.
        showUi(false);
        mSettingsVisible = true;
        SettingsAnimation.revealSettings(mDroneModel, mThermalSettingsModel, null, mRootView, mSettingsView, mSettingsButton, null, mProductColor, category);
    }

    public void hideSettings()
    {
        if (mSettingsView.getVisibility() == View.VISIBLE)
        {
            SettingsAnimation.hideSettings(mSettingsView, mSettingsButton, new Runnable()
            {
                @Override
                public void run()
                {
                    showUi(true);
                }
            });
        }
        else
        {
            showUi(true);
        }
        // The flag is cleared at once, even while the hide animation still runs; showUi(true)
        // comes only when the animation's callback runs.
        mSettingsVisible = false;
    }

    /**
     * Acts only on a real change. Showing the UI also runs updateView, so the overlays are up to
     * date when the buttons reappear. INVISIBLE keeps the buttons' layout space.
     */
    private void showUi(boolean show)
    {
        if (mUiVisible != show)
        {
            mUiVisible = show;

            if (mUiVisible)
            {
                mBackButton.setVisibility(View.VISIBLE);
                mSettingsButton.setVisibility(View.VISIBLE);
                mExportProgressBar.setVisibility(View.VISIBLE);
                updateView();
            }
            else
            {
                mBackButton.setVisibility(View.INVISIBLE);
                mSettingsButton.setVisibility(View.INVISIBLE);
                mExportProgressBar.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Always updates the pause overlay; the settings view is updated only while settings are
     * flagged open and the view is visible.
     */
    public void updateView()
    {
        mPauseOverlayView.update();
        if (mSettingsVisible)
        {
            updateSettingsView();
        }
    }

    private void updateSettingsView()
    {
        if (mSettingsView.getVisibility() == View.VISIBLE)
        {
            mSettingsView.update();
        }
    }

    /**
     * Back closes settings first, then the palette list, and only then finishes the activity. It
     * always returns true.
     */
    private boolean onBackPressed()
    {
        Log.d(TAG, "onBackPressed");
        if (mSettingsVisible)
        {
            hideSettings();
        }
        else if (mPaletteSelectionVisible)
        {
            mPaletteUIController.hide();
        }
        else
        {
            getActivity().finish();
        }
        return true;
    }
}
