/*
 * Declares the native entry points that Vipera calls. Every method is static and package-private,
 * and none takes an instance handle, so each Vipera object drives the same native functions.
 */
package com.renrinix.vipera;

import android.graphics.PointF;

public class ViperaJNI {
    static {
        // Runs once when the class is first initialised; if either library is missing, loadLibrary
        // throws UnsatisfiedLinkError and no method here can be used.
        System.loadLibrary("vipera");
        System.loadLibrary("vipera_android");
    }

    static native void setup();
    /**
     * Vipera passes fontHeight as text_width and the font bytes, possibly null, as text_data.
     */
    static native void init(String params,
            int thermal_data_type,
            int thermal_chroma_subsampling,
            int width, int height,
            byte[] text_data,
            int text_width);

    static native void updateImageYUV(int idx, byte[] y_img_data, byte[] u_img_data, byte[] v_img_data);

    static native void updateThermalKelvin64(int[] thermal_data, int min_temp,
            int max_temp);

    static native void enableVisualStabilization(int enable);

    /**
     * Returns the PointF produced by native code for camera index idx.
     */
    static native PointF getInputCoordinates(int idx, PointF viewCoordinates);

    static native void setBlending(int blending_method, float blending_y_visible_constant, float blending_y_edge_constant,
            float blending_y_threshold, float visible_y_clip_max,float blending_uv_visible_constant,
            float blending_y_thermal_constant, float blending_uv_thermal_constant);

    static native void setPalettization(float min_temp, float max_temp, float min_visible_temp, float max_visible_temp);

    static native void makePalette(byte []palette, float [] colors);

    static native void enableLegend(int enable) ;
    /**
     * String arguments arrive already null-terminated by Vipera.
     */
    static native void setLegend(byte[] min_str, int min_r, int min_g, int min_b, byte[] max_str, int max_r, int max_g, int max_b);

    static native void enableInfo(int enable);
    static native void setInfo(byte[] info_str, int info_r, int info_g, int info_b);

    static native void updateCameraDistortion(int idx, float[] phi_deg, float[] r_mm);

    static native void updateCameraOrientation(int idx,float rotX, float rotY, float rotZ);

    static native void render(int width, int height);
}
