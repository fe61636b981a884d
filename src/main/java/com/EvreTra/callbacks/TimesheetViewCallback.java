package com.EvreTra.callbacks;

/**
 * How a week page of the calendar tells the week view which day was picked.
 */
public interface TimesheetViewCallback {

    /** dateColumn is the 1-based day of the week (1 Sunday ... 7 Saturday). */
    void onDayChanged(int dateColumn);

    /** currentDate is the picked date as the week view formats it. */
    void onDateSelected(String currentDate);
}
