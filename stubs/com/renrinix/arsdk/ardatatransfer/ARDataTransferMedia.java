/*
 * Stand-in for the drone SDK's data transfer library (ardatatransfer): one file of the drone's
 * media folder. Its file path is the drone-side file until the downloader has copied it, then the
 * local copy.
 */
package com.renrinix.arsdk.ardatatransfer;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ARDataTransferMedia {

    /** The drone names its media <product>_<date>_<uuid>.<ext>, the date as 2016-08-25T132740+0200. */
    private static final Pattern DATE_IN_NAME = Pattern.compile("\\d{4}-\\d{2}-\\d{2}T\\d{6}[+-]\\d{4}");

    private final File remoteFile;
    private String filePath;

    ARDataTransferMedia(File remoteFile) {
        this.remoteFile = remoteFile;
        this.filePath = remoteFile.getAbsolutePath();
    }

    File getRemoteFile() {
        return remoteFile;
    }

    void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getName() {
        return remoteFile.getName();
    }

    public String getFilePath() {
        return filePath;
    }

    public long getSize() {
        return remoteFile.length();
    }

    public String getDate() {
        Matcher matcher = DATE_IN_NAME.matcher(remoteFile.getName());
        if (matcher.find()) {
            return matcher.group();
        }
        return new SimpleDateFormat("yyyy-MM-dd'T'HHmmssZ", Locale.US).format(new Date(remoteFile.lastModified()));
    }
}
