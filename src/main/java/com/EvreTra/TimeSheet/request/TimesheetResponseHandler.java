/*
 * dispatchResponse parses the answer text as JSON, then switches on the action key to pick one
 * branch. Sign-in answers save flags and move on through openNext. Token answers save a token and
 * its validity day. Ticket answers go to storeTicket, and list answers are written into the local
 * database or into shared preferences. The tempId argument is used only by the ticket branch, to
 * find the local row. If an answer lacks a field a branch reads, JSONException stops that branch
 * partway and is only printed, so anything written before that point stays.
 */
package com.EvreTra.TimeSheet.request;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;

import com.EvreTra.DemoSlider;
import com.EvreTra.LdapAuthentication;
import com.EvreTra.LoginActivity;
import com.EvreTra.MobileVerification;
import com.EvreTra.R;
import com.EvreTra.SetupPrivatePin;
import com.EvreTra.TimeSheet.ConstantValues.AppConstants;
import com.EvreTra.TimeSheet.TimesheetApprovalTimesheetView;
import com.EvreTra.TimeSheet.database.TimeSheetDatabaseHelper;
import com.EvreTra.TimeSheet.f.TokenRequester;
import com.EvreTra.utils.DialogUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;

/**
 * Stores the server's answers, by the key ServerRequest gives each action. It runs on Volley's
 * network thread, so screens are opened on the main thread. A refusal the app must see comes as a
 * 2xx answer: {"verified": false}, {"authenticated": false}, {"registered": false}, an OAuth
 * {"error": ...}, or {"non_field_errors": [...]} for a ticket.
 */
public class TimesheetResponseHandler {

    /**
     * A body that is not a JSON object fails at the parse, and nothing is stored.
     */
    public static void dispatchResponse(String key, String result, Context context, int tempId) {
        try {
            JSONObject answer = new JSONObject(result);
            TimeSheetDatabaseHelper database = TimeSheetDatabaseHelper.getInstance(context);
            // A key with no case falls to default and is ignored.
            switch (key) {
                case "authenticateUser":
                    // optBoolean yields false when the field is absent, so an answer without
                    // verified counts as a refusal and nothing is saved.
                    if (answer.optBoolean("verified")) {
                        AppConstants.saveUserName(context, answer.getString("username"));
                        AppConstants.savePhoneNumber(context, answer.getString("phone_number"));
                        AppConstants.saveSimSerial(answer.getString("sim_serial"), context);
                        AppConstants.saveMobileAuthenticated(true, context);
                        // The timer is static and may never have been started, hence the null
                        // check. It is cancelled before the screen is left.
                        if (MobileVerification.resendTimer != null)
                            MobileVerification.resendTimer.cancel();
                        openNext(context, LdapAuthentication.class);
                    }
                    break;
                case "ldapAuthenticationResponse":
                    // A refusal leaves the flag unset, and LdapAuthentication's timer reports it.
                    if (answer.optBoolean("authenticated")) {
                        AppConstants.saveUserName(context, answer.getString("username"));
                        AppConstants.saveLdapAuthenticated(true, context);
                        if (AppConstants.isForgotPinClicked(context)) {
                            // Forgot PIN: LoginActivity routes on to setting a new PIN.
                            AppConstants.saveForgotPinClicked(false, context);
                            AppConstants.savePinSet(false, context);
                            openNext(context, LoginActivity.class);
                        } else {
                            openNext(context, SetupPrivatePin.class);
                        }
                    }
                    break;
                case "SetupPrivatePin":
                    if (answer.optBoolean("registered")) {
                        AppConstants.savePinSet(true, context);
                        // The server grants tokens for the PIN it now holds.
                        new TokenRequester(context).requestTokens();
                        openNext(context, LoginActivity.class);
                    }
                    break;
                case "getAccessTokenRead":
                case "getAccessTokenWrite":
                    // Without access_token, for example an OAuth error answer, neither the token
                    // nor the validity changes, so the old values stay.
                    if (answer.has("access_token")) {
                        if (key.equals("getAccessTokenRead"))
                            AppConstants.saveReadToken(context, answer.getString("access_token"));
                        else
                            AppConstants.saveWriteToken(context, answer.getString("access_token"));
                        // One validity value covers both tokens, and each token answer overwrites
                        // it with today's formatted date.
                        AppConstants.saveValidity(context, DialogUtils.getValidityValue());
                    }
                    break;
                case "saveTicket":
                case "submitTicket":
                case "updateTicket":
                case "deleteTicket":
                    storeTicket(key, answer, result, context, database, tempId);
                    break;
                case "getProjects":
                    JSONArray projects = answer.getJSONArray("projects");
                    for (int i = 0; i < projects.length(); i++) {
                        HashMap<String, String> project = new HashMap<>();
                        // project_id is turned into text because insertProject takes a map of
                        // strings.
                        project.put("project_id", String.valueOf(projects.getJSONObject(i).getInt("project_id")));
                        project.put("project_name", projects.getJSONObject(i).getString("project_name"));
                        database.insertProject(project);
                    }
                    break;
                case "getTasks":
                    JSONArray tasks = answer.getJSONArray("tasks");
                    for (int i = 0; i < tasks.length(); i++) {
                        JSONObject task = tasks.getJSONObject(i);
                        HashMap<String, String> row = new HashMap<>();
                        // These six columns are copied as strings. A task missing any of them
                        // throws and ends the loop, and the tasks inserted before it remain.
                        for (String column : new String[]{"project_name", "ticket_status", "ticket_summary", "ticket_type", "ticket_owner", "ticket_reporter"})
                            row.put(column, task.getString(column));
                        row.put("ticket_id", String.valueOf(task.getInt("ticket_id")));
                        // ticket_reasons arrives as an array and is stored joined, so ["A","B"]
                        // becomes A,B.
                        row.put("ticket_reasons", join(task.getJSONArray("ticket_reasons")));
                        database.insertTask(row);
                    }
                    break;
                // All five values go into one editor and are written by apply. A missing field
                // throws while the chain is still being built, before apply, so no partial
                // configuration is saved.
                case "setConfiguration":
                    // Read straight from these preferences by EntryValidator, TimesheetEntryClass,
                    // TimesheetSettings and TimesheetViewClass.
                    context.getSharedPreferences(context.getString(R.string.SHARED_PREFERENCES), Context.MODE_PRIVATE).edit()
                            .putString("valid_workplace", join(answer.getJSONArray("valid_workplaces")))
                            .putString("non_attendance_reasons", join(answer.getJSONArray("non_attendance_reasons")))
                            .putInt("submission_lock", answer.getInt("submission_lock"))
                            .putInt("autoapproval_lock", answer.getInt("autoapproval_lock"))
                            .putInt("rejection_submission_lock", answer.getInt("rejection_submission_lock"))
                            .apply();
                    break;
                case "getUnlockedTimesheet":
                    JSONArray dates = answer.getJSONArray("unlocked_dates");
                    // Copied into a String array because saveUnlockedDates takes one. An empty
                    // list saves an empty array.
                    String[] unlocked = new String[dates.length()];
                    for (int i = 0; i < dates.length(); i++)
                        unlocked[i] = dates.getString(i);
                    AppConstants.saveUnlockedDates(context, unlocked);
                    break;
                case "swipeHours":
                    JSONArray swipes = answer.getJSONArray("swipes");
                    for (int i = 0; i < swipes.length(); i++) {
                        JSONObject swipe = swipes.getJSONObject(i);
                        HashMap<String, String> row = new HashMap<>();
                        row.put("swiped_date", String.valueOf(swipe.getLong("swiped_date")));
                        row.put("swiped_in", swipe.getString("swiped_in"));
                        row.put("swiped_out", swipe.getString("swiped_out"));
                        row.put("swiped_hours", swipe.getString("swiped_hours"));
                        // Looks the day up by its epoch value to choose between update and insert,
                        // so a day sent again replaces its swipes instead of adding a second row.
                        Cursor existing = database.queryBySwipedDate("swipedHours_table", "id", swipe.getLong("swiped_date"));
                        if (existing != null && existing.moveToFirst()) {
                            // The existing row's id goes into the map so that updateSwipedHours
                            // targets that row.
                            row.put("id", existing.getString(0));
                            database.updateSwipedHours(row);
                        } else {
                            database.insertSwipedHours(row);
                        }
                        // Closed in both branches. A null cursor is treated the same as no row.
                        if (existing != null)
                            existing.close();
                    }
                    // The last answer of the first login's setup moves the login screen on.
                    if (context instanceof LoginActivity && LoginActivity.isActive) {
                        // The failed PIN count restarts at zero once the setup chain has finished.
                        AppConstants.setFailedPinAttempts(0);
                        openNext(context, DemoSlider.class);
                    }
                    break;
                case "getTimesheetList":
                    storeTimesheets(answer.getJSONArray("timesheets"), database);
                    break;
                case "getEmployeeList":
                    JSONArray employees = answer.getJSONArray("employees");
                    // The whole table is cleared first, so it ends up holding exactly this answer.
                    // An empty array leaves it empty.
                    database.getWritableDatabase().delete("employeeList_table", null, null);
                    for (int i = 0; i < employees.length(); i++) {
                        ContentValues employee = new ContentValues();
                        employee.put("employee_name", employees.getJSONObject(i).getString("employee_name"));
                        employee.put("employee_hours_worked", employees.getJSONObject(i).getDouble("employee_hours_worked"));
                        database.getWritableDatabase().insert("employeeList_table", null, employee);
                    }
                    break;
                case "getEmployeeTimesheetList":
                    storeEmployeeTimesheets(answer, database);
                    // Refreshes the view only when the requesting context is that screen and is
                    // not yet destroyed. showEntries is posted to the screen's own handler rather
                    // than run here on the network thread.
                    if (context instanceof TimesheetApprovalTimesheetView && !((Activity) context).isDestroyed())
                        ((TimesheetApprovalTimesheetView) context).handler.post(((TimesheetApprovalTimesheetView) context).showEntries);
                    break;
                default:
                    break;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * A ticket the server took gets its server id and status and is marked synced; a deleted one
     * is removed. A refused one stays unsynced, and the refusal becomes a notification.
     */
    private static void storeTicket(String key, JSONObject answer, String result, Context context,
                                    TimeSheetDatabaseHelper database, int tempId) throws JSONException {
        // non_field_errors marks a refusal even inside a 2xx answer. The whole raw answer text
        // becomes the notification message.
        if (answer.has("non_field_errors")) {
            HashMap<String, String> notification = new HashMap<>();
            notification.put("title", "Timesheet entry not accepted");
            notification.put("message", result);
            notification.put("isShowed", "0");
            notification.put("temp_id", String.valueOf(tempId));
            // Stays 0 when no local row carries this temp id or the cursor is null.
            int serverId = 0;
            Cursor row = database.queryWhere("timesheet_table", new String[]{"id"}, new String[]{"temp_id"},
                    new String[]{String.valueOf(tempId)}, false, null);
            if (row != null) {
                if (row.moveToFirst())
                    serverId = row.getInt(0);
                row.close();
            }
            notification.put("timesheet_id", String.valueOf(serverId));
            database.insertNotification(notification, context);
        } else if (key.equals("deleteTicket")) {
            // A deleted ticket is removed by its temp id, without reading any field of the answer.
            database.deleteTimesheet(context, tempId);
        } else {
            // Read before the row is touched, so an answer without timesheet_id throws and leaves
            // the row unsynced.
            int serverId = answer.getInt("timesheet_id");
            // Marked synced first, so the sync chain never takes the row for one to update.
            database.markTimesheetSynced(tempId);
            database.setTimesheetId(tempId, serverId);
            // The status is set by server id, so it depends on setTimesheetId having just written
            // that id to the row.
            database.setTicketStatus(answer.getInt("ticket_time_status"), serverId);
        }
    }

    /** New server rows are added as synced; synced local copies follow the server. */
    private static void storeTimesheets(JSONArray timesheets, TimeSheetDatabaseHelper database) throws JSONException {
        for (int i = 0; i < timesheets.length(); i++) {
            JSONObject sheet = timesheets.getJSONObject(i);
            // The server id is also the key matched against the local id column below.
            String serverId = String.valueOf(sheet.getInt("timesheet_id"));
            String status = String.valueOf(sheet.getInt("ticket_time_status"));
            HashMap<String, String> row = new HashMap<>();
            row.put("timesheet_id", serverId);
            row.put("project_name", sheet.getString("project_name"));
            row.put("ticket_id", String.valueOf(sheet.getInt("ticket_id")));
            row.put("workplace", sheet.getString("workplace"));
            row.put("reason", sheet.getString("reason"));
            row.put("seconds_worked", String.valueOf(sheet.getDouble("seconds_worked")));
            row.put("comments", sheet.getString("comments"));
            row.put("worker", sheet.getString("employee"));
            row.put("worked_on", String.valueOf(sheet.getLong("date_worked")));
            row.put("time_enrolled", String.valueOf(sheet.getLong("time_enrolled")));
            row.put("modified_on", String.valueOf(sheet.getLong("modified_on")));
            // Both modification columns take the server's modified_on value.
            row.put("modified", String.valueOf(sheet.getLong("modified_on")));
            row.put("ticket_status", status);
            // The same status fills both status columns.
            row.put("ticket_time_status", status);
            row.put("deleted_offline", "0");
            row.put("submitted_offline", "0");
            row.put("isSynced", "1");
            Cursor local = database.queryWhere("timesheet_table", new String[]{"temp_id", "isSynced"},
                    new String[]{"id"}, new String[]{serverId}, false, null);
            // Only a null cursor leads to an insert. A non-null cursor updates at most its first
            // row, and only when isSynced (column 1) is 1.
            if (local == null) {
                database.insertTimesheet(row);
            } else {
                // A local change not yet sent is kept.
                if (local.moveToFirst() && local.getInt(1) == 1)
                    database.updateTimesheet(local.getInt(0), row);
                local.close();
            }
        }
    }

    /** Replaces the employee's rows of the approval table with the server's list. */
    private static void storeEmployeeTimesheets(JSONObject answer, TimeSheetDatabaseHelper database) throws JSONException {
        String employee = answer.getString("employee");
        JSONArray timesheets = answer.getJSONArray("timesheets");
        // Deletes only this employee's rows, so other employees' rows stay, and then rebuilds this
        // employee's rows from the answer.
        database.getWritableDatabase().delete("approval_employee_timesheet_table", "worker = ?", new String[]{employee});
        for (int i = 0; i < timesheets.length(); i++) {
            JSONObject sheet = timesheets.getJSONObject(i);
            ContentValues row = new ContentValues();
            // The server's timesheet_id becomes the row id in this table.
            row.put("id", sheet.getInt("timesheet_id"));
            row.put("project_name", sheet.getString("project_name"));
            row.put("ticket_id", sheet.getInt("ticket_id"));
            row.put("ticket_summary", sheet.getString("ticket_summary"));
            row.put("workplace", sheet.getString("workplace"));
            row.put("reason", sheet.getString("reason"));
            row.put("seconds_worked", sheet.getDouble("seconds_worked"));
            row.put("comments", sheet.getString("comments"));
            row.put("worker", employee);
            row.put("worked_on", sheet.getLong("date_worked"));
            row.put("modified_on", sheet.getLong("modified_on"));
            row.put("ticket_status", sheet.getInt("ticket_time_status"));
            database.getWritableDatabase().insert("approval_employee_timesheet_table", null, row);
        }
    }

    /** The comma-separated form the app keeps lists in. */
    private static String join(JSONArray values) throws JSONException {
        StringBuilder joined = new StringBuilder();
        for (int i = 0; i < values.length(); i++)
            joined.append(i == 0 ? "" : ",").append(values.getString(i));
        return joined.toString();
    }

    /** Opens the next sign-in screen on the main thread and closes the one that asked. */
    private static void openNext(final Context context, final Class<?> screen) {
        // Posted to the main looper because the caller runs on the network thread, and screens are
        // started there.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // An Activity is replaced through openActivity, which also finishes it. Any other
                // context needs FLAG_ACTIVITY_NEW_TASK to start a screen.
                if (context instanceof Activity)
                    DialogUtils.openActivity((Activity) context, screen);
                else
                    context.startActivity(new Intent(context, screen).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            }
        });
    }
}
