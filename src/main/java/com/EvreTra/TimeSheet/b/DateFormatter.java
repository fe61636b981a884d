package com.EvreTra.TimeSheet.b;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateFormatter {
    /** Formats the date to the text which is used in the ui for displaying. */
    public static String formatDate(Date date) {
        SimpleDateFormat sdf = new SimpleDateFormat("dd MMMM yyyy");
        return sdf.format(date);
    }
}
