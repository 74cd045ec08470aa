/* Stand-in for the drone SDK's academy (pilot account and flight log) service client: this file is part of a local replacement that keeps its data in a folder (see ARAcademyStore). */
package com.renrinix.arsdk.aracademy;

import org.json.JSONException;
import org.json.JSONObject;

/** A run (one flight) summary, as listed by the academy. Its JSON form is the run-details header. */
public class ARAcademyRun {

    private int mId;
    private String mUuid;
    private String mUser;
    private String mDate;
    private int mTotalRunTime;
    private int mCrash;
    private int mCaptures;
    private int mVideos;
    private int mProductId;
    private boolean mGpsAvailable;
    private double mGpsLatitude;
    private double mGpsLongitude;
    private int mGrade;
    private boolean mVisible;

    public ARAcademyRun(JSONObject json) throws JSONException {
        mUuid = json.getString("uuid");
        mDate = json.getString("date");
        mId = json.optInt("id");
        mUser = ARAcademyProfile.str(json, "user");
        mTotalRunTime = json.optInt("total_run_time");
        mCrash = json.optInt("crash");
        mCaptures = json.optInt("captures");
        mVideos = json.optInt("videos");
        mProductId = json.optInt("product_id");
        mGpsAvailable = json.optBoolean("gps_available");
        mGpsLatitude = json.optDouble("gps_latitude", 500);
        mGpsLongitude = json.optDouble("gps_longitude", 500);
        mGrade = json.optInt("grade");
        mVisible = json.optBoolean("visible");
    }

    /** The summary fields as JSON, in the keys the constructor reads. */
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("id", mId).put("uuid", mUuid).put("user", mUser).put("date", mDate)
                    .put("total_run_time", mTotalRunTime).put("crash", mCrash)
                    .put("captures", mCaptures).put("videos", mVideos)
                    .put("product_id", mProductId).put("gps_available", mGpsAvailable)
                    .put("gps_latitude", mGpsLatitude).put("gps_longitude", mGpsLongitude)
                    .put("grade", mGrade).put("visible", mVisible);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return json;
    }

    public int getId() {
        return mId;
    }

    public void setId(int id) {
        mId = id;
    }

    public String getUuid() {
        return mUuid;
    }

    public String getUser() {
        return mUser;
    }

    public void setUser(String user) {
        mUser = user;
    }

    /** The flight's start, as yyyyMMddHHmmss. */
    public String getDate() {
        return mDate;
    }

    /** Flight time in milliseconds. */
    public int getTotalRunTime() {
        return mTotalRunTime;
    }

    public int getCrash() {
        return mCrash;
    }

    public int getCaptures() {
        return mCaptures;
    }

    public int getVideos() {
        return mVideos;
    }

    public int getProductId() {
        return mProductId;
    }

    public boolean getGpsAvailable() {
        return mGpsAvailable;
    }

    /** Take-off latitude, or 500 when the drone had no GPS fix. */
    public double getGpsLatitude() {
        return mGpsLatitude;
    }

    public double getGpsLongitude() {
        return mGpsLongitude;
    }

    public int getGrade() {
        return mGrade;
    }

    public void setGrade(int grade) {
        mGrade = grade;
    }

    public boolean getVisible() {
        return mVisible;
    }

    public void setVisible(boolean visible) {
        mVisible = visible;
    }
}
