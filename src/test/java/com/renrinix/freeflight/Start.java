package com.renrinix.freeflight;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.BatteryManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.renrinix.shadows.ShadowSurfaceEncoder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import com.renrinix.servers.FlightDataServer;
import com.renrinix.servers.UpdateServer;

import java.io.File;
import java.io.IOException;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: `mvn -q test-compile exec:exec` runs this main, which starts the app under
 * Robolectric as Android would: the application class that the manifest names, then the
 * manifest's launcher activity when one is declared. It lets the app settle, prints the texts on
 * the screen and writes a screenshot to target/screenshot.png (or the path given as argument).
 */
public class Start {

    static String sScreenshotPath = "target/screenshot.png";

    public static void main(String[] args) {
        if (args.length > 0) {
            sScreenshotPath = args[0];
        }
        Result result = new JUnitCore().run(App.class);
        for (Failure failure : result.getFailures()) {
            System.out.println("Start failed: " + failure.getTrace());
        }
        // The app's executors and handler threads would keep the JVM alive.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w960dp-h600dp-land-mdpi")
    public static class App {

        // The outside servers the app reaches: stand-ins on this machine, through the hosts file,
        // started beside the app as the tests start them.
        private final UpdateServer mUpdateServer = new UpdateServer();
        private final FlightDataServer mFlightDataServer = new FlightDataServer();

        @Before
        public void startServers() {
            try {
                mUpdateServer.start();
                mFlightDataServer.start();
            } catch (IOException e) {
                System.out.println("A stand-in server did not start: " + e);
            }
        }

        @After
        public void stopServers() {
            mUpdateServer.stop();
            mFlightDataServer.stop();
        }

        @Test
        public void start() throws Exception {
            // Robolectric has created the manifest's application and called its onCreate.
            Application application = RuntimeEnvironment.getApplication();
            System.out.println("Application started: " + application.getClass().getName());
            // The phone's video encoder, for the thermal video export.
            ShadowSurfaceEncoder.listAvcEncoder();
            // The phone's battery, which Android announces in a sticky broadcast.
            application.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                    .putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100));
            settle();

            Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setPackage(application.getPackageName());
            List<ResolveInfo> activities = application.getPackageManager().queryIntentActivities(launcher, 0);
            if (activities.isEmpty()) {
                System.out.println("No launcher activity is declared in the manifest.");
                return;
            }
            String activityName = activities.get(0).activityInfo.name;
            launcher.setClassName(application, activityName).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            @SuppressWarnings("unchecked")
            Class<? extends Activity> activityClass = (Class<? extends Activity>) Class.forName(activityName);
            Activity activity = Robolectric.buildActivity(activityClass, launcher).setup().get();
            settle();
            // The drone reports its states over a few seconds (accessories, then the next changes).
            settle();
            System.out.println("Activity started: " + activityName);

            View root = activity.getWindow().getDecorView();
            // Check boxes ticked late end their tick animation.
            root.jumpDrawablesToCurrentState();
            System.out.println("Texts on screen:");
            printTexts(root);

            int width = root.getWidth() > 0 ? root.getWidth() : 1080;
            int height = root.getHeight() > 0 ? root.getHeight() : 1920;
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File file = new File(sScreenshotPath);
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screenshot written: " + file.getAbsolutePath() + " (" + width + "x" + height + ")");

            // What the launcher activity opened on its own (e.g. what's new on a first launch).
            for (Intent opened = shadowOf(activity).getNextStartedActivity(); opened != null;
                 opened = shadowOf(activity).getNextStartedActivity()) {
                System.out.println("Opened: " + opened.getComponent().getClassName());
            }
        }

        private static void settle() {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        }

        private static void printTexts(View view) {
            if (!view.isShown()) {
                return;
            }
            if (view instanceof TextView) {
                CharSequence text = ((TextView) view).getText();
                if (text != null && text.length() > 0) {
                    System.out.println("  " + text);
                }
            }
            if (view instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) view;
                for (int i = 0; i < group.getChildCount(); i++) {
                    printTexts(group.getChildAt(i));
                }
            }
        }
    }
}
