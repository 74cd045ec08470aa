/*
 * Drives MediaPlayerActivity through Robolectric on the simulated drone's thermal JPEG. The open
 * helper writes the bytes to a temporary file and starts the activity with that file as the only
 * local Bebop 2 media. The first test sizes the page to 1280x720 and reports a surface. It then
 * checks, in order: the min/max legend drawn through the shadowed native layer, the tapped
 * temperature, palette choice, the settings panel, unit switching, and export to a JPEG that joins
 * the gallery. The second test damages the photo in two ways and expects the page to finish.
 * Background work is awaited by idling the main looper between short sleeps.
 */
package com.renrinix.freeflight.thermal.ui;

import android.graphics.PixelFormat;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.renrinix.arsdk.ardiscovery.ARDISCOVERY_PRODUCT_ENUM;
import com.renrinix.arsdk.simulator.SimulatedThermalPhoto;
import com.renrinix.freeflight.R;
import com.renrinix.arsdk.armedia.ARMEDIA_ERROR_ENUM;
import com.renrinix.arsdk.armedia.MEDIA_TYPE_ENUM;
import com.renrinix.freeflight.core.CoreManager;
import com.renrinix.freeflight.core.academy.MediaInfos;
import com.renrinix.freeflight.core.academy.MediaManager;
import com.renrinix.freeflight.mediaplayer.MediaPlayerActivity;
import com.renrinix.freeflight.thermal.preferences.PalettePreferences;
import com.renrinix.freeflight.thermal.preferences.TemperaturePreferences;
import com.renrinix.shadows.ShadowViperaJNI;

import org.json.JSONObject;
import org.libjpegturbo.turbojpeg.TJ;
import org.libjpegturbo.turbojpeg.TJCompressor;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The thermal photo page: a photo of the simulated drone opens with its own thermal data.
 */
@RunWith(RobolectricTestRunner.class)
public class ThermalPhotoFragmentTest {

    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    @Test
    @SuppressWarnings("unchecked")
    public void opensTheDronesThermalPhoto() throws Exception {
        ByteArrayOutputStream photo = new ByteArrayOutputStream();
        // The simulated drone's photo is kept in memory; open writes it to a file.
        SimulatedThermalPhoto.write(photo, 0, new float[]{0f, 0f, 0f});
        // Celsius is chosen before the page opens, so the legend and tapped temperature end in °C.
        new TemperaturePreferences(RuntimeEnvironment.getApplication()).setFormat(TemperaturePreferences.FORMAT_CELSIUS);
        MediaPlayerActivity activity = open(photo.toByteArray());
        assertFalse(activity.isFinishing());
        assertTrue(activity.getSupportFragmentManager().getFragments().get(0) instanceof ThermalPhotoFragment);
        View root = activity.findViewById(android.R.id.content);
        // Gives the page a 1280x720 size, matching the surface reported below and the tap
        // coordinates used later.
        root.measure(View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1280, 720);
        SurfaceView surfaceView = (SurfaceView) ((ViewGroup) activity.findViewById(R.id.hud_piloting_streaming)).getChildAt(0);
        // Reports a 1280x720 RGBA surface to the holder's callbacks, as the system would once the
        // display surface exists.
        shadowOf(surfaceView).getFakeSurfaceHolder().emitSurfaceChanged(PixelFormat.RGBA_8888, 1280, 720);

        // The legend gives the photo's own coldest (the sky, 16 °C) and warmest (the figure, 36.5 °C).
        String legend = awaitTexts("min ");
        List<String> texts = ShadowViperaJNI.getShownTexts();
        assertEquals(legend, 2, texts.size());
        // The ranges allow for rounding around the sky's 16 °C and the figure's 36.5 °C.
        assertTrue(texts.get(0), texts.get(0).matches("min 1[5-7]\\.\\d°C"));
        assertTrue(texts.get(1), texts.get(1).matches("max 3[67]\\.\\d°C"));

        // A tap shows the temperature under the marker: the sky.
        TextView temperature = activity.findViewById(R.id.temperature_tv);
        assertEquals(View.GONE, temperature.getVisibility());
        View touchView = activity.findViewById(R.id.touch_view);
        long time = SystemClock.uptimeMillis();
        // A touch at x 640, y 40 falls in the top centre of the 1280x720 page, on the sky.
        touchView.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 640, 40, 0));
        assertEquals(View.VISIBLE, temperature.getVisibility());
        String sky = temperature.getText().toString();
        assertTrue(sky, sky.endsWith("°C"));
        // Removes the two-character "°C" suffix and accepts a comma as the decimal separator, then
        // expects 16.2 within 0.6.
        assertEquals(16.2, Double.parseDouble(sky.substring(0, sky.length() - 2).replace(',', '.')), 0.6);

        // A palette is chosen from the list, which the export button leaves room for.
        activity.findViewById(R.id.palette_layout).performClick();
        // While the palette list is open, the export button is gone.
        assertEquals(View.GONE, activity.findViewById(R.id.progressbar_export).getVisibility());
        // The list has just appeared, so the page is measured and laid out again to give the
        // RecyclerView laid-out rows to search.
        root.measure(View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1280, 720);
        RecyclerView list = activity.findViewById(R.id.palette_list);
        // Clicks the laid-out row whose name is "Hot Spots".
        for (int i = 0; i < list.getChildCount(); i++) {
            if ("Hot Spots".contentEquals(((TextView) list.getChildAt(i).findViewById(R.id.name)).getText())) {
                list.getChildAt(i).performClick();
            }
        }
        // The choice is kept in PalettePreferences, not just on screen.
        assertEquals("Hot Spots", new PalettePreferences(activity).getPalette().name());
        // Confirming the selection brings the export button back.
        activity.findViewById(R.id.palette_selection).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.progressbar_export).getVisibility());

        // The settings panel opens over the page; its back arrow closes it.
        activity.findViewById(R.id.button_settings).performClick();
        // The main looper's clock is advanced a second so the panel's delayed work runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        View settings = activity.findViewById(R.id.settings_view);
        assertEquals(View.VISIBLE, settings.getVisibility());
        // While settings are open, the export button is invisible but keeps its space. It is
        // visible again once the panel closes.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.progressbar_export).getVisibility());
        activity.findViewById(R.id.button_back).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.GONE, settings.getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.progressbar_export).getVisibility());

        // The unit chosen in the settings applies to the temperatures shown.
        new TemperaturePreferences(activity).setFormat(TemperaturePreferences.FORMAT_FAHRENHEIT);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(temperature.getText().toString(), temperature.getText().toString().endsWith("°F"));
        // Celsius is restored before the page is resumed.
        new TemperaturePreferences(activity).setFormat(TemperaturePreferences.FORMAT_CELSIUS);
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(R.id.button_resume).performClick();
        // Resuming hides the tapped temperature.
        assertEquals(View.GONE, temperature.getVisibility());

        // Export: a portrait JPEG in the product's folder, told in a toast, and in the gallery.
        activity.findViewById(R.id.progressbar_export).performClick();
        String toast = null;
        // Polls up to 200 rounds for the toast. Sleeping lets work on other threads progress,
        // while idling runs what they post to the main looper.
        for (int i = 0; i < 200 && toast == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
            toast = ShadowToast.getTextOfLatestToast();
        }
        assertTrue(toast, toast.startsWith("Exported to "));
        // The toast's text after "Exported to " is the exported file's path.
        File export = new File(toast.substring("Exported to ".length()));
        assertEquals(MediaManager.getProductMediaDirectory(ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_BEBOP_2),
                export.getParentFile());
        // The name pattern is export_, then four-digit year, month, day, two underscores, hour,
        // minute, second, and .jpg.
        assertTrue(export.getName(), export.getName().matches("export_\\d{4}_\\d\\d_\\d\\d__\\d\\d_\\d\\d_\\d\\d\\.jpg"));
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        // Only the image's dimensions are decoded, not its pixels.
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(export.getPath(), bounds);
        // 480 wide by 640 high means the export is portrait.
        assertEquals(480, bounds.outWidth);
        assertEquals(640, bounds.outHeight);
        // The EXIF image description holds JSON. Its product_id is expected to be "090C", the id
        // written for the Bebop 2 media that open supplies.
        JSONObject description = new JSONObject(new ExifInterface(export.getPath()).getAttribute(ExifInterface.TAG_IMAGE_DESCRIPTION));
        assertEquals("090C", description.getString("product_id"));
        // The date format is date, T, a six-digit time, then a signed four-digit offset.
        assertTrue(description.getString("media_date").matches("\\d{4}-\\d\\d-\\d\\dT\\d{6}[+-]\\d{4}"));
        final List<MediaInfos> gallery = new ArrayList<>();
        // Asks the media manager for local Bebop 2 medias of every type. The list arrives through
        // onSuccess, possibly later.
        CoreManager.getInstance().getMediaManager().requestAllLocalMediasForProducts(new MediaManager.MediaRequestListener(this) {
            @Override
            public void onSuccess(Object result) {
                gallery.addAll((List<MediaInfos>) result);
            }

            @Override
            public void onError(ARMEDIA_ERROR_ENUM error) {
            }
        }, Collections.singletonList(ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_BEBOP_2), Arrays.asList(MEDIA_TYPE_ENUM.values()));
        // Polls up to 100 rounds of 20 ms until the gallery request has answered.
        for (int i = 0; i < 100 && gallery.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
        // The exported file must be the first local media listed.
        assertEquals(export.getPath(), gallery.get(0).url);
        // The page is back to its picture and controls.
        assertTrue(activity.findViewById(R.id.button_settings).isEnabled());
    }

    /**
     * Polls up to 100 rounds of 20 ms until the shown texts, printed as "[a, b]", start with the
     * given text. It returns the last seen text even without a match, so callers can put it in
     * their assertion message.
     */
    private static String awaitTexts(String start) throws InterruptedException {
        String texts = "";
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
            texts = ShadowViperaJNI.getShownTexts().toString();
            if (texts.startsWith("[" + start)) {
                break;
            }
        }
        return texts;
    }

    @Test
    public void aDamagedThermalPhotoClosesThePageWithTheReason() throws Exception {
        ByteArrayOutputStream drone = new ByteArrayOutputStream();
        SimulatedThermalPhoto.write(drone, 0, new float[]{0f, 0f, 0f});
        byte[] photo = drone.toByteArray();
        // The thermal and XMP segments, as the drone writes them after the start of the image.
        int segmentsEnd = 2;
        // While the next marker is FFE1, the scan skips the 2 marker bytes plus the big-endian
        // length, which counts its own two bytes. For example, a length of 0x0010 advances 18
        // bytes.
        while ((photo[segmentsEnd + 1] & 0xFF) == 0xE1) {
            segmentsEnd += 2 + ((photo[segmentsEnd + 2] & 0xFF) << 8 | (photo[segmentsEnd + 3] & 0xFF));
        }

        // The same segments on a picture in 4:2:0 instead of 4:2:2.
        byte[] rgb = new byte[64 * 48 * 3];
        byte[] picture;
        // A pitch of 0 tells TurboJPEG the rows are tightly packed.
        try (TJCompressor compressor = new TJCompressor(rgb, 0, 0, 64, 0, 48, TJ.PF_RGB)) {
            compressor.setSubsamp(TJ.SAMP_420);
            compressor.setJPEGQuality(90);
            // The compressor's buffer can be larger than the JPEG, so only the compressed size is
            // kept.
            picture = Arrays.copyOf(compressor.compress(0), compressor.getCompressedSize());
        }
        ByteArrayOutputStream other = new ByteArrayOutputStream();
        other.write(photo, 0, segmentsEnd);
        // The new picture's own start-of-image marker is skipped, so the result has one start
        // marker, the drone's segments, then the 4:2:0 picture.
        other.write(picture, 2, picture.length - 2);
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // Standard error is captured so the reason for closing can be checked, then restored in
        // finally.
        System.setErr(new PrintStream(log, true));
        try {
            assertTrue(open(other.toByteArray()).isFinishing());
        } finally {
            System.setErr(err);
        }
        assertTrue(log.toString(), log.toString().contains(
                "unexpected JPEG format (color space : 1, subsampling : 2), YUV422 was expected"));

        // Raw thermal values of 8 bits instead of 16.
        byte[] eightBits = photo.clone();
        // Finds the first position in the drone's segments where bytes 02 01 03 are followed,
        // eight bytes on, by 16, and makes that byte 8. The bound keeps i + 8 inside the segments.
        for (int i = 2; i < segmentsEnd - 10; i++) {
            if (eightBits[i] == 0x02 && eightBits[i + 1] == 0x01 && eightBits[i + 2] == 0x03 && eightBits[i + 8] == 16) {
                eightBits[i + 8] = 8;
                break;
            }
        }
        assertTrue(open(eightBits).isFinishing());

        // The drone's photo itself opens.
        assertFalse(open(photo).isFinishing());
    }

    /**
     * Writes the bytes to a new temporary file and opens it as the only media, a local Bebop 2
     * one. Setup runs the activity's start lifecycle, and idling runs the work it posted before
     * the activity is returned.
     */
    private MediaPlayerActivity open(byte[] photo) throws Exception {
        File file = mFolder.newFile();
        Files.write(file.toPath(), photo);
        MediaInfos infos = new MediaInfos(file.getName(), file.getAbsolutePath(), null, file.getName(),
                ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_BEBOP_2, null, false);
        infos.isLocal = true;
        ArrayList<MediaInfos> medias = new ArrayList<>();
        medias.add(infos);
        Intent intent = MediaPlayerActivity.getStartingIntent(RuntimeEnvironment.getApplication(), medias, 0);
        MediaPlayerActivity activity = Robolectric.buildActivity(MediaPlayerActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }
}
