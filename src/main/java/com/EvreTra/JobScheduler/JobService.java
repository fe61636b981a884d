/*
 * Runs timesheet upkeep as a scheduled job. onStartJob hands work to a background thread that,
 * when a sync is due and the device is online, records the sync time; for an authenticated user
 * with a PIN it refreshes tokens if they fail the check, fetches initial data and waits on a sync
 * before calling jobFinished. The upload methods form one chain, syncDeletedEntries to
 * syncSavedEntries to syncSubmittedEntries to uploadSavedEntries, each reading local rows and
 * passing them to a TimesheetSyncClient. The fields store, cursor, values and syncer are shared by
 * the whole chain, so calls on one instance must not overlap.
 */
package com.EvreTra.JobScheduler;

import android.app.job.JobParameters;
import android.content.Context;
import android.database.Cursor;

import com.EvreTra.TimeSheet.ConstantValues.AppConstants;
import com.EvreTra.TimeSheet.f.TokenRequester;
import com.EvreTra.TimeSheet.database.TimeSheetDatabaseHelper;
import com.EvreTra.TimeSheet.e.NotificationHelper;
import com.EvreTra.TimeSheet.sync.AppInitializer;
import com.EvreTra.TimeSheet.sync.InitialSetupWorker;
import com.EvreTra.TimeSheet.sync.TimesheetSyncClient;
import com.EvreTra.TimeSheet.b.DateFormatter;
import com.EvreTra.TimeSheet.b.TimeAdder;
import com.EvreTra.TimesheetViewClass;
import com.EvreTra.utils.DateUtils;
import com.EvreTra.utils.DialogUtils;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

public class JobService extends android.app.job.JobService {

    /**
     * Database helper for the upload chain; syncSavedEntries reads it without setting it, so it
     * must already hold the helper from syncDeletedEntries, syncSubmittedEntries or
     * uploadSavedEntries on this instance.
     */
    TimeSheetDatabaseHelper store;
    /**
     * Rows of the chain step now running; each step closes it before calling the next, which then
     * reassigns it.
     */
    Cursor cursor;
    /**
     * Request fields for the next remote call, rebuilt at the start of each step.
     */
    HashMap<String, String> values;
    /**
     * Client for remote calls, replaced for each row sent and again at the end of the chain.
     */
    TimesheetSyncClient syncer;

    @Override
    public boolean onStartJob(JobParameters params) {
        startSync(params);
        // Returning true tells the system the work goes on after this method returns; the thread
        // in startSync ends it with jobFinished.
        return true;
    }

    private void startSync(final JobParameters params) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // When no sync is due, the thread goes straight to jobFinished.
                if (DateUtils.isSyncDue(getApplicationContext(), new Date())) {
                    if (DialogUtils.isOnline(getApplicationContext())) {
                        // Saved before the authentication checks, so an online attempt counts as a
                        // sync even when the user is not signed in or has no PIN.
                        AppConstants.saveRecentSyncTime(getApplicationContext(), new Date());
                        if (AppConstants.isMobileAuthenticated(getApplicationContext()) && AppConstants.isLdapAuthenticated(getApplicationContext()) && AppConstants.isPinSet(getApplicationContext())) {
                            InitialSetupWorker initialSetupWorker;
                            // Tokens pass when neither holds a space and the stored validity
                            // equals DialogUtils.getValidityValue(); otherwise new tokens are
                            // requested first, and both paths then run the same initializer and
                            // worker.
                            if (!AppConstants.getReadToken(getApplicationContext()).contains(" ") && !AppConstants.getWriteToken(getApplicationContext()).contains(" ") && AppConstants.getValidity(getApplicationContext()).equals(DialogUtils.getValidityValue())) {
                                // Only the constructor's effects are wanted; the instance is not
                                // kept.
                                new AppInitializer(getApplicationContext());
                                initialSetupWorker = new InitialSetupWorker(getApplicationContext());

                            } else {
                                TokenRequester tokenRequester = new TokenRequester(getApplicationContext());
                                tokenRequester.requestTokens();
                                new AppInitializer(getApplicationContext());
                                initialSetupWorker = new InitialSetupWorker(getApplicationContext());

                            }

                            initialSetupWorker.fetchInitialData();
                            // The job ends only once the sync is done, as the system keeps the
                            // device awake until then.
                            syncNowAndWait(getApplicationContext());
                        }


                    }
                }
                // Reached on every path, including not due and offline; true asks the system to
                // reschedule the job under its backoff policy.
                jobFinished(params, true);
            }
        }).start();
        // Runs on the calling thread without waiting for the sync thread, so the weekly check and
        // the sync can overlap.
        if (DialogUtils.isPackageRunning(getApplicationContext(), "com.EvreTra")) {
            checkWeeklyHours(getApplicationContext());
        }

    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // True asks the system to reschedule when it stops the job early; the sync thread is not
        // interrupted here.
        return true;
    }

    // Tuesdays: report unsynced entries and a short previous week; Wednesdays: database maintenance
    public void checkWeeklyHours(Context context) {

        NotificationHelper notificationHelper = new NotificationHelper(context);

        if (Calendar.getInstance().get(Calendar.DAY_OF_WEEK) == Calendar.TUESDAY) {
            final TimeSheetDatabaseHelper store = TimeSheetDatabaseHelper.getInstance(context);
            // Selects rows whose isSynced is "0"; only the row count matters.
            Cursor cursor = store.queryWhere("timesheet_table",
                    new String[]{"isSynced"},
                    new String[]{"isSynced"},
                    new String[]{"0"}, false, null);
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    String title = "Timesheet not Syncked", message = "There are non syncked timesheet entries found. Please be online and sync the timesheet entries.";
                    notificationHelper.showNotification(title, message);
                }
                cursor.close();
            }
            Calendar calendar = Calendar.getInstance();
            calendar.setFirstDayOfWeek(Calendar.SUNDAY);
            // With Sunday as first day, setting DAY_OF_WEEK moves to this week's Sunday, and going
            // back 7 days gives last week's Sunday: on a Tuesday the 10th, Sunday the 8th becomes
            // the 1st.
            calendar.set(Calendar.DAY_OF_WEEK, calendar.getFirstDayOfWeek());
            calendar.add(Calendar.DATE, -7);
            TimeAdder timeAdder = new TimeAdder();
            String totalHours = "00:00";
            // Adds each day's total from last Sunday through Saturday to a colon-separated sum
            // starting at "00:00"; in the example that is days 1 to 7, leaving the calendar on the
            // 8th.
            for (int i = 0; i < 7; i++) {
                String dateHours = TimesheetViewClass.getDayTotal(DateFormatter.formatDate(calendar.getTime()), context);
                totalHours = timeAdder.addDurations(totalHours, dateHours);
                calendar.add(Calendar.DATE, 1);
            }
            // The calendar sits on this week's Sunday again, so this lands on last Sunday once
            // more (the 1st), and adding 6 below gives Saturday (the 7th) for the message.
            calendar.set(Calendar.DAY_OF_WEEK, calendar.getFirstDayOfWeek());
            calendar.add(Calendar.DATE, -7);
            String[] strTokens = totalHours.split(":");
            String pastWeekReportTitle = "Weekly Hours not met";
            String text = "The total hours required for the week from " + DateFormatter.formatDate(calendar.getTime()) + " to ";
            calendar.add(Calendar.DATE, 6);
            text += DateFormatter.formatDate(calendar.getTime()) + " is not sufficient";
            String pastWeekReportText = text;
            // Only the part before the first colon is read, so minutes are ignored: "44:59" gives
            // 44 and notifies, "45:00" does not.
            int hours = Integer.parseInt(strTokens[0]);
            if (hours < 45)
                notificationHelper.showNotification(pastWeekReportTitle, pastWeekReportText);
        } else if (Calendar.getInstance().get(Calendar.DAY_OF_WEEK) == Calendar.WEDNESDAY) {
            // Any day other than Tuesday or Wednesday does nothing beyond building the
            // notification helper.
            TimeSheetDatabaseHelper store = TimeSheetDatabaseHelper.getInstance(context);
            assert store != null;
            store.deleteOldNotifications();
        }

    }

    /**
     * When the tokens fail the check, this call only requests new tokens and does not run a sync.
     * Returns the thread that runs the sync, or null when none was started.
     */
    public Thread syncNow(Context context) {
        // Assigns the shared syncer field; the thread below reads that field when it runs, so it
        // uses whatever client the field holds at that moment.
        syncer = new TimesheetSyncClient(context);
        values = new HashMap<>();
        Thread syncThread = null;
        // Offline returns null without requesting tokens.
        if (DialogUtils.isOnline(context)) {
            if (!AppConstants.getReadToken(context).contains(" ") && !AppConstants.getWriteToken(context).contains(" ") && AppConstants.getValidity(context).equals(DialogUtils.getValidityValue())) {
                syncThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        syncer.syncPendingEntries();
                    }
                });
                syncThread.start();
            } else {
                TokenRequester tokenRequester = new TokenRequester(context);
                tokenRequester.requestTokens();
            }
        }
        return syncThread;
    }

    /**
     * Runs syncNow and waits for its sync thread, for the starts that keep the device awake only
     * until they return.
     */
    public void syncNowAndWait(Context context) {
        Thread syncThread = syncNow(context);
        if (syncThread != null)
            try {
                // An interrupt ends the wait early with a printed stack trace; the sync thread
                // keeps running.
                syncThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
    }

    /**
     * Creates remote entries for saved rows that have no server id yet, then continues the chain;
     * entered from syncDeletedEntries, which sets store first.
     */
    public void syncSavedEntries(Context context) {
        values = new HashMap<>();
        // Columns used: 0 server id, 1 ticket id, 3 seconds worked, 4 date, 5 project, 6
        // workplace, 7 reason, 9 comments, 10 temporary id; 2 and 8 are not sent.
        cursor = store.getRowsForSync("savedSync");
        if (cursor != null && cursor.getCount() >= 1) {
            if (cursor.moveToFirst()) {
                do {
                    // Online is checked per row, so a connection lost mid-loop skips every
                    // remaining row while the cursor is still walked.
                    if (DialogUtils.isOnline(context)) {
                        Cursor statusCursor = store.queryWhere("timesheet_table", new String[]{"ticket_status"}, new String[]{"temp_id"}, new String[]{String.valueOf(cursor.getInt(10))}, false, null);
                        int temporary_id = cursor.getInt(10);
                        // Rows with server id 0 are created here; rows with an id are left for
                        // uploadSavedEntries.
                        if (cursor.getInt(0) == 0) {
                            values.put("ticket_id", String.valueOf(cursor.getInt(1)));
                            values.put("employee", AppConstants.getUserName(context));
                            values.put("seconds_worked", String.valueOf(cursor.getFloat(3)));
                            values.put("date_worked", String.valueOf(cursor.getLong(4)));
                            values.put("project_name", cursor.getString(5));
                            values.put("workplace", cursor.getString(6));
                            values.put("reason", cursor.getString(7));
                            if (statusCursor != null) {
                                if (statusCursor.moveToFirst()) {
                                    // Local status 6 is sent as "7", any other as "0"; when the
                                    // status query finds no row, no status is put for this row.
                                    if (statusCursor.getInt(0) == 6) {
                                        values.put("ticket_time_status", "7");
                                    } else {
                                        values.put("ticket_time_status", "0");
                                    }
                                }
                            } else {
                                values.put("ticket_time_status", "0");
                            }

                            syncer = new TimesheetSyncClient(context);
                            values.put("comments", cursor.getString(9));
                            syncer.createRemoteEntry(values, temporary_id);

                        }
                        if (statusCursor != null)
                            statusCursor.close();
                    }
                } while (cursor.moveToNext());
            }
        }
        if (cursor != null) {
            cursor.close();
        }
        // Runs even when nothing was sent, so the chain always continues.
        syncSubmittedEntries(context);

    }

    /**
     * Submitted rows with server id 0 are submitted with status "1". Rows that already have an id
     * are resubmitted, with "8" when the local status is 6, 7 or 8.
     */
    public void syncSubmittedEntries(Context context) {
        // Set here as well, so this step works when called first.
        store = TimeSheetDatabaseHelper.getInstance(context);
        values = new HashMap<>();
        cursor = store.getRowsForSync("submittedSync");
        if (cursor != null && cursor.getCount() >= 1) {
            if (cursor.moveToFirst()) {
                do {
                    if (DialogUtils.isOnline(context)) {
                        Cursor statusCursor = store.queryWhere("timesheet_table", new String[]{"ticket_status"}, new String[]{"temp_id"}, new String[]{String.valueOf(cursor.getInt(10))}, false, null);
                        int temporary_id = cursor.getInt(10);
                        // A map of its own, so a new entry carries no timesheet_id of the row before.
                        values = new HashMap<>();

                        syncer = new TimesheetSyncClient(context);
                        // With no status row found, the submit map carries no ticket_time_status,
                        // since the map is fresh for each row.
                        if (cursor.getInt(0) == 0) {
                            values.put("ticket_id", String.valueOf(cursor.getInt(1)));
                            values.put("employee", AppConstants.getUserName(context));
                            values.put("seconds_worked", String.valueOf(cursor.getFloat(3)));
                            values.put("date_worked", String.valueOf(cursor.getLong(4)));
                            values.put("project_name", cursor.getString(5));
                            values.put("workplace", cursor.getString(6));
                            values.put("reason", cursor.getString(7));
                            values.put("ticket_time_status", "1");
                            values.put("comments", cursor.getString(9));
                            syncer.createRemoteEntry(values, temporary_id);

                        } else {
                            values.put("timesheet_id", String.valueOf(cursor.getInt(0)));
                            values.put("ticket_id", String.valueOf(cursor.getInt(1)));
                            values.put("employee", AppConstants.getUserName(context));
                            values.put("seconds_worked", String.valueOf(cursor.getFloat(3)));
                            values.put("date_worked", String.valueOf(cursor.getLong(4)));
                            values.put("project_name", cursor.getString(5));
                            values.put("workplace", cursor.getString(6));
                            values.put("reason", cursor.getString(7));
                            if (statusCursor != null) {
                                if (statusCursor.moveToFirst()) {
                                    if (statusCursor.getInt(0) == 6 || statusCursor.getInt(0) == 7 || statusCursor.getInt(0) == 8) {
                                        values.put("ticket_time_status", "8");
                                    } else {
                                        values.put("ticket_time_status", "1");
                                    }
                                }
                            } else {
                                values.put("ticket_time_status", "1");
                            }


                            values.put("comments", cursor.getString(9));
                            syncer.submitRemoteEntry(values, temporary_id);

                        }
                        if (statusCursor != null)
                            statusCursor.close();
                    }
                    try {
                        // Pauses half a second after every row, online or not, so 10 rows take at
                        // least 5 seconds.
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                } while (cursor.moveToNext());
            }
        }
        if (cursor != null) {
            cursor.close();
        }
        // Continues the chain with updates for saved rows that already have a server id.
        uploadSavedEntries(context);
    }

    /**
     * Starts the upload chain: sends deletes for rows marked deleted, then runs syncSavedEntries,
     * which relies on the store set here.
     */
    public void syncDeletedEntries(Context context) {
        store = TimeSheetDatabaseHelper.getInstance(context);
        values = new HashMap<>();
        cursor = store.getRowsForSync("deletedSync");
        if (cursor != null && cursor.getCount() >= 1) {
            if (cursor.moveToFirst()) {
                do {
                    if (DialogUtils.isOnline(context)) {
                        // Rows with server id 0 or less never reached the server, so nothing is
                        // sent for them.
                        if (cursor.getInt(0) > 0) {
                            syncer = new TimesheetSyncClient(context);
                            // Here column 0 is the server id, 1 the project name and 2 the value
                            // passed as the delete call's second argument; the map is reused, with
                            // both keys overwritten for each row.
                            values.put("timesheet_id", String.valueOf(cursor.getInt(0)));
                            values.put("project_name", cursor.getString(1));

                            syncer.deleteRemoteEntry(values, cursor.getInt(2));
                        }
                    }
                } while (cursor.moveToNext());
            }
        }
        if (cursor != null) {
            cursor.close();
        }
        syncSavedEntries(context);
    }

    /**
     * Sends updates for saved rows that already have a server id, the counterpart of
     * syncSavedEntries, then ends the chain with client-wide calls.
     */
    public void uploadSavedEntries(Context context) {
        values = new HashMap<>();
        store = TimeSheetDatabaseHelper.getInstance(context);
        cursor = store.getRowsForSync("savedSync");
        if (cursor != null && cursor.getCount() >= 1) {
            if (cursor.moveToFirst()) {
                do {
                    if (DialogUtils.isOnline(context)) {
                        Cursor statusCursor = store.queryWhere("timesheet_table", new String[]{"ticket_status"}, new String[]{"temp_id"}, new String[]{String.valueOf(cursor.getInt(10))}, false, null);
                        int temporary_id = cursor.getInt(10);
                        // Only rows with a server id above 0; the status mapping matches
                        // syncSavedEntries.
                        if (cursor.getInt(0) > 0) {
                            values.put("timesheet_id", String.valueOf(cursor.getInt(0)));
                            values.put("ticket_id", String.valueOf(cursor.getInt(1)));
                            values.put("employee", AppConstants.getUserName(context));
                            values.put("seconds_worked", String.valueOf(cursor.getFloat(3)));
                            values.put("date_worked", String.valueOf(cursor.getLong(4)));
                            values.put("project_name", cursor.getString(5));
                            values.put("workplace", cursor.getString(6));
                            values.put("reason", cursor.getString(7));
                            if (statusCursor != null) {
                                if (statusCursor.moveToFirst()) {
                                    if (statusCursor.getInt(0) == 6) {
                                        values.put("ticket_time_status", "7");
                                    } else {
                                        values.put("ticket_time_status", "0");
                                    }
                                }
                            } else {
                                values.put("ticket_time_status", "0");
                            }

                            syncer = new TimesheetSyncClient(context);
                            values.put("comments", cursor.getString(9));
                            syncer.updateRemoteEntry(values, temporary_id);

                        }
                        if (statusCursor != null)
                            statusCursor.close();
                    }
                } while (cursor.moveToNext());

            }

        }
        if (cursor != null) {
            cursor.close();
        }
        // Runs once the per-row calls are done: syncTimesheets first, then flushQueue.
        syncer = new TimesheetSyncClient(context);
        syncer.syncTimesheets();
        syncer.flushQueue();
    }
}
