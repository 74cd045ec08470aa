/* Stand-in for the drone's flight log (the ".pud" file a drone writes for each flight): the simulated drone records one with this class, and ARAcademyUploader.buildAcademyFile reads it. */
package com.renrinix.arsdk.aracademy;

import android.os.SystemClock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

/**
 * A flight log: a JSON header ending with a zero byte, then fixed-size little-endian records whose
 * columns the header's "details_headers" describe (name, type "integer" or "double", size).
 */
public class FlightLog {

    private static final String[][] COLUMNS = {
            {"time", "integer"}, {"gps_latitude", "double"}, {"gps_longitude", "double"},
            {"altitude", "double"}, {"battery_level", "integer"}, {"flying_state", "integer"},
            {"gps_fix", "integer"}};

    private final int mProductId;
    private final String mSerial;
    private final String mUuid = UUID.randomUUID().toString().replace("-", "");
    private final long mStartDate = System.currentTimeMillis();
    private final long mStart = SystemClock.elapsedRealtime();
    private final ByteArrayOutputStream mRecords = new ByteArrayOutputStream();
    private int mCaptures;
    private int mVideos;
    private int mCrashes;

    public FlightLog(int productId, String serial) {
        mProductId = productId;
        mSerial = serial;
    }

    public synchronized void sample(double latitude, double longitude, double altitude, int battery,
                                    int flyingState, boolean gpsFix) {
        ByteBuffer buffer = ByteBuffer.allocate(40).order(ByteOrder.LITTLE_ENDIAN);
        buffer.putInt((int) (SystemClock.elapsedRealtime() - mStart)).putDouble(latitude).putDouble(longitude)
                .putDouble(altitude).putInt(battery).putInt(flyingState).putInt(gpsFix ? 1 : 0);
        mRecords.write(buffer.array(), 0, buffer.position());
    }

    public synchronized void addCapture() {
        mCaptures++;
    }

    public synchronized void addVideo() {
        mVideos++;
    }

    /** Writes the log into the folder as {@code <date>_<uuid>.pud} and returns the file. */
    public synchronized File write(File folder) throws IOException {
        String date = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date(mStartDate));
        JSONObject header = new JSONObject();
        try {
            JSONArray columns = new JSONArray();
            for (String[] column : COLUMNS) {
                columns.put(new JSONObject().put("name", column[0]).put("type", column[1])
                        .put("size", "double".equals(column[1]) ? 8 : 4));
            }
            header.put("version", "1.0").put("uuid", mUuid).put("date", date).put("product_id", mProductId)
                    .put("serial_number", mSerial).put("crash", mCrashes).put("captures", mCaptures)
                    .put("videos", mVideos).put("details_headers", columns);
        } catch (JSONException e) {
            throw new IOException(e);
        }
        folder.mkdirs();
        File file = new File(folder, date + "_" + mUuid + ".pud");
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(header.toString().getBytes(StandardCharsets.UTF_8));
            out.write(0);
            mRecords.writeTo(out);
        }
        return file;
    }

    /** Reads a log into the academy's run-details JSON: the run summary plus every record. */
    static JSONObject toRunDetails(File pud) throws IOException, JSONException {
        byte[] data = Files.readAllBytes(pud.toPath());
        int end = 0;
        while (end < data.length && data[end] != 0) {
            end++;
        }
        if (end == data.length) {
            throw new IOException("no header end in " + pud);
        }
        JSONObject header = new JSONObject(new String(data, 0, end, StandardCharsets.UTF_8));
        JSONArray columns = header.getJSONArray("details_headers");
        int recordSize = 0;
        JSONArray names = new JSONArray();
        for (int i = 0; i < columns.length(); i++) {
            recordSize += columns.getJSONObject(i).getInt("size");
            names.put(columns.getJSONObject(i).getString("name"));
        }
        ByteBuffer buffer = ByteBuffer.wrap(data, end + 1, data.length - end - 1).order(ByteOrder.LITTLE_ENDIAN);
        JSONArray records = new JSONArray();
        int lastTime = 0;
        boolean gps = false;
        double latitude = 500;
        double longitude = 500;
        while (recordSize > 0 && buffer.remaining() >= recordSize) {
            JSONArray record = new JSONArray();
            JSONObject values = new JSONObject();
            for (int i = 0; i < columns.length(); i++) {
                JSONObject column = columns.getJSONObject(i);
                Object value = "double".equals(column.getString("type")) ? (Object) buffer.getDouble() : (Object) buffer.getInt();
                record.put(value);
                values.put(column.getString("name"), value);
            }
            records.put(record);
            lastTime = values.optInt("time");
            if (!gps && values.optInt("gps_fix") == 1) {
                gps = true;
                latitude = values.optDouble("gps_latitude");
                longitude = values.optDouble("gps_longitude");
            }
        }
        return new JSONObject().put("uuid", header.getString("uuid")).put("date", header.getString("date"))
                .put("product_id", header.optInt("product_id")).put("serial_number", header.optString("serial_number"))
                .put("crash", header.optInt("crash")).put("captures", header.optInt("captures"))
                .put("videos", header.optInt("videos")).put("total_run_time", lastTime)
                .put("gps_available", gps).put("gps_latitude", latitude).put("gps_longitude", longitude)
                .put("details_headers", names).put("details_data", records);
    }
}
