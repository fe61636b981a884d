package com.EvreTra.TimeSheet.sync;

import android.content.Context;

import com.EvreTra.R;

/**
 * Asks the server, with the read token, for what the screens need before the first entry:
 * projects, tasks, configuration (valid workplaces, non-attendance reasons, the three locks),
 * unlocked dates and swipe hours. TimesheetResponseHandler stores the answers.
 */
public class InitialSetupWorker {

    private final Context context;

    public InitialSetupWorker(Context context) {
        this.context = context;
    }

    public void fetchInitialData() {
        TimesheetSyncClient client = new TimesheetSyncClient(context);
        client.read(context.getString(R.string.PROJECTS_API), "getProjects");
        client.read(context.getString(R.string.TASKS_API), "getTasks");
        client.read(context.getString(R.string.CONFIGURATION_API), "getConfiguration");
        client.read(context.getString(R.string.UNLOCKED_TIMESHEET_API), "getUnlockedTimesheet");
        client.read(context.getString(R.string.SWIPE_HOURS_API), "swipeHours");
    }
}
