/*
 * Parses timestamps made of a date, a literal T, a compact hhmmss time and a numeric zone offset
 * into Date, using one shared SimpleDateFormat.
 */
package com.renrinix.freeflight.media;

import android.support.annotation.NonNull;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ParrotDateFormatter {


    // Format example: "2016-08-25T132740+0200"
    private static final SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HHmmssZ");

    public static Date toDate(@NonNull String date) throws ParseException {
        // Throws ParseException when the start of the text does not match the pattern; text left
        // over after a match is ignored.
        return formatter.parse(date);
    }

}
