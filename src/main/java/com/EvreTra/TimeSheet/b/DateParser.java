/*
 * Parses a "dd MMMM yyyy" date string into whole epoch seconds, reading it as a date in the
 * Asia/Kolkata zone.
 */
package com.EvreTra.TimeSheet.b;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class DateParser {
    private static long cachedSeconds = 0;
    /** Parses the string date to epoch time and return back that value. */
    public static long parseDateToEpoch(String stringTypeDate) {
        try {
            SimpleDateFormat formatter = new SimpleDateFormat("dd MMMM yyyy");
            final TimeZone tzInAsiaCalcutta =
                    TimeZone.getTimeZone("Asia/Kolkata");
            // Sets the default time zone for the whole process, not just this formatter, so later
            // default-zone formatting elsewhere also uses Asia/Kolkata.
            TimeZone.setDefault(tzInAsiaCalcutta);
            formatter.setTimeZone(TimeZone.getDefault());
            Date date = formatter.parse(stringTypeDate);
            // Integer division drops milliseconds, e.g. 1500 ms gives 1; the value is also kept in
            // cachedSeconds.
            cachedSeconds = date.getTime()/1000;
            return cachedSeconds;
        } catch (Exception e) {
            // Any failure, including null or a string in another pattern, returns 0.
            return 0;
        }
    }
}
