/*
 * Immutable value holder for one approval row: the constructor takes every column together with
 * the DateGroup the row is listed under, and the getters hand those values back unchanged. The
 * date and header text are not stored on the entry. They are read through the DateGroup, so every
 * entry built with the same group reports the same date and label. Nothing is validated when an
 * entry is built.
 */
package com.EvreTra.TimeSheet.model;

/**
 * One row of approval_employee_timesheet_table, with the date group it is listed under.
 */
public class TimesheetEntry {

    private final int id;
    private final String projectName;
    private final int ticketId;
    private final String taskName;
    private final String location;
    private final String reason;
    private final float duration;
    private final String comments;
    private final int status;
    private final int tempId;
    /**
     * Shared by all entries of the same worked_on date. It must be non-null, because getGroupDate
     * and getGroupLabel use it without a check.
     */
    private final DateGroup group;

    public TimesheetEntry(int id, String projectName, int ticketId, String taskName, String location,
                          String reason, float duration, String comments, int status, int tempId,
                          DateGroup group) {
        this.id = id;
        this.projectName = projectName;
        this.ticketId = ticketId;
        this.taskName = taskName;
        this.location = location;
        this.reason = reason;
        this.duration = duration;
        this.comments = comments;
        this.status = status;
        this.tempId = tempId;
        this.group = group;
    }

    public String getProjectName() {
        return projectName;
    }

    public int getTicketId() {
        return ticketId;
    }

    public String getTaskName() {
        return taskName;
    }

    public String getLocation() {
        return location;
    }

    public String getReason() {
        return reason;
    }

    /** Seconds worked. */
    public float getDuration() {
        return duration;
    }

    public String getComments() {
        return comments;
    }

    public int getStatus() {
        return status;
    }

    /**
     * Delegates to the group, so the value is the DateGroup's epoch seconds and not a field of
     * this entry.
     */
    public long getGroupDate() {
        return group.getDate();
    }

    public String getGroupLabel() {
        return group.getLabel();
    }
}
