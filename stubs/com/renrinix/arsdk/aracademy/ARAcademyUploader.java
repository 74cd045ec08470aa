/* Stand-in for the drone SDK's academy uploader: converts flight logs to run details and posts runs into the local academy (ARAcademyStore). */
package com.renrinix.arsdk.aracademy;

import com.renrinix.arsdk.arsal.ARSALMd5Manager;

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
import java.nio.file.Files;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class ARAcademyUploader {

    private String mUser;
    private String mPassword;

    public void createUploader(String host, int port, String user, String password, String academyDir,
                               String dateString, ARSALMd5Manager md5Manager, Object arg1, Object arg2,
                               Object arg3, Object arg4, Object arg5, Object arg6) throws ARAcademyException {
        if (host == null || user == null || password == null || md5Manager == null) {
            throw new ARAcademyException(ARACADEMY_ERROR_ENUM.ARACADEMY_ERROR_BAD_PARAMETER);
        }
        mUser = user;
        mPassword = password;
    }

    /** Converts a flight log (.pud) into the run-details JSON file. */
    public ARACADEMY_ERROR_ENUM buildAcademyFile(String pudPath, String jsonPath) {
        try {
            JSONObject details = FlightLog.toRunDetails(new File(pudPath));
            Files.write(new File(jsonPath).toPath(), details.toString().getBytes(StandardCharsets.UTF_8));
            return ARACADEMY_ERROR_ENUM.ARACADEMY_OK;
        } catch (IOException | JSONException e) {
            return ARACADEMY_ERROR_ENUM.ARACADEMY_ERROR_UPLOADER_WRONG_JSON_FORMAT;
        }
    }

    public ARACADEMY_ERROR_ENUM gzipPud(String content, String gzPath) {
        try (OutputStream out = new GZIPOutputStream(new FileOutputStream(gzPath))) {
            out.write(content.getBytes(StandardCharsets.UTF_8));
            return ARACADEMY_ERROR_ENUM.ARACADEMY_OK;
        } catch (IOException e) {
            return ARACADEMY_ERROR_ENUM.ARACADEMY_ERROR;
        }
    }

    /** Posts a gzipped run for the uploader's user and returns the run id the academy gave it. */
    public String uploadPostRun(String uri, String gzPath) throws ARAcademyException {
        JSONObject details;
        try (InputStream in = new GZIPInputStream(new FileInputStream(gzPath))) {
            ByteArrayOutputStream content = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                content.write(buffer, 0, read);
            }
            details = new JSONObject(content.toString("UTF-8"));
            new ARAcademyRunDetails(details);
        } catch (IOException | JSONException e) {
            throw new ARAcademyException(ARACADEMY_ERROR_ENUM.ARACADEMY_ERROR_UPLOADER_WRONG_JSON_FORMAT);
        }
        JSONObject account = ARAcademyStore.readAccount(mUser);
        if (account == null || !account.optString("password").equals(mPassword)) {
            throw new ARAcademyException(ARACADEMY_ERROR_ENUM.ARACADEMY_ERROR_REQUEST_AUTHENTICATION);
        }
        return String.valueOf(ARAcademyStore.addRun(account.optString("username"), details));
    }

    public void dispose() {
        mUser = null;
        mPassword = null;
    }
}
