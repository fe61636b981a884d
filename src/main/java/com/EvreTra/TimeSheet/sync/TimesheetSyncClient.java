package com.EvreTra.TimeSheet.sync;

import android.content.Context;
import android.net.Uri;

import com.EvreTra.JobScheduler.JobService;
import com.EvreTra.R;
import com.EvreTra.TimeSheet.ConstantValues.AppConstants;
import com.EvreTra.TimeSheet.request.ServerRequest;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Sends timesheet entries to the server and pulls its lists. Each entry goes with the write token
 * and the entry's temp id, which TimesheetResponseHandler uses to store the answer on the row.
 */
public class TimesheetSyncClient {

    private final Context context;

    public TimesheetSyncClient(Context context) {
        this.context = context;
    }

    /** A new entry: ticket_time_status 0 or 7 saves it, 1 submits it. */
    public void createRemoteEntry(Map<String, String> params, int tempId) {
        write(R.string.SAVE_TICKET_API, "saveTicket", "POST", params, tempId);
    }

    /** Submits an entry the server has (timesheet_id), with status 1 or 8. */
    public void submitRemoteEntry(Map<String, String> params, int tempId) {
        write(R.string.SUBMIT_TICKET_API, "submitTicket", "POST", params, tempId);
    }

    public void updateRemoteEntry(Map<String, String> params, int tempId) {
        write(R.string.UPDATE_TICKET_API, "updateTicket", "PUT", params, tempId);
    }

    public void deleteRemoteEntry(Map<String, String> params, int tempId) {
        write(R.string.DELETE_TICKET_API, "deleteTicket", "POST", params, tempId);
    }

    /** Pulls the user's timesheets into timesheet_table. */
    public void syncTimesheets() {
        read(context.getString(R.string.TIMESHEET_LIST_API), "getTimesheetList");
    }

    public void syncTasks() {
        read(context.getString(R.string.TASKS_API), "getTasks");
    }

    /** Sends deleted, saved and submitted entries, then pulls the list (JobService's chain). */
    public void syncPendingEntries() {
        new JobService().syncDeletedEntries(context);
    }

    /** Ends a sync round: the sync time is saved, so the next one falls due from here. */
    public void flushQueue() {
        AppConstants.saveRecentSyncTime(context, new Date());
    }

    /** Pulls an employee's timesheets (for the signed-in manager) into the approval table. */
    public void fetchEmployeeTimesheet(String employeeName) {
        read(context.getString(R.string.EMPLOYEE_TIMESHEET_API) + "?employee=" + Uri.encode(employeeName),
                "getEmployeeTimesheetList");
    }

    void read(String url, String action) {
        send(url, action, "GET", null, AppConstants.getReadToken(context), 0);
    }

    private void write(int urlRes, String action, String method, Map<String, String> params, int tempId) {
        // A copy, because callers fill the same map again for their next entry.
        send(context.getString(urlRes), action, method, new HashMap<>(params), AppConstants.getWriteToken(context), tempId);
    }

    private void send(String url, String action, String method, Map<String, String> params, String token, int tempId) {
        Map<String, String> headers = new HashMap<>();
        headers.put("Authorization", "Bearer " + token);
        new ServerRequest(context, url, action, params, method, headers).sendRequest(tempId);
    }
}
