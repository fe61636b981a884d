/*
 * Converts between "HH:MM" duration strings and second counts, with padTwoDigits shared by both
 * directions and by other classes.
 */
package com.EvreTra.TimeSheet.b;

import android.annotation.SuppressLint;

public class TimeConverter {
    /** Converts the duration to the seconds. */
    public static float durationToSeconds(String duration) {
        String[] hoursAndMinutes = duration.split(":");
        // Example: "02:30" gives 2 + 30 / 60.0 = 2.5 hours, then 9000 seconds.
        double hours = Integer.valueOf(hoursAndMinutes[0]) + (Integer.valueOf(hoursAndMinutes[1]) / 60.0);
        return Math.round(hours * 3600.0);
    }

    /** Converts hours/seconds to the duration. */
    public static String secondsToDuration(float seconds) {
        int hours = Math.round(seconds) / 3600;
        // Example: 5430 seconds gives 5430 / 3600 = 1 hour and (5430 % 3600) / 60 = 30 minutes, so
        // "01:30".
        int minutes = Math.round(seconds % 3600) / 60;

        return padTwoDigits(hours) + ":" + padTwoDigits(minutes);
    }

    @SuppressLint("DefaultLocale")
    public static String padTwoDigits(int number) {
        // Pads to at least two digits but never truncates, so 125 stays "125".
        return String.format("%02d", number);
    }
}
