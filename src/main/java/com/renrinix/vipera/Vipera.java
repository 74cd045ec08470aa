/*
 * Wraps the native rendering library behind instance methods. The constructor stores the camera
 * description, thermal data format and chroma subsampling, reads an optional font into memory,
 * then calls native setup. resize must run before draw, because it hands every stored setting plus
 * the output size to native init and records the size that draw reuses. Enum arguments cross to
 * native code as ordinal ints, and text is sent as null-terminated UTF-8 bytes.
 */
package com.renrinix.vipera;

import android.graphics.Color;
import android.graphics.PointF;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

public class Vipera {
	private static String TAG = Vipera.class.getName();
	/**
	 * JSON description of two camera modules, visible and thermal, with orientation, lens field of
	 * view and sensor size and rate; the no-argument constructor stores it for native init through
	 * resize.
	 */
	private static String defaultCamsParams = "{\"category\": \"superModule\",\"info\": \"FLIR One pro\",\"module_list\": [{\"euler_angles\": [0,0,90.0],\"module\": {\"category\": \"module\",\"name\": \"Visible\",\"info\": \"Visible\",\"lens\": {\"category\": \"lens\",\"name\": \"lens1\",\"info\": \"lens1\",\"type\": \"rectilinear\",\"hFOV_deg\": 50.0,\"hFOV_portrait\": 1},\"sensor\": {\"category\": \"sensor\",\"name\": \"sensor1\",\"info\": \"sensor1\",\"framerate_fps\": 9.0,\"width\": 640,\"height\": 480,\"line_readout_s\": 0.000032842,\"pixel_pitch_mm\": 0.001}},\"multimedia_file\": \"visible\",\"name\": \"Hcam\",\"position\": [0,0,0]},{\"euler_angles\": [0.0,0.0,0.0],\"module\": {\"category\": \"module\",\"name\": \"Thermal\",\"info\": \"lepton3\",\"lens\": {\"category\": \"lens\",\"name\": \"lens2\",\"info\": \"lens2\",\"type\": \"rectilinear\",\"hFOV_deg\": 45,\"hFOV_portrait\": 0},\"sensor\": {\"category\": \"sensor\",\"name\": \"sensor2\",\"info\": \"sensor2\",\"framerate_fps\": 9.0,\"width\": 120,\"height\": 160,\"line_readout_s\": 0.000032842,\"pixel_pitch_mm\": 0.001}},\"multimedia_file\": \"thermal\",\"name\": \"Hcam\",\"position\": [0,0,0]}],\"name\": \"superModule\"}";

	/**
	 * This enum and the three below reach native code by ordinal, so reordering constants changes
	 * what native code receives.
	 */
	public enum BlendingMethod {
		BLENDING_AVERAGE,
		BLENDING_MAX,
		BLENDING_MASK
	}

	public enum ChromaSubsampling {
		CHROMA_4_2_2,
		CHROMA_4_2_0
	}
	
	public enum CameraDataType {
		CAMERA_DATA_YUV,
		CAMERA_DATA_HALF_F
	}

	/**
	 * The ordinal is the camera index idx: VISIBLE is 0 and THERMAL is 1.
	 */
	public enum Cameras {
		VISIBLE,
		THERMAL
	}

	private ViperaJNI mJNI;
	private String mCamsParams;

	/**
	 * Both defaults are always overwritten, since every constructor chains to the four-argument
	 * one.
	 */
	private int mChromaSubsampling = ChromaSubsampling.CHROMA_4_2_2.ordinal();
	private int mThermalDataType = CameraDataType.CAMERA_DATA_YUV.ordinal();

	/**
	 * Stays null when no font stream is given or reading fails; null is then passed to init.
	 */
	private byte[] mFontData = null;

	/**
	 * Set only by resize; draw renders at these sizes, which stay 0 until resize is called.
	 */
	private int mWidth;
	private int mHeight;

	public Vipera(){
		this(defaultCamsParams, CameraDataType.CAMERA_DATA_YUV, ChromaSubsampling.CHROMA_4_2_2);
	}
	
	public Vipera(String camsParams, CameraDataType thermalDataType,
			ChromaSubsampling thermalChromaSubsampling) {
		this(camsParams, thermalDataType, thermalChromaSubsampling, null);
	}

	public Vipera(String camsParams, CameraDataType thermalDataType,
			ChromaSubsampling thermalChromaSubsampling, InputStream fontInput) {
		mCamsParams = camsParams;
		mThermalDataType = thermalDataType.ordinal();
		mChromaSubsampling = thermalChromaSubsampling.ordinal();

		if (fontInput != null) {
			try {
				Log.i(TAG, "Read font : " + fontInput.available());
				// Read up to the end: available() and a single read may give less than the whole font.
				ByteArrayOutputStream fontData = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				// With full reads, a 20000-byte font arrives as 8192, 8192 and 3616 bytes before
				// read returns -1.
				for (int count; (count = fontInput.read(buffer)) != -1; ) {
					fontData.write(buffer, 0, count);
				}
				mFontData = fontData.toByteArray();
			} catch (IOException e) {
				// Any bytes already read are discarded, and init later receives null.
				mFontData = null;
			} finally {
				try {
					// The stream is closed here whether or not reading succeeded, so callers must
					// not reuse it.
					fontInput.close();
				} catch (IOException e) {
				}
			}
		}

		// Creating ViperaJNI runs its static block, loading both native libraries before setup is
		// called.
		mJNI = new ViperaJNI();
		ViperaJNI.setup();
	}

	public void resize(int width, int height, int fontHeight) {
		mWidth = width;
		mHeight = height;
		// Each call runs native init again with the stored configuration, the font bytes and the
		// new size.
		ViperaJNI.init(mCamsParams, mThermalDataType, mChromaSubsampling,
				width, height, mFontData, fontHeight);
	}

	public void draw() {
		ViperaJNI.render(mWidth, mHeight);
	}

	public void updateCameras(Cameras srcCam, byte[] y, byte[] u, byte[] v) {
		ViperaJNI.updateImageYUV(srcCam.ordinal(), y, u, v);
	}

	public void updateThermalKelvin64(int[] data, int min_temp, int max_temp) {
		ViperaJNI.updateThermalKelvin64(data, min_temp, max_temp);
	}

	public void enableVisualStabilization(Boolean enable) {
		// The native side takes 1 or 0 rather than a boolean.
		if (enable) {
			ViperaJNI.enableVisualStabilization(1);
		} else {
			ViperaJNI.enableVisualStabilization(0);
		}
	}

	public PointF getInputCoordinates(Cameras srcCam, PointF viewCoordinates) {
		return ViperaJNI.getInputCoordinates(srcCam.ordinal(), viewCoordinates);
	}

	public void setBlending(BlendingMethod blendingMethod, float yVisC,
			float yEdgeC, float yEdgeT, float yVisClipMax, float uvVisC, float yThermC, float uvThermC) {
		ViperaJNI.setBlending(blendingMethod.ordinal(), yVisC, yEdgeC, yEdgeT,
				yVisClipMax, uvVisC, yThermC, uvThermC);
	}

	public void setPalettization(float min_temp, float max_temp, float min_visible_temp, float max_visible_temp) {
		ViperaJNI.setPalettization(min_temp, max_temp, min_visible_temp, max_visible_temp);
	}

	public void makePalette(byte[] rgb_data, float[] indices) {
		ViperaJNI.makePalette(rgb_data, indices);
	}

	public void enableLegend(Boolean enable) {
		ViperaJNI.enableLegend(enable ? 1 : 0);
	}

	/**
	 * Each label is UTF-8 encoded with one extra zero byte, so "-5" becomes the three bytes 0x2D,
	 * 0x35, 0. Colors are split into 0-255 red, green and blue channels, and alpha is dropped.
	 */
	public void setLegend(String min, int min_color, String max, int max_color) {
		try {
			byte[] min_bytes = min.getBytes("UTF-8");
			byte[] max_bytes = max.getBytes("UTF-8");

			byte[] min_null_term = new byte[min_bytes.length + 1];
			byte[] max_null_term = new byte[max_bytes.length + 1];

			System.arraycopy(min_bytes, 0, min_null_term, 0, min_bytes.length);
			System.arraycopy(max_bytes, 0, max_null_term, 0, max_bytes.length);

			min_null_term[min_bytes.length] = '\0';
			max_null_term[max_bytes.length] = '\0';

			ViperaJNI.setLegend(min_null_term, Color.red(min_color), Color.green(min_color), Color.blue(min_color),
					max_null_term, Color.red(max_color), Color.green(max_color), Color.blue(max_color));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

	public void enableInfo(Boolean enable) {
		ViperaJNI.enableInfo(enable ? 1 : 0);
	}

	public void setInfo(String info, int color) {
		try {
			byte[] info_bytes = info.getBytes("UTF-8");

			byte[] info_null_term = new byte[info_bytes.length + 1];

			System.arraycopy(info_bytes, 0, info_null_term, 0, info_bytes.length);

			// Same null termination as setLegend; the color's alpha is dropped.
			info_null_term[info_bytes.length] = '\0';

			ViperaJNI.setInfo(info_null_term, Color.red(color), Color.green(color), Color.blue(color));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

	public void updateCameraDistortion(Cameras srcCam, float[] phiDeg, float[] rMm) {
		// phiDeg and rMm are handed unchanged to native code for the chosen camera index.
		ViperaJNI.updateCameraDistortion(srcCam.ordinal(), phiDeg, rMm);
	}

	public void updateCameraOrientation(Cameras srcCam, float rotXDeg, float rotYDeg, float rotZDeg) {
		ViperaJNI.updateCameraOrientation(srcCam.ordinal(), rotXDeg, rotYDeg, rotZDeg);
	}

}
