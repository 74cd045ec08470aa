/*
 * Adds thermal-camera support on top of the base application start-up. After the base
 * initialization it loads the two thermal metadata native libraries and sets a thermal
 * deserializer as the decoder's static user-metadata hook. It then registers the thermal media
 * parser and prepares colour palettes off the main thread.
 */
package com.renrinix.freeflight;

import android.util.Log;

import com.renrinix.arsdk.metadatathermal.MetadataThermalDeserializer;
import com.renrinix.controller.video.decoder.ARStream2MediaCodecVideoDecoder;
import com.renrinix.freeflight.mediaplayer.ThermalMediaPlayerParser;
import com.renrinix.freeflight.thermal.ThermalDataController;

/**
 * Free flight application specialization used in Parrot Thermal application.
 */

public class FFThermalApplication extends MainApplication {

    private static final String TAG = "FFThermalApplication";

    @Override
    public void onCreate() {
        Log.d(TAG, "onCreate");
        super.onCreate();

        System.loadLibrary("metadatathermal");
        System.loadLibrary("metadatathermal_android");

        ARStream2MediaCodecVideoDecoder.sUserMetadataDeserializer = new MetadataThermalDeserializer();
        ThermalMediaPlayerParser.register();

        (new Thread(new Runnable() {
            @Override
            public void run() {
                // Runs on a new thread so palette preparation does not hold up onCreate.
                ThermalDataController.preparePalettes(FFThermalApplication.this.getBaseContext());
            }
        })).start();
    }
}
