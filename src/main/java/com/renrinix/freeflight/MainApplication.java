/*
 * Application base class that prepares native code and global services before any screen runs. A
 * static initializer loads the native libraries once per process, choosing the media codec
 * libraries by CPU features. It also sets the native log level and limits discovery to a fixed
 * product set. onCreate then starts crash reporting, stores the instance and its context in static
 * fields for getApp and getAppContext, and creates and starts the CoreManager singleton.
 * Subclasses call super.onCreate to get all of this.
 */
package com.renrinix.freeflight;

import android.app.Application;
import android.content.Context;
import android.support.multidex.MultiDex;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.renrinix.arsdk.ardiscovery.ARDISCOVERY_PRODUCT_ENUM;
import com.renrinix.arsdk.ardiscovery.ARDiscoveryService;
import com.renrinix.arsdk.arsal.ARSALPrint;
import com.renrinix.arsdk.arsal.ARSAL_PRINT_LEVEL_ENUM;
import com.renrinix.freeflight.core.CoreManager;
import com.renrinix.jniandroid.AndroidInfos;

import io.fabric.sdk.android.Fabric;

import java.util.EnumSet;

public class MainApplication extends Application
{
    private static final String TAG = "MainApplication";

    /**
     * Both are set in onCreate and never cleared, so the static getters return null until onCreate
     * has run.
     */
    private static MainApplication sApplication;
    private static Context sContext;

    // Load native libraries
    static {
        // Runs once per process when the class is initialized, which is before attachBaseContext
        // or onCreate of any instance. A caught Exception is logged and skips the remaining loads
        // in this block, but the log level and product set below are still applied.
        try {
            System.loadLibrary("jniandroid");
            System.loadLibrary("curl");
            System.loadLibrary("arsal");
            System.loadLibrary("arsal_android");
            System.loadLibrary("ulog");
            System.loadLibrary("futils");
            System.loadLibrary("pomp");
            System.loadLibrary("mux");
            System.loadLibrary("mux_android");
            System.loadLibrary("arnetworkal");
            System.loadLibrary("arnetworkal_android");
            System.loadLibrary("arnetwork");
            System.loadLibrary("arnetwork_android");
            System.loadLibrary("arcommands");
            System.loadLibrary("arcommands_android");
            System.loadLibrary("json-c");
            System.loadLibrary("ardiscovery");
            System.loadLibrary("ardiscovery_android");
            System.loadLibrary("armedia");
            System.loadLibrary("armedia_android");
            System.loadLibrary("arstream2");
            System.loadLibrary("arstream2_android");
            System.loadLibrary("arutils");
            System.loadLibrary("arutils_android");
            System.loadLibrary("aracademy");
            System.loadLibrary("aracademy_android");
            System.loadLibrary("ardatatransfer");
            System.loadLibrary("ardatatransfer_android");
            System.loadLibrary("plfng");
            System.loadLibrary("tar");
            System.loadLibrary("puf");
            System.loadLibrary("arupdater");
            System.loadLibrary("arupdater_android");
            System.loadLibrary("armavlink");
            System.loadLibrary("armavlink_android");
            System.loadLibrary("arsync");
            System.loadLibrary("arsync_android");
            System.loadLibrary("frameinfo");
            System.loadLibrary("frameinfo_android");
            System.loadLibrary("mppblackbox");

            // ARM family (1) with ARMv7 (bit 1) but without NEON (bit 4)
            long androidCPUFeatures = AndroidInfos.androidCpuFeatures();
            // Example: family 1 with features 1 has ARMv7 and no NEON, so only a warning is logged
            // and the three media libraries are skipped. Features 5, which has both bits set, or
            // any other family loads them.
            if (AndroidInfos.androidCpuFamily() == 1 && (androidCPUFeatures & 1L) > 0 &&
                    (androidCPUFeatures & 4L) == 0) {
                Log.w(TAG, "armv7a, ANDROID_CPU_ARM_FEATURE_NEON not supported");
            } else {
                System.loadLibrary("opencv_world");
                System.loadLibrary("mediacodecs");
                System.loadLibrary("mediacodecs_android");
            }
            System.loadLibrary("jnicore_android");
        } catch (Exception e) {
            Log.e(TAG, "Oops (LoadLibrary)", e);
        }

        ARSALPrint.setMinimumLogLevel(ARSAL_PRINT_LEVEL_ENUM.ARSAL_PRINT_VERBOSE);

        ARDiscoveryService.setSupportedProducts(EnumSet.of(ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_ARDRONE,
                ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_BEBOP_2,
                ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_CHIMERA,
                ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_ANAFI4K,
                ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_EVINRUDE,
                ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_SKYCONTROLLER,
                ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_SKYCONTROLLER_2,
                ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_SKYCONTROLLER_2P));
    }

    @Override
    public void onCreate() {
        // The following line triggers the initialization of Crashlytics.
        Fabric.with(this, new Crashlytics());
        Log.d(TAG, "Starting application");

        // Stored before CoreManager is created and started, so both statics are already set while
        // it runs.
        sContext = getApplicationContext();
        sApplication = this;

        CoreManager.create(this);
        CoreManager.getInstance().start();

        super.onCreate();
    }


    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex must be installed after the base context is attached and before classes from
        // secondary dex files are needed, which is why it sits here rather than in onCreate.
        MultiDex.install(this);
    }

    // Returns the application context
    public static Context getAppContext() {
        return sContext;
    }

    public static MainApplication getApp() {
        return sApplication;
    }
}
