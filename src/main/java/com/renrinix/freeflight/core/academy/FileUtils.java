/*
 * Reads and writes academy files: it copies a stream into a file, writes a JSONObject as UTF-8
 * text, and reads a file back as a UTF-8 string or a JSONObject. fileToJsonObject builds on
 * fileToString, and both report failures as null rather than throwing.
 */
package com.renrinix.freeflight.core.academy;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * File helpers of the academy: streams, text and JSON files.
 */
public class FileUtils {

    private static final String TAG = "FileUtils";

    private FileUtils() {
    }

    public static void inputStreamToFile(@NonNull InputStream inputStream, @NonNull File file) throws IOException {
        // FileOutputStream replaces any existing file. Only the output is closed here, and the
        // input stream stays open for the caller to close.
        try (OutputStream out = new FileOutputStream(file)) {
            final byte[] buffer = new byte[8192];
            int read;
            // Copies in 8 KB chunks until read returns -1 at the end of the stream.
            while ((read = inputStream.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        }
    }

    public static void jsonObjectToFile(@NonNull JSONObject json, @NonNull String path) {
        try (OutputStream out = new FileOutputStream(path)) {
            out.write(json.toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            // Write failures are only logged, so callers cannot tell whether the file was written.
            Log.e(TAG, "could not write " + path, e);
        }
    }

    @Nullable
    public static JSONObject fileToJsonObject(@NonNull File file) {
        final String content = fileToString(file);
        if (content != null) {
            try {
                // Returns null for text that is not a JSON object. For example, a file containing
                // [1] throws JSONException here.
                return new JSONObject(content);
            } catch (JSONException e) {
                Log.w(TAG, "not JSON: " + file);
            }
        }
        return null;
    }

    @Nullable
    public static String fileToString(@NonNull File file) {
        try (InputStream in = new FileInputStream(file)) {
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            final byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            // The whole file is held in memory and decoded as UTF-8.
            return out.toString("UTF-8");
        } catch (IOException e) {
            Log.w(TAG, "could not read " + file);
            return null;
        }
    }
}
