package com.EvreTra.TimeSheet.model;

/**
 * One worked_on date of the approval list (epoch seconds) and its header text.
 */
public class DateGroup {

    private final long date;
    private final String label;

    public DateGroup(long date, String label) {
        this.date = date;
        this.label = label;
    }

    public long getDate() {
        return date;
    }

    public String getLabel() {
        return label;
    }
}
