/*
 * Decodes a frame's attached bytes with MetadataThermalFormat.read and hands true plus the
 * seventeen fields to the real deserializer's onMetadataAvailable by reflection. No payload, a
 * non-positive size or unreadable bytes give no callback; unreadable bytes also log a warning.
 */
package com.renrinix.shadows;

import android.util.Log;

import com.renrinix.arsdk.metadatathermal.MetadataThermalDeserializer;
import com.renrinix.arsdk.metadatathermal.MetadataThermalFormat;
import com.renrinix.controller.stream.FrameUserData;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.IOException;

/**
 * Robolectric shadow standing in for the native thermal metadata parser (libmetadatathermal): it
 * reads the metadata that the stand-in video stream attached to the frame and hands it to the
 * deserializer's onMetadataAvailable, as the native code does.
 */
@Implements(value = MetadataThermalDeserializer.class, isInAndroidSdk = false)
public class ShadowMetadataThermalDeserializer {

    private static final String TAG = "MetadataThermal";

    @RealObject
    private MetadataThermalDeserializer mRealDeserializer;

    @Implementation
    protected static void nativeStaticInit() {
    }

    @Implementation
    protected void nativeDeserialize(long nativeFrame, int frameSize) {
        byte[] data = FrameUserData.get(nativeFrame);
        if (data == null || frameSize <= 0) {
            return;
        }
        Object[] fields;
        try {
            fields = MetadataThermalFormat.read(data, frameSize);
        } catch (IOException e) {
            Log.w(TAG, "unreadable thermal metadata", e);
            return;
        }
        ReflectionHelpers.callInstanceMethod(mRealDeserializer, "onMetadataAvailable",
                ClassParameter.from(boolean.class, true),
                ClassParameter.from(int.class, fields[0]),
                ClassParameter.from(int.class, fields[1]),
                ClassParameter.from(double.class, fields[2]),
                ClassParameter.from(double.class, fields[3]),
                ClassParameter.from(double.class, fields[4]),
                ClassParameter.from(double.class, fields[5]),
                ClassParameter.from(double.class, fields[6]),
                ClassParameter.from(double.class, fields[7]),
                ClassParameter.from(double.class, fields[8]),
                ClassParameter.from(double.class, fields[9]),
                ClassParameter.from(int.class, fields[10]),
                ClassParameter.from(int.class, fields[11]),
                ClassParameter.from(float[].class, fields[12]),
                ClassParameter.from(float[].class, fields[13]),
                ClassParameter.from(long[].class, fields[14]),
                ClassParameter.from(byte[].class, fields[15]),
                ClassParameter.from(int.class, fields[16]));
    }
}
