/*
 * A lazily created singleton converts the date string to epoch form with DateParser and reads one
 * column of swipedHours_table for that day. The three public getters differ only in the column
 * they ask for. A missing row or a null cursor yields "00:00".
 */
package com.EvreTra.TimeSheet.swipe;

import android.content.Context;
import android.database.Cursor;

import com.EvreTra.TimeSheet.b.DateParser;
import com.EvreTra.TimeSheet.database.TimeSheetDatabaseHelper;

/**
 * Reads a day's swipe-in, swipe-out and swiped hours ("HH:MM") from swipedHours_table.
 */
public class DurationFormatter {

    private static DurationFormatter instance;

    /**
     * synchronized, so that two threads calling it first cannot each create an instance.
     */
    public static synchronized DurationFormatter getInstance() {
        if (instance == null)
            instance = new DurationFormatter();
        return instance;
    }

    public String getSwipeInDuration(String date, Context context) {
        return read("swiped_in", date, context);
    }

    public String getSwipeOutDuration(String date, Context context) {
        return read("swiped_out", date, context);
    }

    /** The swiped hours of the date, "00:00" when the day has no swipes. */
    public String getTotalDuration(String date, Context context) {
        return read("swiped_hours", date, context);
    }

    private String read(String column, String date, Context context) {
        Cursor cursor = TimeSheetDatabaseHelper.getInstance(context)
                .queryBySwipedDate("swipedHours_table", column, DateParser.parseDateToEpoch(date));
        // This default is returned unless a first row exists, and only that first matching row is
        // read.
        String value = "00:00";
        if (cursor != null) {
            if (cursor.moveToFirst())
                value = cursor.getString(0);
            cursor.close();
        }
        return value;
    }
}
