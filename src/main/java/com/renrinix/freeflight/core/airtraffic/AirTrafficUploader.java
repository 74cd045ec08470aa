/*
 * Sends one file to the flight data server in resumable chunks of at most 4096 bytes. uploadFile
 * first asks the server with a GET, keyed by the uuid as session id, how much of the file it
 * already holds; that sets mStartByteIndex, which uploadFileMultiPart skips before posting each
 * chunk with a Content-Range derived from it. Each POST response code decides whether to go on
 * (201), stop as done (200 or 403), stop as dismissed (406) or stop as failed. Both requests carry
 * the same session, file type, device and app headers built by setCommonRequestProperties.
 */
package com.renrinix.freeflight.core.airtraffic;

import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;

import com.renrinix.freeflight.BuildConfig;

import java.io.BufferedInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

public class AirTrafficUploader {
    public static final int TYPE_BBOX = 0;
    public static final int TYPE_PUD = 1;

    private static final String UPLOAD_URL = "https://flight-data.example/";

    private static final String DIGEST_MD5 = "MD5";
    private static final int BUFFER_SIZE = 4096;

    private static final int HEXADECIMAL_BASE = 16;

    private static final int UPLOAD_CONNECTION_TIMEOUT_MS = 4000;

    private static final int UPLOAD_READ_TIMEOUT_MS = 2000;

    /**
     * Results of uploadFile; FILE_PART_UPLOADED is also the per-chunk "keep sending" signal inside
     * uploadFileMultiPart.
     */
    public static final int FILE_UPLOADED = 0;
    public static final int FILE_PART_UPLOADED = 1;
    public static final int UPLOAD_ERROR = 2;
    public static final int UPLOAD_ERROR_DISMISS = 3;

    private static final int OK = 200;
    private static final int CREATED = 201;
    private static final int FORBIDDEN_CREATED = 403;
    private static final int NOT_ACCEPTABLE = 406;
    private static final int BAD_REQUEST = 400;

    /**
     * Results of the GET status check, kept private and mapped onto the public codes by
     * uploadFile.
     */
    private static final int FILE_NOT_UPLOADED = 2;
    private static final int FILE_PARTIALLY_UPLOADED = 1;
    private static final int FILE_ALREADY_UPLOADED = 0;
    private static final int GET_ERROR = 3;

    private static final String HEADER_SESSION_ID = "Session-Id";
    private static final String HEADER_FIELD_RANGE = "Range";
    private static final String HEADER_X_PARROT_FILE_TYPE = "X-Parrot-File-Type";
    private static final String HEADER_X_PARROT_DEVICE_MODEL = "X-Parrot-Device-Model";
    private static final String HEADER_X_PARROT_DEVICE_OS = "X-Parrot-Device-Os";
    private static final String HEADER_X_PARROT_APP_NAME = "X-Parrot-App-Name";
    private static final String HEADER_X_PARROT_APP_VERSION = "X-Parrot-App-Version";
    private static final String HEADER_VALUE_ANDROID = "Android ";
    private static final String HEADER_VALUE_APP_OCTET_STREAM = "application/octet-stream";
    private static final String HEADER_VALUE_ATTACHEMENT = "attachment";
    private static final String HEADER_VALUE_BYTES = "bytes";
    private static final String HEADER_VALUE_BBOX = "bbox";
    private static final String HEADER_VALUE_PUD = "pud";
    private static final String HEADER_VALUE_FILENAME = "filename";

    private static final String TAG = "AirTrafficUploader";

    @Retention(RetentionPolicy.SOURCE)
    public @interface UploadFileStatusResponse {
    }

    @Retention(RetentionPolicy.SOURCE)
    private @interface GetStatusResponse {
    }

    @Retention(RetentionPolicy.SOURCE)
    private @interface ResponseCode {
    }


    @Retention(RetentionPolicy.SOURCE)
    private @interface FileType {
    }

    @NonNull
    private final File mFileToUpload;
    @NonNull
    private final String mUuid;
    /**
     * Read once at construction and sent as the total size in every Content-Range.
     */
    private final long mFileLength;

    /**
     * Offset the server already holds, written by getFileStatus and read by both upload methods,
     * so the GET must run first.
     */
    private int mStartByteIndex;
    @FileType
    private int mFileType;

    public AirTrafficUploader(@NonNull File fileToUpload, @NonNull String uuid,
                              @FileType int fileType) {
        mFileToUpload = fileToUpload;
        mUuid = uuid;
        mFileLength = mFileToUpload.length();
        mFileType = fileType;
    }

    @UploadFileStatusResponse
    public int uploadFile() {
        // With an empty uuid no request is made and UPLOAD_ERROR is returned.
        @UploadFileStatusResponse int statusResponse = UPLOAD_ERROR;
        if (!TextUtils.isEmpty(mUuid)) {
            @GetStatusResponse int getStatusResponse = getFileStatus();
            switch (getStatusResponse) {
                case FILE_ALREADY_UPLOADED:
                    statusResponse = FILE_UPLOADED;
                    break;
                case FILE_PARTIALLY_UPLOADED:
                // Partial and fresh uploads share one path; only mStartByteIndex differs between
                // them.
                case FILE_NOT_UPLOADED:
                    statusResponse = uploadFileMultiPart();
                    break;
                case GET_ERROR:
                default:
                    break;
            }
            Log.w(TAG, "upload file "+ mFileToUpload.getName() + ", UUID " +mUuid + ", statusResponse " + statusResponse);
        }
        return statusResponse;
    }

    @UploadFileStatusResponse
    private int uploadFileMultiPart() {
        @UploadFileStatusResponse int statusResponse = UPLOAD_ERROR;
        // The MD5 covers the whole file and is sent unchanged with every chunk, not per chunk;
        // without it nothing is sent and UPLOAD_ERROR is returned.
        String md5 = getMd5FromFile(mFileToUpload);
        if (md5 != null) {
            int index = 0;
            BufferedInputStream bufferedInputStream = null;
            try {
                bufferedInputStream = new BufferedInputStream(new FileInputStream(mFileToUpload));
                // Resumes at the server's offset; index then counts chunks from that point.
                bufferedInputStream.skip(mStartByteIndex);
                byte[] bytes = new byte[BUFFER_SIZE];
                int filePartLength;
                do {
                    // Reads are capped at available(), so at end of file a zero-length part is
                    // still posted; the loop ends on the first response other than 201, or on a
                    // read failure.
                    filePartLength = getNextFilePart(bufferedInputStream, bytes, bytes.length);
                    if (filePartLength >= 0) {
                        statusResponse = uploadFilePart(md5, bytes, filePartLength, index);
                        index++;
                    } else {
                        statusResponse = UPLOAD_ERROR;
                    }

                } while (statusResponse == FILE_PART_UPLOADED);
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (bufferedInputStream != null) {
                    try {
                        bufferedInputStream.close();
                    } catch (IOException ignored) {
                    }
                }
            }
        }
        return statusResponse;
    }


    @UploadFileStatusResponse
    private int uploadFilePart(@NonNull String md5, @NonNull byte[] file, int fileLength, int index) {
        @UploadFileStatusResponse int statusResponse = UPLOAD_ERROR;

        HttpURLConnection urlConnection = null;

        DataOutputStream wr = null;


        try {
            URL url = new URL(UPLOAD_URL);
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setConnectTimeout(UPLOAD_CONNECTION_TIMEOUT_MS);
            urlConnection.setReadTimeout(UPLOAD_READ_TIMEOUT_MS);
            urlConnection.setRequestMethod("POST");
            urlConnection.setDoOutput(true);
            urlConnection.setUseCaches(false);


            setCommonRequestProperties(urlConnection);

            urlConnection.setRequestProperty("Content-Type", HEADER_VALUE_APP_OCTET_STREAM);
            urlConnection.setRequestProperty("Content-MD5", md5);
            urlConnection.setRequestProperty("Content-Disposition", HEADER_VALUE_ATTACHEMENT + "; " + HEADER_VALUE_FILENAME + "=\"" + mUuid + "\"");
            urlConnection.setRequestProperty("Content-Length", "" + fileLength);
            // Chunk offsets assume every earlier chunk held exactly BUFFER_SIZE bytes; for example
            // start 8192, index 2 and 100 bytes give "bytes=16384-16483/" plus the file length.
            urlConnection.setRequestProperty("Content-Range",
                    String.format(Locale.US, "bytes=%d-%d/%d",
                            mStartByteIndex + index * BUFFER_SIZE,
                            mStartByteIndex + index * BUFFER_SIZE + fileLength - 1,
                            mFileLength));

            wr = new DataOutputStream(urlConnection.getOutputStream());
            wr.write(file, 0, fileLength);

            // Closed and set to null before the response is read, so the finally block does not
            // close it a second time.
            wr.close();
            wr = null;

            int responseCode = urlConnection.getResponseCode();
            // Any other code, 400 included, leaves UPLOAD_ERROR and stops the chunk loop.
            switch (responseCode) {
                case OK:
                case FORBIDDEN_CREATED:
                    statusResponse = FILE_UPLOADED;
                    break;
                case CREATED:
                    statusResponse = FILE_PART_UPLOADED;
                    break;
                case NOT_ACCEPTABLE:
                    statusResponse = UPLOAD_ERROR_DISMISS;
                    break;
            }
        } catch (IOException e) {
            e.printStackTrace();

        } finally {
            if (wr != null) {
                try {
                    wr.close();
                } catch (IOException ignored) {
                }
            }
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        return statusResponse;
    }


    @GetStatusResponse
    private int getFileStatus() {
        @GetStatusResponse int statusResponse = GET_ERROR;
        HttpURLConnection urlConnection = null;
        try {
            URL url = new URL(UPLOAD_URL);
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setConnectTimeout(UPLOAD_CONNECTION_TIMEOUT_MS);
            urlConnection.setReadTimeout(UPLOAD_READ_TIMEOUT_MS);
            urlConnection.setRequestMethod("GET");

            setCommonRequestProperties(urlConnection);

            int responseCode = urlConnection.getResponseCode();
            switch (responseCode) {
                // file already fully uploaded :
            case FORBIDDEN_CREATED:
                    statusResponse = FILE_ALREADY_UPLOADED;
                    break;
                    // get start byte index or return error :
                case OK:
                    String rangeString = urlConnection.getHeaderField(HEADER_FIELD_RANGE);
                    if (!TextUtils.isEmpty(rangeString)) {
                        // Takes the part before '-' in the second space-separated token, so a
                        // header "bytes 1024-4095" yields 1024; a malformed header throws and is
                        // caught below.
                        String[] rangeArray = rangeString.split(" ")[1].split("-");
                        String startRange = rangeArray[0];
                        mStartByteIndex = Integer.valueOf(startRange);
                        if (mStartByteIndex > 0) {
                            // some bytes already uploaded
                            statusResponse = FILE_PARTIALLY_UPLOADED;
                        } else {
                            // start from the beginning :
                            statusResponse = FILE_NOT_UPLOADED;
                        }
                    } else {
                        // No Range header means nothing is stored yet, so the upload starts at
                        // byte 0.
                        mStartByteIndex = 0;
                        statusResponse = FILE_NOT_UPLOADED;
                    }
                    break;
            }

        } catch (NumberFormatException | IndexOutOfBoundsException | NullPointerException | IOException e) {
            // Any parse failure, missing token or I/O error ends as GET_ERROR, which uploadFile
            // reports as UPLOAD_ERROR; mStartByteIndex keeps whatever value it had.
            e.printStackTrace();
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        return statusResponse;
    }

    private void setCommonRequestProperties(@NonNull HttpURLConnection urlConnection) {
        urlConnection.setRequestProperty(HEADER_SESSION_ID, mUuid);
        urlConnection.setRequestProperty(HEADER_X_PARROT_FILE_TYPE, getFileTypeString());
        urlConnection.setRequestProperty(HEADER_X_PARROT_DEVICE_MODEL, Build.MODEL);
        urlConnection.setRequestProperty(HEADER_X_PARROT_DEVICE_OS, HEADER_VALUE_ANDROID + Build.VERSION.RELEASE);
        urlConnection.setRequestProperty(HEADER_X_PARROT_APP_NAME, BuildConfig.APPLICATION_ID);
        urlConnection.setRequestProperty(HEADER_X_PARROT_APP_VERSION, BuildConfig.VERSION_NAME);
    }

    @Nullable
    public static String getMD5FromString(@NonNull String inString) {
        MessageDigest md;
        String md5 = null;
        try {
            md = MessageDigest.getInstance(DIGEST_MD5);
            byte[] inBytes = inString.getBytes();
            md.update(inBytes, 0, inBytes.length);
            md5 = new BigInteger(1, md.digest()).toString(HEXADECIMAL_BASE);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        if (md5 != null) {
            // BigInteger drops leading zero bytes, so the hex is left-padded with '0' back to 32
            // characters.
            md5 = String.format("%32s", md5).replace(' ', '0').toUpperCase();
        }

        return md5;
    }

    @Nullable
    private String getFileTypeString() {
        String typeString = "";

        switch (mFileType) {
            case TYPE_BBOX:
                typeString = HEADER_VALUE_BBOX;
                break;
            case TYPE_PUD:
                typeString = HEADER_VALUE_PUD;
                break;
        }

        return typeString;
    }

    @Nullable
    private String getMd5FromFile(@NonNull File updateFile) {

        String md5 = null;

        byte[] bytes = new byte[BUFFER_SIZE];
        int numBytes;
        MessageDigest digest = null;
        InputStream inputStream = null;
        try {
            digest = MessageDigest.getInstance(DIGEST_MD5);
            inputStream = new FileInputStream(updateFile);
            // Stops when read returns 0 or -1.
            while ((numBytes = inputStream.read(bytes)) > 0) {
                digest.update(bytes, 0, numBytes);
            }
            byte[] digestBytes = digest.digest();

            BigInteger bi = new BigInteger(1, digestBytes);

            md5 = bi.toString(HEXADECIMAL_BASE);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        if (md5 != null) {
            // Padded the same way as getMD5FromString but left in lowercase.
            md5 = String.format("%32s", md5).replace(' ', '0');
        }

        return md5;
    }

    /**
     * Returns the number of bytes read, or -1 on an I/O error, which the caller turns into
     * UPLOAD_ERROR.
     */
    private int getNextFilePart(@NonNull BufferedInputStream bufferedInputStream, @NonNull byte[] buffer, int numberOfBytes) {
        int numberOfBytesRead = -1;
        try {
            int numberOfBytesToRead;
            int available = bufferedInputStream.available();
            if (available < numberOfBytes) {
                numberOfBytesToRead = available;
            } else {
                numberOfBytesToRead = numberOfBytes;
            }
            numberOfBytesRead = bufferedInputStream.read(buffer, 0, numberOfBytesToRead);

        } catch (IOException e) {
            e.printStackTrace();
        }

        return numberOfBytesRead;
    }
}
