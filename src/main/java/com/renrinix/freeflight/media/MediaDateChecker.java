package com.renrinix.freeflight.media;

import android.support.annotation.NonNull;

import com.renrinix.arsdk.ardatatransfer.ARDataTransferMedia;

import java.io.File;
import java.text.ParseException;
import java.util.Date;

/**
 * Gives a downloaded media file the date the drone recorded it at, so that the phone's gallery
 * orders it by shooting time and not by download time. A drone whose clock was never set dates its
 * media around 1970: such a date is not applied and the file keeps its download time.
 */
public class MediaDateChecker {

    /** 2000-01-01T00:00:00Z: anything older comes from a drone clock that was not set. */
    private static final long OLDEST_VALID_DATE = 946684800000L;

    public void changeMediaDateIfNeeded(@NonNull ARDataTransferMedia media) {
        String mediaDate = media.getDate();
        if (mediaDate == null || media.getFilePath() == null) {
            return;
        }
        try {
            Date date = ParrotDateFormatter.toDate(mediaDate);
            if (date.getTime() >= OLDEST_VALID_DATE) {
                File file = new File(media.getFilePath());
                if (file.exists()) {
                    file.setLastModified(date.getTime());
                }
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }
}
