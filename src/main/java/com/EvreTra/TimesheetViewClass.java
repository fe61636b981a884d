/*
 * Shows a five-page, Sunday-first calendar of time sheet weeks, lists the selected day's entries,
 * and lets the user swipe an entry right to submit it or left to delete it, while per-day and
 * per-week totals stay on screen. Entries are read from the local database into twelve static
 * parallel lists that feed TimesheetRecordsAdapter, and index i in every list describes the same
 * entry. A five-second poller started in onCreate reloads the day whenever onResume has raised
 * needsReload. Swipe actions wait for their undo snackbar to close before they write to the
 * database and call syncTimesheetEntry on a worker thread. loadSubmittedDates decides whether the
 * selected date may be edited, using lock settings from shared preferences and stored unlock
 * dates, and the result controls which swipes and buttons are offered.
 */
package com.EvreTra;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.design.widget.BaseTransientBottomBar;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatImageButton;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import app.transition.TransitionHelper;
import com.EvreTra.JobScheduler.JobService;
import com.EvreTra.TimeSheet.ConstantValues.AppConstants;
import com.EvreTra.TimeSheet.adapter.RecordsPagerAdapter;
import com.EvreTra.TimeSheet.adapter.TimesheetRecordsAdapter;
import com.EvreTra.TimeSheet.database.TimeSheetDatabaseHelper;
import com.EvreTra.TimeSheet.swipe.DurationFormatter;
import com.EvreTra.TimeSheet.sync.TimesheetSyncClient;
import com.EvreTra.TimeSheet.b.DateFormatter;
import com.EvreTra.TimeSheet.b.DateParser;
import com.EvreTra.TimeSheet.b.TimeAdder;
import com.EvreTra.TimeSheet.b.TimeConverter;
import com.EvreTra.callbacks.TimesheetViewCallback;
import com.EvreTra.utils.DialogUtils;
import com.infideap.drawerbehavior.AdvanceDrawerLayout;
import com.nex3z.notificationbadge.NotificationBadge;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * Activity showing the weekly view of the time sheet entries
 */

public class TimesheetViewClass extends AppCompatActivity implements TimesheetViewCallback {

    /**
     * To store whether the current activity is active or not*
     */
    public static boolean isVisible = true;

    /**
     * To check whether the need to reload the entries for current date or not
     */
    public static boolean needsReload = false;

    /**
     * When true, the settings drawer item only closes the drawer and does not start
     * TimesheetSettings again.
     */
    public static boolean isSettingsActive = false;
    /**
     * Raised by the go-to-today button just before the pager is moved back to page 4; the shown
     * code only sets it.
     */
    public static boolean isGoingToToday = false;
    /**
     * True from the start of a pull-to-refresh until one second after the reload that follows it.
     * While it is set, getSwipeDirs returns 0, so no entry can be swiped.
     */
    public static boolean isRefreshing = false;
    /**
     * Cooldown gate for pull-to-refresh. The first tick of the 60-second CountDownTimer clears it
     * and onFinish sets it again; while it is false, a pull only shows the remaining wait.
     */
    private static boolean canRefresh = true;
    /**
     * Whole seconds left in the refresh cooldown, taken from each tick as millisUntilFinished /
     * 1000, so 35400 ms gives 35. It is reset to 0 when the timer ends.
     */
    private static long refreshSeconds = 0;

    /**
     * To store the project names of the entries*
     */
    static ArrayList<String> projectNames;

    /**
     * To store the ticket titles of the entries
     */
    static ArrayList<String> ticketTitles;

    /**
     * To store durations of the entries*
     */
    static ArrayList<String> durations;

    /**
     * To store workplace details of the entries
     */
    static ArrayList<String> workplaces;

    /**
     * To store the reason details of the entries*
     */
    static ArrayList<String> reasons;

    /**
     * To store the comments of the entries*
     */
    static ArrayList<String> comments;

    /**
     * To store the ticket status codes of the entries*
     */
    static ArrayList<Integer> ticketStatusCodes;

    /**
     * To store the temporary ids of the time sheet entries
     */
    static ArrayList<Integer> tempIds;

    /**
     * Server ids of the listed entries. loadEntriesForDate treats a value above 0 that is already
     * present as a repeat of an earlier row. These lists, like the ones above, are parallel:
     * loadEntriesForDate appends to all twelve together, so one index names one entry in each.
     */
    static ArrayList<Integer> timesheetIds;
    /**
     * Display strings from formatModifiedOn: time of day for entries changed today, month and day
     * otherwise.
     */
    static ArrayList<String> modifiedTimes;
    /**
     * isSynced values of the entries. On a date that is not editable, a value other than 0 blocks
     * swiping that row.
     */
    static ArrayList<Integer> syncFlags;
    /**
     * Statuses read from task_table for each entry's ticket; the value "closed" makes getSwipeDirs
     * refuse the swipe.
     */
    static ArrayList<String> ticketStatuses;

    /**
     * Used by refreshTotals to add duration strings. bindViews creates it just before its own
     * refreshTotals call, which needs it.
     */
    static TimeAdder totalCalculator;

    /**
     * Day whose entries are listed. loadSubmittedDates parses it with the pattern dd MMMM yyyy;
     * the empty initial value fails that parse, the error is caught, and editability is left
     * unchanged.
     */
    public static String selectedDate = "";
    AdvanceDrawerLayout drawerLayout;
    /**
     * The seven per-day total labels, Sunday first. They are static so the static updateWeekTotals
     * can reach them, and that method looks them up again in whatever activity it is given.
     */
    @SuppressLint("StaticFieldLeak")
    static TextView dayTotalView1;
    @SuppressLint("StaticFieldLeak")
    static TextView dayTotalView2;
    @SuppressLint("StaticFieldLeak")
    static TextView dayTotalView3;
    @SuppressLint("StaticFieldLeak")
    static TextView dayTotalView4;
    @SuppressLint("StaticFieldLeak")
    static TextView dayTotalView5;
    @SuppressLint("StaticFieldLeak")
    static TextView dayTotalView6;
    @SuppressLint("StaticFieldLeak")
    static TextView dayTotalView7;
    /**
     * Pull-to-refresh container. onScrolled enables it only while the first row's top is at or
     * below the list's top edge.
     */
    public static SwipeRefreshLayout swipeRefresh;

    /**
     * Undo snackbar of the latest swipe. Its callbacks write the delete or submit on any dismissal
     * except the UNDO action, so dismissing it from onSwiped, onPause or onBackPressed commits the
     * pending change.
     */
    public static Snackbar pendingSnackbar;

    /**
     * Represents the notification badge
     */
    static NotificationBadge notificationBadge;

    /**
     * Opens the start drawer when tapped.
     */
    AppCompatImageButton menuButton;

    TextView drawerTimesheetMenu;
    TextView settingsMenuView;
    /**
     * Marker beside the time sheet drawer item. It and settingsCheckedBox are toggled so that only
     * one of the two shows.
     */
    private View menuCheckedBox;
    private View settingsCheckedBox;

    private Button feedbackButton;
    /**
     * Shown on every pager page except page 4, the current week; tapping it moves back to today.
     */
    TextView goToTodayView;

    private Button logoutButton;

    /**
     * To store the user name*
     */
    TextView userNameView;

    AppCompatImageButton notificationButton;

    /**
     * To store the month year of the current week
     */
    TextView currentMonthView;

    /**
     * The same pager that setupCalendar configures; the go-to-today listener moves it.
     */
    ViewPager calendarPager;

    /**
     * Shows the week total built by adding DurationFormatter.getTotalDuration for each day.
     */
    TextView weekSwipeTotalView;

    /**
     * Shows the sum of getDayTotal over the seven days of the visible page's week.
     */
    TextView weekTotalView;

    RecyclerView timesheetList;
    /**
     * Replaced by a new instance each time setupList runs.
     */
    TimesheetRecordsAdapter adapter;
    /**
     * Assigned from TimeSheetDatabaseHelper.getInstance at the start of every loadEntriesForDate.
     */
    TimeSheetDatabaseHelper database;

    FloatingActionButton addTimesheetButton;

    /**
     * Matches the value getDayTotal returns for a day with no entries. onDateSelected compares
     * against it to choose the empty layout.
     */
    String emptyTotal;

    /**
     * Epoch values of dates that stay editable whatever their age. bindViews creates the set; the
     * rest of the shown code only adds to it, from updateUnlockedDates and from the stored unlock
     * sets in loadSubmittedDates.
     */
    Set<Long> unlockedDates;

    /**
     * Rebuilt on every swipe frame in onChildDraw to paint the background and the icon.
     */
    Paint paint;

    /**
     * called when the activity is loaded newly
     *
     * @param savedInstanceState restores the previous instance state
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_timesheet_view_page);
        // Makes the status bar opaque and colours it with colorPrimaryDark.
        // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS is what lets setStatusBarColor take effect.
        Window window = this.getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(ContextCompat.getColor(this, R.color.colorPrimaryDark));
        // Light status bar mode, which gives the status bar icons a dark tint, exists only from
        // API 23 on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
        // Marks the screen as showing so the poller below is allowed to reload.
        isVisible = true;

        // bindViews must run first, because setupListeners, setupCalendar and the totals all use
        // the views and lists it assigns.
        bindViews();
        setupListeners();

        // The start drawer opens with the content scaled to 90 percent, an elevation of 20 and a
        // corner radius of 50.
        drawerLayout.setViewScale(Gravity.START, 0.9f);
        drawerLayout.setViewElevation(Gravity.START, 20.0f);
        drawerLayout.setRadius(Gravity.START, 50.0f);

        // setupCalendar sets AppConstants.currentPage to 4 before the week totals below read it,
        // so the first screen shows the current week.
        setupCalendar();

        updateWeekTotals(this, AppConstants.currentPage);

        refreshTotals();

        // Attaches the swipe handling to timesheetList, which bindViews has already found.
        setupSwipeActions();

        // Created on the UI thread, so the polling runnable runs there too.
        final Handler handler = new Handler();

        // This poller reposts itself every 5 seconds until the activity is destroyed. It does
        // work only while the activity is visible and a reload has been requested. onResume sets
        // that request, and swipe actions and onPause/onStop clear it.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {

                // Returning without reposting ends the polling chain for good.
                if (isDestroyed()) {

                    return;
                }

                if (isVisible) {

                    if (needsReload) {

                        // loadEntriesForDate rebuilds the lists and the adapter; onDateSelected
                        // then chooses between the list and the empty layout and recomputes
                        // editability.
                        loadEntriesForDate(selectedDate);
                        onDateSelected(selectedDate);
                        if (adapter != null) {
                            adapter.refreshAll();
                        }

                        // Cleared after one reload, so another reload needs onResume to ask again.
                        needsReload = false;
                    }
                }

                // Reposted every 5000 ms whatever happened above.
                handler.postDelayed(this, 5000);
            }
        }, 5000);
    }

    /**
     * Renders a drawable into a new ARGB_8888 bitmap of its intrinsic size so that
     * Canvas.drawBitmap can scale it into a rectangle. The intrinsic width and height must be
     * positive, because Bitmap.createBitmap rejects sizes of zero or less.
     */
    private Bitmap drawableToBitmap(Drawable drawable) {

        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(),
                drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(bitmap);
        // The bounds cover the whole bitmap, so the drawable fills it.
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);

        return bitmap;
    }

    /**
     * Returns the day's worked time as a duration string. It converts each matching seconds_worked
     * value with TimeConverter and adds it with a local TimeAdder. It returns "00:00" when there
     * is no row, no database or any exception, which is why emptyTotal holds that same string.
     */
    public static String getDayTotal(String date, Context context) {

        TimeAdder totalCalculator = new TimeAdder();
        TimeSheetDatabaseHelper database = TimeSheetDatabaseHelper
                .getInstance(context);
        Cursor totalCursor = null;
        String dayTotal = "00:00";

        try {

            // Rows match when worked_on equals the date's epoch and deleted_offline equals "0";
            // rows with any other deleted_offline value are left out of the total.
            if (database != null)
                totalCursor = database.queryWhere("timesheet_table",
                        new String[]{"seconds_worked"}, new String[]{
                                "worked_on", "deleted_offline"}, new String[]{
                                String.valueOf(DateParser
                                        .parseDateToEpoch(date)), "0"}, false,
                        null);

            if (totalCursor != null && totalCursor.moveToFirst()) {

                do {

                    dayTotal = totalCalculator.addDurations(dayTotal,
                            TimeConverter.secondsToDuration(totalCursor
                                    .getFloat(0)));

                } while (totalCursor.moveToNext());
            }
        } catch (Exception e) {

            // A failure partway through discards the partial sum instead of returning it.
            dayTotal = "00:00";

        } finally {

            // Closed in finally so the cursor is released on the exception path too.
            if (totalCursor != null)
                totalCursor.close();
        }

        return dayTotal;
    }

    /**
     * Sends a submitted or deleted entry to the server
     */
    private void syncTimesheetEntry(int tempId, String action) {

        // Sends the entry with this temp_id to the server. The action "submit" creates or updates
        // the entry and "delete" removes it; any other action does nothing. Both work only while
        // online, and a delete also needs a server id above 0. The two cursors are closed at the
        // end on every path.
        HashMap<String, String> params = new HashMap<>();
        TimesheetSyncClient syncClient = new TimesheetSyncClient(this);
        TimeSheetDatabaseHelper database = TimeSheetDatabaseHelper
                .getInstance(this);

        assert database != null;

        // A second query of the same row, used only to learn whether a row exists before a
        // ticket_time_status is chosen.
        Cursor statusCursor = database.queryWhere("timesheet_table",
                new String[]{"ticket_status"}, new String[]{"temp_id"},
                new String[]{String.valueOf(tempId)}, false, null);

        // The column order here fixes the indices below: 0 id, 1 ticket_id, 2 worker, 3
        // seconds_worked, 4 worked_on, 5 project_name, 6 workplace, 7 reason, 8 ticket_status, 9
        // comments.
        Cursor entryCursor = database.queryWhere("timesheet_table",
                new String[]{"id", "ticket_id", "worker", "seconds_worked",
                        "worked_on", "project_name", "workplace", "reason",
                        "ticket_status", "comments"}, new String[]{"temp_id"},
                new String[]{String.valueOf(tempId)}, false, null);

        // Nothing is sent when no row has this temp_id.
        if (entryCursor != null && entryCursor.moveToFirst()) {

            switch (action) {

                case "submit":

                    if (DialogUtils.isOnline(this)) {

                        // An id above 0 means the server already has the entry, so its id is sent
                        // and the update call is chosen further down.
                        if (entryCursor.getInt(0) > 0) {

                            params.put("timesheet_id", String.valueOf(entryCursor.getInt(0)));
                        }

                        params.put("ticket_id", String.valueOf(entryCursor.getInt(1)));
                        params.put("employee", entryCursor.getString(2));
                        params.put("seconds_worked", String.valueOf(entryCursor.getFloat(3)));
                        params.put("date_worked", String.valueOf(entryCursor.getLong(4)));
                        params.put("project_name", entryCursor.getString(5));
                        params.put("workplace", entryCursor.getString(6));
                        params.put("reason", entryCursor.getString(7));

                        String timeStatus;

                        // When the status query returned a row, entry status 6 or 7 is sent as "8"
                        // and any other status as "1". With no status cursor at all "1" is sent,
                        // and with an empty one no ticket_time_status is put.
                        if (statusCursor != null) {

                            if (statusCursor.moveToFirst()) {

                                if (entryCursor.getInt(8) == 6 || entryCursor.getInt(8) == 7) {

                                    timeStatus = "8";

                                } else {

                                    timeStatus = "1";
                                }

                                params.put("ticket_time_status", timeStatus);
                            }

                        } else {

                            timeStatus = "1";
                            params.put("ticket_time_status", timeStatus);
                        }

                        params.put("comments", entryCursor.getString(9));

                        // The same id test as above: an id of 0 or less creates a remote entry,
                        // and an id above 0 updates it.
                        if (entryCursor.getInt(0) > 0) {

                            syncClient.updateRemoteEntry(params, tempId);
                        } else {

                            syncClient.createRemoteEntry(params, tempId);
                        }
                    }

                    break;

                case "delete":

                    // Entries that never reached the server, with an id of 0 or less, have nothing
                    // to delete remotely.
                    if (DialogUtils.isOnline(this) && entryCursor.getInt(0) > 0) {

                        params.put("timesheet_id", String.valueOf(entryCursor.getInt(0)));
                        params.put("project_name", entryCursor.getString(5));
                        syncClient.deleteRemoteEntry(params, tempId);
                    }

                    break;

                default:
                    break;
            }
        }

        if (statusCursor != null) {

            statusCursor.close();
        }

        if (entryCursor != null) {

            entryCursor.close();
        }
    }

    /**
     * Colours the chosen day's total with the selected colour for columns 1 to 7, Sunday first;
     * any other column number changes no label. On page 4, the current week, the labels of days
     * after today are then greyed, so a future day picked this week ends up grey.
     */
    @Override
    public void onDayChanged(int dateColumn) {

        switch (dateColumn) {

            case 1:
                dayTotalView1.setTextColor(getResources().getColor(
                        R.color.calendar_text_color_selected));
                break;
            case 2:
                dayTotalView2.setTextColor(getResources().getColor(
                        R.color.calendar_text_color_selected));
                break;
            case 3:
                dayTotalView3.setTextColor(getResources().getColor(
                        R.color.calendar_text_color_selected));
                break;
            case 4:
                dayTotalView4.setTextColor(getResources().getColor(
                        R.color.calendar_text_color_selected));
                break;
            case 5:
                dayTotalView5.setTextColor(getResources().getColor(
                        R.color.calendar_text_color_selected));
                break;
            case 6:
                dayTotalView6.setTextColor(getResources().getColor(
                        R.color.calendar_text_color_selected));
                break;
            case 7:
                dayTotalView7.setTextColor(getResources().getColor(
                        R.color.calendar_text_color_selected));
                break;
        }

        if (AppConstants.currentPage == 4) {

            // setFirstDayOfWeek does not change DAY_OF_WEEK numbering, which runs from Sunday 1 to
            // Saturday 7 and lines up with columns 1 to 7.
            Calendar calendar = Calendar.getInstance();
            calendar.setFirstDayOfWeek(Calendar.SUNDAY);

            // Greys out the days after today
            switch (calendar.get(Calendar.DAY_OF_WEEK)) {

                // There is no break before SATURDAY, so control falls through from today's case to
                // the end. On a Wednesday (4) columns 5, 6 and 7 turn grey, and on a Saturday none
                // do.
                case Calendar.SUNDAY:

                    dayTotalView2.setTextColor(getResources().getColor(
                            R.color.md_blue_grey_100));

                case Calendar.MONDAY:

                    dayTotalView3.setTextColor(getResources().getColor(
                            R.color.md_blue_grey_100));

                case Calendar.TUESDAY:

                    dayTotalView4.setTextColor(getResources().getColor(
                            R.color.md_blue_grey_100));

                case Calendar.WEDNESDAY:

                    dayTotalView5.setTextColor(getResources().getColor(
                            R.color.md_blue_grey_100));

                case Calendar.THURSDAY:

                    dayTotalView6.setTextColor(getResources().getColor(
                            R.color.md_blue_grey_100));

                case Calendar.FRIDAY:

                    dayTotalView7.setTextColor(getResources().getColor(
                            R.color.md_blue_grey_100));

                case Calendar.SATURDAY:

                    break;

            }
        }
    }

    /**
     * Writes the seven day totals of one pager week into the day labels. The calendar starts at
     * the Sunday of the current week and moves back 7 days for each page before page 4: page 0
     * starts 28 days earlier and page 3 starts 7 days earlier, while page 4 or any other number
     * keeps the current week. context must be the Activity that holds the workedDuration labels,
     * because it is cast to Activity and the views are looked up there.
     */
    public static void updateWeekTotals(Context context, int weekNumber) {

        ArrayList<String> totals = new ArrayList<>();
        Calendar calendar = Calendar.getInstance();
        calendar.setFirstDayOfWeek(Calendar.SUNDAY);
        // Moves to the Sunday of the current week, which is the first column.
        calendar.set(Calendar.DAY_OF_WEEK, calendar.getFirstDayOfWeek());

        switch (weekNumber) {

            case 0:
                calendar.add(Calendar.DATE, -28);
                break;
            case 1:
                calendar.add(Calendar.DATE, -21);
                break;
            case 2:
                calendar.add(Calendar.DATE, -14);
                break;
            case 3:
                calendar.add(Calendar.DATE, -7);
                break;
        }

        Date date;

        // One getDayTotal query per day, Sunday to Saturday, in column order.
        for (int i = 0; i < 7; i++) {

            date = calendar.getTime();

            String dayTotal = getDayTotal(DateFormatter.formatDate(date),
                    context);
            totals.add(dayTotal);
            calendar.add(Calendar.DATE, 1);
        }

        // The views are found again here because the method is static and may be given an activity
        // other than the one bindViews ran in.
        Activity activity = (Activity) context;
        dayTotalView1 = activity.findViewById(R.id.workedDuration_1);
        dayTotalView2 = activity.findViewById(R.id.workedDuration_2);
        dayTotalView3 = activity.findViewById(R.id.workedDuration_3);
        dayTotalView4 = activity.findViewById(R.id.workedDuration_4);
        dayTotalView5 = activity.findViewById(R.id.workedDuration_5);
        dayTotalView6 = activity.findViewById(R.id.workedDuration_6);
        dayTotalView7 = activity.findViewById(R.id.workedDuration_7);

        // Index 0 is Sunday and goes to the first label.
        dayTotalView1.setText(String.valueOf(totals.get(0)));
        dayTotalView2.setText(String.valueOf(totals.get(1)));
        dayTotalView3.setText(String.valueOf(totals.get(2)));
        dayTotalView4.setText(String.valueOf(totals.get(3)));
        dayTotalView5.setText(String.valueOf(totals.get(4)));
        dayTotalView6.setText(String.valueOf(totals.get(5)));
        dayTotalView7.setText(String.valueOf(totals.get(6)));
    }

    /**
     * Formats the modification time: the time of day for today, else month and day*
     */
    private String formatModifiedOn(long dateAndTime) {

        Calendar calendar = Calendar.getInstance();

        SimpleDateFormat dayFormat = new SimpleDateFormat("MMM dd");
        SimpleDateFormat timeFormat = new SimpleDateFormat("hh:mm a");

        Date currentDate = new Date();

        calendar.add(Calendar.DAY_OF_MONTH, -1);

        Date previousModificationDate;
        String currentDateString = dayFormat.format(currentDate);

        // dateAndTime is in seconds, so it is scaled to milliseconds for Date.
        previousModificationDate = new Date(dateAndTime * 1000);

        String modificationDateString = dayFormat
                .format(previousModificationDate);

        // The strings compared carry only month and day in the MMM dd pattern, with no year.
        if (currentDateString.equals(modificationDateString)) {

            modificationDateString = timeFormat
                    .format(previousModificationDate);

        }

        return modificationDateString;
    }

    /**
     * Sets the static notification badge to the number of notification_table rows whose isShown is
     * 0, or to 0 when the query returns no cursor. The badge is changed through runOnUiThread, so
     * context must be an Activity and bindViews must already have assigned notificationBadge.
     * Exceptions are swallowed, and the cursor is closed in finally.
     */
    public static void updateNotificationCount(Context context) {

        TimeSheetDatabaseHelper database = TimeSheetDatabaseHelper
                .getInstance(context);
        final Cursor cursor = database.queryWhere("notification_table",
                new String[]{"isShown"}, new String[]{"isShown"},
                new String[]{"0"}, false, null);

        try {

            if (cursor != null) {

                ((Activity) context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        notificationBadge.setNumber(cursor.getCount());
                    }
                });

            }

            else {

                ((Activity) context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        notificationBadge.setNumber(0);
                    }
                });
            }
        }

        catch (Exception e) {

        }

        finally {

            if (cursor != null) {

                cursor.close();
            }
        }
    }

    /**
     * Sets up the five-page week pager. Page 4 is the current week and pages 0 to 3 are the four
     * weeks before it, matching the offsets in updateWeekTotals and refreshTotals.
     * AppConstants.selectedDays holds one selected weekday per page and is reset to 0 for pages 0
     * to 3 and to today's DAY_OF_WEEK for page 4. The page listener keeps currentPage, the
     * go-to-today link, the label colours and the totals in step with the visible week.
     */
    private void setupCalendar() {

        ViewPager viewPager = findViewById(R.id.horizontalCalendar);
        viewPager.setAdapter(new RecordsPagerAdapter(getSupportFragmentManager()));

        // Picking up current day details

        AppConstants.currentPage = 4;
        viewPager.setCurrentItem(4);
        // An offscreen limit of 5 keeps every page's fragment alive while the user browses.
        viewPager.setOffscreenPageLimit(5);
        AppConstants.selectedDays.clear();
        // add(index, value) in order 0 to 4 needs an empty list, which the clear above provides.
        AppConstants.selectedDays.add(0, 0);
        AppConstants.selectedDays.add(1, 0);
        AppConstants.selectedDays.add(2, 0);
        AppConstants.selectedDays.add(3, 0);
        AppConstants.selectedDays.add(4, Calendar.getInstance().get(Calendar.DAY_OF_WEEK));
        goToTodayView.setVisibility(View.GONE);

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {

            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            // Runs whenever a new week page is selected, including the move made by go-to-today.
            @Override
            public void onPageSelected(int position) {

                // Go-to-today is only needed away from the current week.
                if (position == 4) {

                    goToTodayView.setVisibility(View.GONE);

                }

                else {

                    goToTodayView.setVisibility(View.VISIBLE);
                }

                if (position == 4) {

                    Calendar calendar = Calendar.getInstance();
                    calendar.setFirstDayOfWeek(Calendar.SUNDAY);

                    switch (calendar.get(Calendar.DAY_OF_WEEK)) {

                        // These cases fall through in the same way as in onDayChanged: every
                        // column after today is greyed.
                        case Calendar.SUNDAY:

                            dayTotalView2.setTextColor(getResources().getColor(
                                    R.color.md_blue_grey_100));

                        case Calendar.MONDAY:

                            dayTotalView3.setTextColor(getResources().getColor(
                                    R.color.md_blue_grey_100));

                        case Calendar.TUESDAY:

                            dayTotalView4.setTextColor(getResources().getColor(
                                    R.color.md_blue_grey_100));

                        case Calendar.WEDNESDAY:

                            dayTotalView5.setTextColor(getResources().getColor(
                                    R.color.md_blue_grey_100));

                        case Calendar.THURSDAY:

                            dayTotalView6.setTextColor(getResources().getColor(
                                    R.color.md_blue_grey_100));

                        case Calendar.FRIDAY:

                            dayTotalView7.setTextColor(getResources().getColor(
                                    R.color.md_blue_grey_100));

                        case Calendar.SATURDAY:

                            break;

                    }
                }

                else {

                    // No day in a past week lies in the future, so all seven labels go back to the
                    // normal colour.
                    dayTotalView1.setTextColor(getResources().getColor(
                            R.color.calendar_text_color));

                    dayTotalView2.setTextColor(getResources().getColor(
                            R.color.calendar_text_color));

                    dayTotalView3.setTextColor(getResources().getColor(
                            R.color.calendar_text_color));

                    dayTotalView4.setTextColor(getResources().getColor(
                            R.color.calendar_text_color));

                    dayTotalView5.setTextColor(getResources().getColor(
                            R.color.calendar_text_color));

                    dayTotalView6.setTextColor(getResources().getColor(
                            R.color.calendar_text_color));

                    dayTotalView7.setTextColor(getResources().getColor(
                            R.color.calendar_text_color));
                }

                // Updated before the totals below, because refreshTotals reads currentPage rather
                // than position.
                AppConstants.currentPage = position;

                // If the pager adapter still holds this page's fragment, it is refreshed by
                // calling onResume directly; otherwise a new adapter's getItem is called for pages
                // 4 down to 0. Nothing happens when RecordsPagerAdapter.fragments is null.
                if (RecordsPagerAdapter.fragments != null) {

                    if (RecordsPagerAdapter.fragments.get(position) != null) {

                        RecordsPagerAdapter.fragments.get(position).onResume();

                    } else {

                        RecordsPagerAdapter fragmentAdapter = new RecordsPagerAdapter(
                                getSupportFragmentManager());

                        for (int j = 4; j >= 0; j--) {

                            fragmentAdapter.getItem(j);
                        }
                    }
                }

                updateWeekTotals(TimesheetViewClass.this, position);
                refreshTotals();
            }
        });
    }

    /**
     * Sets up the drawer, header and floating button clicks. It must run after bindViews, because
     * every listener is set on a field that method assigns.
     */
    private void setupListeners() {

        menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                drawerLayout.openDrawer(Gravity.START);
            }
        });

        drawerTimesheetMenu.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Only one drawer marker shows at a time.
                settingsCheckedBox.setVisibility(View.INVISIBLE);
                menuCheckedBox.setVisibility(View.VISIBLE);

                // While this screen is visible, the item only closes the drawer; otherwise the
                // activity also finishes.
                if (isVisible) {

                    drawerLayout.closeDrawer(Gravity.START);

                }

                else {

                    drawerLayout.closeDrawer(Gravity.START);
                    finish();
                }
            }
        });

        settingsMenuView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                settingsCheckedBox.setVisibility(View.VISIBLE);
                menuCheckedBox.setVisibility(View.INVISIBLE);

                if (isSettingsActive) {

                    drawerLayout.closeDrawer(Gravity.START);
                }

                else {

                    drawerLayout.closeDrawer(Gravity.START);
                    startActivity(new Intent(TimesheetViewClass.this,
                            TimesheetSettings.class));
                }
            }
        });

        feedbackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                startActivity(new Intent(TimesheetViewClass.this,
                        TimesheetFeedbackClass.class));
            }
        });

        logoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The yes and no buttons are reached through DialogUtils' static fields after
                // createConfirmDialog has built the dialog.
                final Dialog dialog = DialogUtils.createConfirmDialog(TimesheetViewClass.this);
                dialog.show();

                DialogUtils.confirmYesButton
                        .setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                // Yes opens LoginActivity and finishes this screen.
                                dialog.dismiss();
                                startActivity(new Intent(TimesheetViewClass.this,
                                        LoginActivity.class));
                                finish();
                            }
                        });

                DialogUtils.confirmNoButton
                        .setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                dialog.dismiss();
                            }
                        });
            }
        });

        notificationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(TimesheetViewClass.this,
                        NotificationLister.class);
                startActivity(intent);
            }
        });

        goToTodayView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // currentPage and today's weekday in slot 4 are stored before the pager is moved.
                AppConstants.currentPage = 4;
                AppConstants.selectedDays
                        .set(4, Calendar.getInstance().get(Calendar.DAY_OF_WEEK));
                isGoingToToday = true;
                calendarPager.setCurrentItem(4, true);
            }
        });

        addTimesheetButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Every saved draft field of an entry is set to an empty string before
                // TimesheetEntryClass starts.
                AppConstants.saveProject("", TimesheetViewClass.this);
                AppConstants.saveTask("", TimesheetViewClass.this);
                AppConstants.saveWorkplace("", TimesheetViewClass.this);
                AppConstants.saveReason("", TimesheetViewClass.this);
                AppConstants.saveDuration("", TimesheetViewClass.this);
                AppConstants.saveDescription("", TimesheetViewClass.this);
                AppConstants.setEntryStartTime("", TimesheetViewClass.this);
                AppConstants.setEntryEndTime("", TimesheetViewClass.this);

                Intent intent = new Intent(TimesheetViewClass.this,
                        TimesheetEntryClass.class);
                startActivity(intent);
                // Replaces the activity transition with the bottom-to-up animation right after
                // startActivity.
                TransitionHelper.overrideTransition(TimesheetViewClass.this, "bottom-to-up");
            }
        });
    }

    /**
     * Computes the header range and both week totals for AppConstants.currentPage. The calendar
     * walks the page's Sunday to Saturday, adding getDayTotal into weekTotal and
     * DurationFormatter's total into weekSwipeTotal with the shared totalCalculator. The header
     * reads dd - dd MMM yyyy using the month and year of the Saturday, so a week from the 28th to
     * the 3rd shows 28 - 03 followed by the later month.
     */
    @SuppressLint("SimpleDateFormat")
    private void refreshTotals() {

        DurationFormatter formatter = DurationFormatter.getInstance();
        String weekSwipeTotal = "00:00", weekTotal = "00:00";

        String previousStartDate;

        Calendar calendar = Calendar.getInstance();
        calendar.setFirstDayOfWeek(Calendar.SUNDAY);
        // Sunday of the current week; the switch then steps back 7 days for each page before page
        // 4.
        calendar.set(Calendar.DAY_OF_WEEK, calendar.getFirstDayOfWeek());
        switch (AppConstants.currentPage) {

            case 0:
                calendar.add(Calendar.DATE, -28);
                break;
            case 1:
                calendar.add(Calendar.DATE, -21);
                break;
            case 2:
                calendar.add(Calendar.DATE, -14);
                break;
            case 3:
                calendar.add(Calendar.DATE, -7);
                break;
        }

        SimpleDateFormat dateFormat = new SimpleDateFormat("dd");

        // The start day is formatted before the loop moves the calendar on.
        previousStartDate = dateFormat.format(calendar.getTime()) + " - ";

        // Both totals grow one day at a time through totalCalculator, starting from "00:00".
        for (int i = 0; i < 7; i++) {

            weekTotal = totalCalculator.addDurations(weekTotal,
                    getDayTotal(
                            DateFormatter.formatDate(calendar.getTime()), this));

            weekSwipeTotal = totalCalculator.addDurations(weekSwipeTotal,
                    formatter.getTotalDuration(DateFormatter.formatDate(calendar
                            .getTime()), this));
            calendar.add(Calendar.DATE, 1);
        }

        // The loop left the calendar one day past the week, so one day is taken back to reach
        // Saturday.
        calendar.add(Calendar.DATE, -1);
        String monthAndYear = previousStartDate;
        dateFormat = new SimpleDateFormat("dd");
        monthAndYear += dateFormat.format(calendar.getTime()) + " ";
        dateFormat = new SimpleDateFormat("MMM");
        monthAndYear += dateFormat.format(calendar.getTime()) + " ";
        dateFormat = new SimpleDateFormat("yyyy");
        monthAndYear += dateFormat.format(calendar.getTime());
        currentMonthView.setText(monthAndYear);

        weekSwipeTotalView.setText(weekSwipeTotal);
        weekTotalView.setText(weekTotal);
    }

    /**
     * Decides whether last week is still open. value is submission_lock % 7 plus autoapproval_lock
     * plus rejection_submission_lock, which is 5 with the defaults (10 % 7 = 3, plus 1, plus 1).
     * When today's DAY_OF_WEEK (Sunday 1 to Saturday 7) is above value, the stored week set is
     * cleared with null. Otherwise, if any ticket_status 6 row falls on one of last week's days,
     * all seven epochs go into unlockedDates. With the defaults, Thursday (5) still checks last
     * week and Friday (6) clears it.
     */
    private void updateUnlockedDates() {

        SharedPreferences sharedPreferences = getApplicationContext()
                .getSharedPreferences(getResources().getString(R.string.SHARED_PREFERENCES), MODE_PRIVATE);

        Calendar calendar = Calendar.getInstance();
        calendar.setFirstDayOfWeek(Calendar.SUNDAY);

        int value = sharedPreferences.getInt("submission_lock", 10) % 7 +
                sharedPreferences.getInt("autoapproval_lock", 1) +
                sharedPreferences.getInt("rejection_submission_lock", 1);

        if (calendar.get(Calendar.DAY_OF_WEEK) > value) {

            AppConstants.setUnlockedWeekDates(this, null);
        }

        else {

            // Both sets hold the same seven epochs for the previous Sunday to Saturday: one as
            // longs for unlockedDates, the other as strings for setUnlockedWeekDates.
            Set<Long> unlockedEpochDates = new HashSet<>();
            Set<String> unlockedDateStrings = new HashSet<>();
            Calendar date = Calendar.getInstance();
            date.setFirstDayOfWeek(Calendar.SUNDAY);
            // Sunday of this week, then 7 days back to last Sunday.
            date.set(Calendar.DAY_OF_WEEK,
                    date.getFirstDayOfWeek());

            date.add(Calendar.DATE, -7);

            for (int i = 0; i < 7; i++) {

                unlockedEpochDates.add(DateParser.parseDateToEpoch(DateFormatter
                        .formatDate(date.getTime())));

                unlockedDateStrings.add(String.valueOf(DateParser
                        .parseDateToEpoch(DateFormatter.formatDate(date.getTime()))));

                date.add(Calendar.DATE, 1);
            }

            TimeSheetDatabaseHelper database = TimeSheetDatabaseHelper
                    .getInstance(this);

            assert database != null;

            Cursor cursor = database.queryWhere("timesheet_table",
                    new String[]{"worked_on"}, new String[]{"ticket_status"},
                    new String[]{"6"}, false, null);

            try {

                if (cursor != null && cursor.moveToFirst()) {

                    do {

                        // One matching row is enough. Later matches add the same seven values
                        // again, which the sets ignore.
                        if (unlockedEpochDates.contains(cursor.getLong(0))) {

                            unlockedDates.addAll(unlockedEpochDates);

                            // A week set that is already stored is kept and not overwritten.
                            if (AppConstants.getUnlockedWeekDates(this) == null) {

                                AppConstants.setUnlockedWeekDates(this, unlockedDateStrings);
                            }
                        }

                    } while (cursor.moveToNext());
                }
            }

            catch (Exception e) {

            }

            finally {

                if (cursor != null)
                    cursor.close();
            }

        }
    }

    /**
     * Attaches an ItemTouchHelper to timesheetList that allows left and right swipes but no
     * dragging. onChildDraw paints the submit or delete background. onSwiped changes the adapter
     * at once and waits until the undo snackbar is dismissed before it writes to the database and
     * syncs with the server. getSwipeDirs turns swiping off for rows that may not change. Rows are
     * read by adapter position from the static parallel lists, so those lists must match what the
     * adapter shows.
     */
    private void setupSwipeActions() {

        ItemTouchHelper.SimpleCallback swipeListener = new ItemTouchHelper.SimpleCallback(
                0, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT) {
            @Override
            public boolean onMove(RecyclerView recyclerView,
                             RecyclerView.ViewHolder viewHolder,
                             RecyclerView.ViewHolder target) {
                // Returning false refuses every drag move.
                return false;
            }

            @Override
            public void onChildDraw(Canvas canvas,
                                    RecyclerView recyclerView,
                                    RecyclerView.ViewHolder viewHolder,
                                    float dX, float dY, int actionState,
                                    boolean isCurrentlyActive) {

                super.onChildDraw(canvas, recyclerView, viewHolder, dX,
                        dY, actionState, isCurrentlyActive);

                // Draws the submit or delete background while swiping
                if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {

                    // height is a third of the row and serves as both the icon size and its
                    // margin. For a 90 px row, height is 30, and the icon fills a 30 by 30 square
                    // 30 px in from the swiped edge, between top + 30 and bottom - 30.
                    View itemView = viewHolder.itemView;
                    float height = (itemView.getBottom() - itemView
                            .getTop())
                            / 3.0f;

                    paint = new Paint();
                    RectF destinationRectangle;
                    Drawable drawable;

                    // A dX above 0 is a right swipe, drawn as submit; a dX of 0 or less is drawn
                    // as delete. The coloured rectangle runs from the left edge to x = dX, or from
                    // right + dX to the right edge.
                    if (dX > 0) {

                        paint.setColor(getResources().getColor(R.color.submit_color));
                        RectF background = new RectF(itemView.getLeft(),
                                itemView.getTop(), dX, itemView.getBottom());
                        canvas.drawRect(background, paint);

                        drawable = getResources().getDrawable(
                                R.drawable.ic_submitted_icon, null);
                        Bitmap icon = drawableToBitmap(drawable);

                        destinationRectangle = new RectF(itemView.getLeft()
                                + height,
                                itemView.getTop() + height, itemView.getLeft()
                                + 2 * height,
                                itemView.getBottom() - height);
                        canvas.drawBitmap(icon, null,
                                destinationRectangle, paint);

                    } else {

                        paint.setColor(getResources().getColor(R.color.delete_color));
                        RectF background = new RectF(itemView.getRight()
                                + dX, itemView.getTop(), itemView.getRight(),
                                itemView.getBottom());
                        canvas.drawRect(background, paint);

                        drawable = getResources().getDrawable(
                                R.drawable.ic_action_delete, null);
                        Bitmap icon = drawableToBitmap(drawable);

                        destinationRectangle = new RectF(itemView.getRight()
                                - 2 * height,
                                itemView.getTop() + height,
                                itemView.getRight() - height, itemView
                                .getBottom()
                                - height);
                        canvas.drawBitmap(icon, null,
                                destinationRectangle, paint);
                    }
                }
            }

            @Override
            public void onSwiped(final RecyclerView.ViewHolder viewHolder,
                                       int direction) {

                // Dismissing the previous snackbar fires its callback with DISMISS_EVENT_MANUAL,
                // which commits that earlier delete or submit before the new swipe is handled.
                if (pendingSnackbar != null && pendingSnackbar.isShown()) {

                    // Handling unpredictable deletion

                    pendingSnackbar.dismiss();
                    pendingSnackbar = null;
                }

                // The position and ids are captured now, so the later callbacks act on this row
                // even after the lists change.
                final int position = viewHolder.getAdapterPosition();

                final int tempId = tempIds.get(position);
                final int timesheetId = timesheetIds.get(position);

                final AppConstants appConstants = new AppConstants();
                appConstants.setAppContext(TimesheetViewClass.this);

                Snackbar snackbar;

                // Swiped to the left: delete the entry
                if (direction == ItemTouchHelper.LEFT) {

                    viewHolder.itemView.setClickable(true);

                    // Every value of the row is copied out before removeRecord, so UNDO can put
                    // the same entry back at the same position.
                    final String projectName = projectNames.get(position);
                    final String ticketTitle = ticketTitles.get(position);
                    final String reason = reasons.get(position);
                    final String workPlace = workplaces.get(position);
                    final String duration = durations.get(position);
                    final String comment = comments.get(position);
                    final int statusCode = ticketStatusCodes.get(position);
                    final String modifiedPreviously = modifiedTimes
                            .get(position);
                    final String ticketStatus = ticketStatuses.get(position);
                    final int syncFlag = syncFlags.get(position);

                    // inserting stays true until the snackbar closes. needsReload is cleared so
                    // the poller does not rebuild the list from the database while the entry is
                    // removed only on screen.
                    TimesheetRecordsAdapter.inserting = true;
                    needsReload = false;

                    adapter.removeRecord(position);

                    View linearLayout = findViewById(R.id.timesheet_view_layout);

                    adapter.refreshRecord(position);

                    // A duration of 10000 ms gives ten seconds to undo.
                    snackbar = Snackbar
                            .make(linearLayout,
                                    "Time sheet entry deleted !",
                                    10000)
                            .setActionTextColor(getResources().getColor(R.color.save_color))
                            .setAction("UNDO", new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {

                                    viewHolder.itemView.setClickable(true);
                                    // Pressing UNDO dismisses the snackbar with
                                    // DISMISS_EVENT_ACTION, which the callback below does not
                                    // treat as a commit, so the database row is left untouched.
                                    adapter.insertRecord(position,
                                            projectName,
                                            ticketTitle, reason,
                                            workPlace, duration,
                                            comment, tempId,
                                            statusCode, timesheetId,
                                            modifiedPreviously,
                                            syncFlag, ticketStatus);
                                }
                            });


                    snackbar = snackbar.addCallback(new BaseTransientBottomBar.BaseCallback<Snackbar>() {
                        @Override
                        public void onDismissed(
                                Snackbar transientBottomBar,
                                int event) {
                            super.onDismissed(transientBottomBar, event);
                            // Timeout, swipe-away, replacement by another snackbar and a manual
                            // dismiss all commit; only the UNDO action does not.
                            if (event == DISMISS_EVENT_TIMEOUT
                                    || event == DISMISS_EVENT_SWIPE
                                    || event == DISMISS_EVENT_CONSECUTIVE
                                    || event == DISMISS_EVENT_MANUAL) {


                                TimesheetRecordsAdapter.inserting = false;

                                // The helper is obtained on a new thread, while the delete mark
                                // and the on-screen totals are applied through runOnUiThread. The
                                // remote delete then runs on this worker thread when online and
                                // the entry has a server id above 0.
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {

                                        final TimeSheetDatabaseHelper database = TimeSheetDatabaseHelper
                                                .getInstance(appConstants.getAppContext());

                                        assert database != null;

                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {

                                                database.markTimesheetDeleted(
                                                        "timesheet_table",
                                                        String.valueOf(tempId));

                                                DialogUtils.showMessage(
                                                        TimesheetViewClass.this,
                                                        "Data deleted successfully!");
                                                // Both the day labels and the week totals are
                                                // recomputed right after the mark.
                                                updateWeekTotals(TimesheetViewClass.this, AppConstants.currentPage);
                                                refreshTotals();
                                            }
                                        });

                                        // syncTimesheetEntry checks the connection again and
                                        // deletes remotely only for a server id above 0.
                                        if (DialogUtils.isOnline(appConstants.getAppContext())) {

                                            if (timesheetId > 0) {

                                                syncTimesheetEntry(tempId, "delete");
                                            }
                                        }

                                    }
                                }).start();
                            }
                        }
                    });

                } else if (!AppConstants.editable) {

                    // A right swipe on a locked date. Rows with a sync flag other than 0 return
                    // here without a snackbar; other rows get refreshAll and a hint to unlock the
                    // date.
                    if (syncFlags.get(viewHolder.getAdapterPosition()) != 0) {
                        return;
                    }

                    // refreshAll is called because no change is made to the entry.
                    adapter.refreshAll();

                    snackbar = Snackbar.make(
                            findViewById(R.id.timesheet_view_layout),
                            "Please Unlock the date to do this action!", 4000);

                } else {

                    // A right swipe on an editable date. The row is shown as submitted at once and
                    // clicks are disabled, while the real submit waits for the snackbar to close.
                    needsReload = false;
                    TimesheetRecordsAdapter.inserting = true;

                    adapter.setClickDisabled(true);
                    adapter.markSubmitted(position);

                    adapter.refreshRecord(position);

                    snackbar = Snackbar
                            .make(findViewById(R.id.timesheet_view_layout),
                                    "Time sheet entry submitted !",
                                    10000)
                            .setActionTextColor(getResources().getColor(R.color.save_color))
                            .setAction("UNDO", new View.OnClickListener() {

                                @Override
                                public void onClick(View v) {

                                    viewHolder.itemView.setClickable(true);
                                    // UNDO marks the row as saved again and re-enables clicks. The
                                    // dismissal that follows is DISMISS_EVENT_ACTION, so nothing
                                    // is written.
                                    adapter.markSaved(position);
                                    adapter.setClickDisabled(false);
                                    adapter.refreshRecord(position);
                                }
                            });


                    snackbar = snackbar.addCallback(new BaseTransientBottomBar.BaseCallback<Snackbar>() {

                        @Override
                        public void onDismissed(
                                Snackbar transientBottomBar,
                                int event) {
                            super.onDismissed(transientBottomBar, event);

                            // Clicks and the inserting flag are restored on every dismissal,
                            // including UNDO, before the commit decision below.
                            adapter.setClickDisabled(false);

                            TimesheetRecordsAdapter.inserting = false;

                            if (event == DISMISS_EVENT_TIMEOUT
                                    || event == DISMISS_EVENT_SWIPE
                                    || event == DISMISS_EVENT_CONSECUTIVE
                                    || event == DISMISS_EVENT_MANUAL) {

                                new Thread(new Runnable() {

                                    @Override
                                    public void run() {

                                        final TimeSheetDatabaseHelper timeSheetDatabaseHelper = TimeSheetDatabaseHelper
                                                .getInstance(appConstants.getAppContext());

                                        assert timeSheetDatabaseHelper != null;

                                        runOnUiThread(new Runnable() {

                                            @Override
                                            public void run() {

                                                // submitTimesheet runs on the UI thread; the server
                                                // submit follows on the worker thread when online.
                                                timeSheetDatabaseHelper
                                                        .submitTimesheet(
                                                                "timesheet_table",
                                                                String.valueOf(tempId));
                                                adapter.refreshAll();
                                                DialogUtils
                                                        .showMessage(
                                                                TimesheetViewClass.this,
                                                                "Data submitted successfully!");

                                            }
                                        });

                                        if (DialogUtils.isOnline(appConstants.getAppContext())) {

                                            syncTimesheetEntry(tempId, "submit");

                                        }

                                    }
                                }).start();

                            }

                        }
                    });
                }

                // Kept so that the next swipe, onPause and onBackPressed can dismiss it and so
                // commit its action.
                pendingSnackbar = snackbar;
                pendingSnackbar.show();

            }

            // Returns 0 to block swiping, or the default left and right directions. On a locked
            // date a row may be swiped only while no refresh runs and its sync flag is 0. On an
            // editable date nothing may be swiped during a refresh, and neither may a row whose
            // status code is 1 to 5 or 8 to 10 or whose task status is "closed", so codes such as
            // 0, 6 or 7 can be swiped. Any exception, such as a position of -1 or a null task
            // status, also gives 0.
            @Override
            public int getSwipeDirs(RecyclerView recyclerView,
                                         RecyclerView.ViewHolder viewHolder) {

                try {

                    if (!AppConstants.editable) {

                        if (!isRefreshing && syncFlags.get(viewHolder.getAdapterPosition()) == 0) {

                            return super.getSwipeDirs(recyclerView, viewHolder);
                        }

                        return 0;
                    }

                    if (isRefreshing) {

                        return 0;
                    }

                    int position = viewHolder.getAdapterPosition();

                    if (ticketStatusCodes.get(position) == 1
                            || ticketStatusCodes.get(position) == 2
                            || ticketStatusCodes.get(position) == 3
                            || ticketStatusCodes.get(position) == 4
                            || ticketStatusCodes.get(position) == 5
                            || ticketStatusCodes.get(position) == 8
                            || ticketStatusCodes.get(position) == 9
                            || ticketStatusCodes.get(position) == 10) {

                        return 0;

                    } else if (ticketStatuses.get(position).equals("closed")) {

                        return 0;

                    }
                } catch (Exception e) {

                    return 0;
                }

                return super.getSwipeDirs(recyclerView, viewHolder);
            }
        };

        ItemTouchHelper swiper = new ItemTouchHelper(swipeListener);
        swiper.attachToRecyclerView(timesheetList);
    }

    /**
     * Sets AppConstants.editable and the add button's visibility for selectedDate. A date is
     * editable if its epoch is in unlockedDates or if it is fewer days old than value. value is
     * today's DAY_OF_WEEK, plus 7 when that is at most submission_lock % 7 (3 by default). So on a
     * Tuesday (3) value is 10, and on a Wednesday (4) it is 4. The empty-layout text switches
     * between the normal prompt and the lock message.
     */
    @SuppressLint({"RestrictedApi", "SimpleDateFormat"})
    public void loadSubmittedDates(Context context) {

        // updateUnlockedDates runs first so that the previous-week dates it finds are in unlockedDates
        // before the checks below.
        updateUnlockedDates();

        Set<String> dateSet = AppConstants.getUnlockedDates(context);

        if (dateSet != null && !dateSet.isEmpty()) {

            Object[] dates = dateSet.toArray();
            for (Object date : dates) {

                if (date != null) {

                    try {

                        // Each stored string is parsed with dd-MMM-yyyy and brought to the same
                        // epoch form as the selected date through DateFormatter and DateParser; a
                        // string that fails to parse is skipped.
                        unlockedDates.add(DateParser.parseDateToEpoch(DateFormatter.formatDate(new SimpleDateFormat(
                                "dd-MMM-yyyy").parse((String) date))));

                    } catch (ParseException e) {

                        e.printStackTrace();
                    }
                }
            }
        }

        if (AppConstants.getUnlockedWeekDates(context) != null) {

            for (Object date : AppConstants.getUnlockedWeekDates(context)) {

                // The stored week dates are already epoch strings and only need Long.valueOf.
                unlockedDates.add(Long.valueOf((String) date));
            }
        }

        SharedPreferences sharedPreferences = getApplicationContext()
                .getSharedPreferences(getResources().getString(R.string.SHARED_PREFERENCES), MODE_PRIVATE);

        Calendar calendar = Calendar.getInstance();
        calendar.setFirstDayOfWeek(Calendar.SUNDAY);

        int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);

        // The default of 3 here matches 10 % 7 in updateUnlockedDates. On Sunday to Tuesday, the
        // window is widened by a week.
        if (dayOfWeek <= (sharedPreferences.getInt("submission_lock", 3) % 7)) {

            dayOfWeek += 7;

        }

        int value = dayOfWeek;

        Date date = new Date();
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMMM yyyy");
        try {

            Date currentSelectedDate = dateFormat.parse(selectedDate);

            // Milliseconds divided by 86400000 and cut to an int give whole days. With
            // selectedDate at midnight and the time now 15:00 three days later, 3.6 becomes 3,
            // which is below a value of 4, so the date stays editable. A date later than now gives
            // a negative count, which is always below value.
            int daysDifference = (int) ((date.getTime() - currentSelectedDate.getTime()) / (1000 * 60 * 60 * 24));

            // A date in unlockedDates is editable whatever its age.
            if (unlockedDates.contains(DateParser.parseDateToEpoch(selectedDate))) {

                AppConstants.editable = true;
                addTimesheetButton.setVisibility(View.VISIBLE);

            } else if (daysDifference < value) {

                addTimesheetButton.setVisibility(View.VISIBLE);

                AppConstants.editable = true;

                // The empty-state text is changed only while that layout is showing, so
                // onDateSelected has to set its visibility first.
                if (findViewById(R.id.no_data_to_show_layout).getVisibility() == View.VISIBLE) {

                    findViewById(R.id.no_data_vertical_line_image).setVisibility(View.VISIBLE);
                    ((TextView) findViewById(R.id.no_data_msg_box_1))
                            .setText(getString(R.string.no_data_message_1));

                    ((TextView) findViewById(R.id.no_data_msg_box_2))
                            .setText(getString(R.string.no_data_message_2));
                }


            } else {

                // Too old and not unlocked: the add button is hidden, and editable set to false
                // limits the swipes.
                addTimesheetButton.setVisibility(View.GONE);

                if (findViewById(R.id.no_data_to_show_layout).getVisibility() == View.VISIBLE) {

                    findViewById(R.id.no_data_vertical_line_image).setVisibility(View.INVISIBLE);
                    ((TextView) findViewById(R.id.no_data_msg_box_1))
                            .setText("Timesheet entries is locked for the week");

                    ((TextView) findViewById(R.id.no_data_msg_box_2))
                            .setText("Please contact your manager for unlocking timesheet in LMS.");

                }

                AppConstants.editable = false;
            }

        } catch (ParseException e) {

            // A selectedDate that does not match dd MMMM yyyy, including the empty initial value,
            // leaves editable and the button as they were.
            e.printStackTrace();
        }
    }

    /**
     * Chooses between the entry list and the empty layout for the selected day and then works out
     * editability, all on the UI thread. Only the non-empty case reloads the entries and totals.
     * loadSubmittedDates runs last because it reads which layout is visible.
     */
    @Override
    public void onDateSelected(final String currentDate) {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // The empty check uses the static selectedDate while the entries are loaded for
                // currentDate, so both must name the same day for the shown list to match the
                // check.
                if (emptyTotal.equals(getDayTotal(selectedDate, TimesheetViewClass.this))) {

                    findViewById(R.id.timesheet_view_list).setVisibility(View.GONE);
                    findViewById(R.id.no_data_to_show_layout).setVisibility(View.VISIBLE);

                }

                else {

                    findViewById(R.id.timesheet_view_list).setVisibility(View.VISIBLE);
                    findViewById(R.id.no_data_to_show_layout).setVisibility(View.GONE);

                    loadEntriesForDate(currentDate);

                    refreshTotals();
                    updateWeekTotals(TimesheetViewClass.this, AppConstants.currentPage);
                }

                loadSubmittedDates(TimesheetViewClass.this);
            }
        });
    }

    /**
     * Rebuilds the twelve parallel lists from timesheet_table rows whose worked_on equals the
     * date's epoch and whose deleted_offline is not 1, then builds a new adapter with setupList. A
     * row is kept only when task_table holds exactly one row for its project_name and ticket_id;
     * that row supplies the ticket summary and status. A row whose server id (above 0) was already
     * added earlier is deleted locally by its temp_id instead of being listed. Any exception is
     * swallowed, which also skips setupList.
     */
    public void loadEntriesForDate(String date) {

        database = TimeSheetDatabaseHelper
                .getInstance(this);
        Cursor entryCursor = database.queryWhere("timesheet_table",
                new String[]{"project_name",
                        "ticket_id", "workplace", "reason",
                        "seconds_worked", "comments", "worked_on",
                        "ticket_status", "temp_id", "id",
                        "deleted_offline", "modified_on", "isSynced"},
                new String[]{"worked_on"},
                new String[]{String.valueOf(DateParser
                        .parseDateToEpoch(date))}, false, null);
        Cursor taskCursor = null;

        try {

            // All twelve lists are cleared here and later appended to together, which keeps index
            // i pointing at the same entry in each.
            projectNames.clear();
            ticketTitles.clear();
            workplaces.clear();
            reasons.clear();
            durations.clear();
            comments.clear();
            ticketStatusCodes.clear();
            tempIds.clear();
            timesheetIds.clear();
            syncFlags.clear();
            ticketStatuses.clear();
            modifiedTimes.clear();

            if (entryCursor != null) {

                if (entryCursor.moveToFirst()) {

                    do {

                        if ((DateParser
                                .parseDateToEpoch(date) == entryCursor.getLong(6))
                                && entryCursor.getInt(10) != 1) {

                            // The previous row's task cursor is done with.
                            if (taskCursor != null) {
                                taskCursor.close();
                            }

                            // The column indices below follow the entryCursor projection: 0 project_name, 1
                            // ticket_id, 2 workplace, 3 reason, 4 seconds_worked, 5 comments, 6
                            // worked_on, 7 ticket_status, 8 temp_id, 9 id, 10 deleted_offline, 11
                            // modified_on, 12 isSynced.
                            taskCursor = database
                                    .queryWhere(
                                            "task_table",
                                            new String[]{
                                                    "ticket_summary",
                                                    "ticket_status"},
                                            new String[]{
                                                    "project_name",
                                                    "ticket_id"},
                                            new String[]{
                                                    entryCursor.getString(0),
                                                    String.valueOf(entryCursor
                                                            .getInt(1))},
                                            false, null);

                            if (taskCursor != null && taskCursor.getCount() == 1) {

                                if (taskCursor.moveToFirst()) {

                                    // A server id above 0 seen twice in one day marks a repeat.
                                    // The later local row is removed through deleteTimesheet, and
                                    // the day labels are then recomputed.
                                    if (timesheetIds.contains(entryCursor.getInt(9))
                                            && entryCursor.getInt(9) > 0) {

                                        database.deleteTimesheet(this, entryCursor.getInt(8));
                                        updateWeekTotals(this, AppConstants.currentPage);

                                    }

                                    else {

                                        // The title is "#", the ticket id, " - " and the summary,
                                        // so ticket 42 with summary "Login page" gives "#42 -
                                        // Login page".
                                        ticketTitles.add("#" + entryCursor.getInt(1) + " - "
                                                + taskCursor.getString(0));

                                        projectNames.add(entryCursor
                                                .getString(0));

                                        workplaces.add(entryCursor.getString(2));

                                        reasons.add(entryCursor.getString(3));

                                        durations.add(TimeConverter
                                                .secondsToDuration(entryCursor
                                                        .getFloat(4)));

                                        comments.add(entryCursor.getString(5));

                                        ticketStatusCodes.add(entryCursor
                                                .getInt(7));

                                        tempIds.add(entryCursor.getInt(8));

                                        timesheetIds.add(entryCursor.getInt(9));

                                        ticketStatuses.add(taskCursor.getString(1));

                                        modifiedTimes
                                                .add(formatModifiedOn(entryCursor
                                                        .getLong(11)));

                                        syncFlags.add(entryCursor.getInt(12));
                                    }

                                }
                            }
                        }

                    } while (entryCursor.moveToNext());

                }
            }

            // Runs after the loop, so the new adapter gets the complete lists.
            setupList();

        } catch (Exception e) {

        } finally {

            if (entryCursor != null) {
                entryCursor.close();
            }

            // Closes the task cursor left open by the last matching row.
            if (taskCursor != null) {
                taskCursor.close();
            }
        }

    }

    /**
     * To bind the UI components with java objects*
     */
    public void bindViews() {

        drawerLayout = findViewById(R.id.drawer_layout);
        menuButton = findViewById(R.id.timesheet_view_menu);
        drawerTimesheetMenu = findViewById(R.id.timesheet_menu);
        userNameView = findViewById(R.id.user_name);
        settingsMenuView = findViewById(R.id.timesheet_settings_menu);
        menuCheckedBox = findViewById(R.id.timesheet_menu_checked_box);
        settingsCheckedBox = findViewById(R.id.timesheet_settings_checked_box);
        notificationButton = findViewById(R.id.timesheet_view_notification);
        calendarPager = findViewById(R.id.horizontalCalendar);
        addTimesheetButton = findViewById(R.id.add_timesheet);
        dayTotalView1 = findViewById(R.id.workedDuration_1);
        dayTotalView2 = findViewById(R.id.workedDuration_2);
        dayTotalView3 = findViewById(R.id.workedDuration_3);
        dayTotalView4 = findViewById(R.id.workedDuration_4);
        dayTotalView5 = findViewById(R.id.workedDuration_5);
        dayTotalView6 = findViewById(R.id.workedDuration_6);
        dayTotalView7 = findViewById(R.id.workedDuration_7);
        notificationBadge = findViewById(R.id.badge_view_page);
        goToTodayView = findViewById(R.id.goToToday);
        // The badge shows 0 until updateNotificationCount runs in onResume.
        notificationBadge.setNumber(0);
        // Created here, so unlockedDates starts empty on each onCreate.
        unlockedDates = new HashSet<>();
        timesheetList = findViewById(R.id.timesheet_view_list);
        weekSwipeTotalView = findViewById(R.id.weekSwipeTotal);
        weekTotalView = findViewById(R.id.weekTimesheetTotal);
        currentMonthView = findViewById(R.id.current_date_month);
        feedbackButton = findViewById(R.id.feedback_button);
        logoutButton = findViewById(R.id.log_out_button);

        // New list objects are made on each bind; the clears that follow find them already empty.
        projectNames = new ArrayList<>();
        ticketTitles = new ArrayList<>();
        durations = new ArrayList<>();
        reasons = new ArrayList<>();
        workplaces = new ArrayList<>();
        comments = new ArrayList<>();
        tempIds = new ArrayList<>();
        ticketStatusCodes = new ArrayList<>();
        timesheetIds = new ArrayList<>();
        ticketStatuses = new ArrayList<>();
        modifiedTimes = new ArrayList<>();
        swipeRefresh = findViewById(R.id.swipe_refresh_view_page);
        syncFlags = new ArrayList<>();
        // Must equal what getDayTotal returns for a day with no rows.
        emptyTotal = "00:00";

        projectNames.clear();
        tempIds.clear();
        ticketTitles.clear();
        durations.clear();
        reasons.clear();
        workplaces.clear();
        comments.clear();
        ticketStatusCodes.clear();
        timesheetIds.clear();
        modifiedTimes.clear();
        ticketStatuses.clear();
        syncFlags.clear();

        // totalCalculator is set before refreshTotals, which adds durations with it.
        totalCalculator = new TimeAdder();
        userNameView.setText(AppConstants.getUserName(this));

        refreshTotals();

        timesheetList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView,
                                              int newState) {
                // The add button comes back when scrolling stops, but only on an editable date.
                if (newState == RecyclerView.SCROLL_STATE_IDLE && AppConstants.editable) {
                    addTimesheetButton.show();
                }
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView,
                                             int dx, int dy) {

                int firstChildTop = 0;

                if (recyclerView != null && recyclerView.getChildCount() != 0) {

                    firstChildTop = recyclerView.getChildAt(0).getTop();
                }

                // With an empty list, firstChildTop stays 0, so pull-to-refresh stays enabled.
                swipeRefresh.setEnabled(firstChildTop >= 0);

                // A dy above 0 means scrolling down. The button is also hidden on an upward scroll
                // if it is showing, so any scroll hides it until the list is idle.
                if (dy > 0 || (dy < 0 && addTimesheetButton.isShown())) {
                    addTimesheetButton.hide();
                }
            }
        });

        swipeRefresh.setColorSchemeColors(
                getResources().getColor(R.color.md_green_A700),
                getResources().getColor(R.color.md_pink_500),
                getResources().getColor(R.color.md_blue_500),
                getResources().getColor(R.color.md_orange_900));

        // A pull must travel a distance of 300 before onRefresh fires.
        swipeRefresh.setDistanceToTriggerSync(300);
        swipeRefresh.setSize(SwipeRefreshLayout.DEFAULT);
        swipeRefresh
                .setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

                    @Override
                    public void onRefresh() {

                        // An offline pull stops the spinner and shows a message; an online pull
                        // inside the cooldown shows the seconds left.
                        if (DialogUtils.isOnline(TimesheetViewClass.this)) {

                            if (canRefresh) {

                                // isRefreshing blocks swiping until the reload below has finished.
                                isRefreshing = true;

                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {

                                        // The sync runs on its own thread so the UI thread stays
                                        // free.
                                        new JobService().syncNow(TimesheetViewClass.this);
                                    }
                                }).start();

                                findViewById(R.id.select_all).setVisibility(View.GONE);
                                findViewById(R.id.submit_all_icon).setVisibility(View.GONE);
                                findViewById(R.id.timesheet_view_notification).setVisibility(View.VISIBLE);
                                findViewById(R.id.badge_view_page).setVisibility(View.VISIBLE);

                                // Reloads the entries once the synchronization has had time to finish
                                Handler handler = new Handler();
                                // Fixed delays: 7000 ms after the pull the totals and entries are
                                // reloaded, and 1000 ms after that the refresh flag, badge and
                                // spinner are cleared and the 60-second cooldown starts.
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {

                                        updateWeekTotals(TimesheetViewClass.this, AppConstants.currentPage);

                                        loadEntriesForDate(selectedDate);
                                        refreshTotals();

                                        new Handler().postDelayed(
                                                new Runnable() {
                                                    @Override
                                                    public void run() {

                                                        isRefreshing = false;
                                                        updateNotificationCount(TimesheetViewClass.this);

                                                        swipeRefresh
                                                                .setRefreshing(false);

                                                        // Runs for 60000 ms in 1000 ms ticks. The first tick
                                                        // closes the gate and each tick stores the seconds
                                                        // left, so a pull 25 seconds in reads about 35;
                                                        // onFinish opens the gate again.
                                                        new CountDownTimer(60000,
                                                                1000) {
                                                            @Override
                                                            public void onFinish() {

                                                                refreshSeconds = 0;
                                                                canRefresh = true;
                                                            }

                                                            @Override
                                                            public void onTick(
                                                                    long millisUntilFinished) {

                                                                refreshSeconds = millisUntilFinished / 1000;

                                                                if (canRefresh == true) {
                                                                    canRefresh = false;
                                                                }
                                                            }
                                                        }.start();
                                                    }
                                                }, 1000);

                                    }
                                }, 7000);

                            } else {

                                swipeRefresh.setRefreshing(false);

                                DialogUtils
                                        .showMessage(
                                                TimesheetViewClass.this,
                                                "Please try after " + refreshSeconds + " seconds");
                            }

                        } else {

                            isRefreshing = false;

                            DialogUtils
                                    .showMessage(
                                            TimesheetViewClass.this,
                                            "Please turn on your internet to sync !");
                            swipeRefresh.setRefreshing(false);
                        }
                    }
                });

    }

    /**
     * Builds a new TimesheetRecordsAdapter over the twelve parallel lists, with this activity
     * passed last. It attaches the adapter to timesheetList with a vertical LinearLayoutManager
     * and then recomputes the week totals.
     */
    public void setupList() {

        adapter = new TimesheetRecordsAdapter(
                projectNames, ticketTitles, workplaces, reasons, durations,
                comments, tempIds, ticketStatusCodes, timesheetIds,
                modifiedTimes, syncFlags, ticketStatuses, this);
        timesheetList.setAdapter(adapter);
        adapter.refreshAll();
        LinearLayoutManager layoutManager = new LinearLayoutManager(this,
                LinearLayoutManager.VERTICAL, false);
        timesheetList.setLayoutManager(layoutManager);

        refreshTotals();
    }

    /**
     * When the back button is pressed*
     */
    @Override
    public void onBackPressed() {

        // A shown undo snackbar is dismissed first, which commits its pending delete or submit.
        if (pendingSnackbar != null && pendingSnackbar.isShown()) {

            pendingSnackbar.dismiss();
        }

        // With the drawer open, Back only closes it; otherwise an exit confirmation is shown.
        if (drawerLayout.isDrawerOpen(Gravity.START)) {

            drawerLayout.closeDrawer(Gravity.LEFT);

        }

        else {

            final Dialog dialog = DialogUtils.createConfirmDialog(this);

            DialogUtils.confirmTitle.setText("ARE YOU SURE YOU WANT TO EXIT?");
            DialogUtils.confirmMessage.setText("");

            DialogUtils.confirmYesButton
                    .setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Yes ends the whole process with System.exit(0), not just this
                            // activity.
                            System.exit(0);
                        }
                    });

            DialogUtils.confirmNoButton
                    .setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            dialog.dismiss();
                        }
                    });

            dialog.show();
        }
    }

    /**
     * When the activity is paused to run in background*
     */
    @Override
    protected void onPause() {

        DialogUtils.onActivityPaused(this);

        // Dismissing the snackbar commits the pending swipe before the screen leaves the
        // foreground.
        if (pendingSnackbar != null && pendingSnackbar.isShown()) {

            pendingSnackbar.dismiss();
        }

        // Turning both flags off stops the poller from reloading while the screen is hidden.
        isVisible = false;
        needsReload = false;

        super.onPause();
    }

    /**
     * When the activity again comes into foreground from a paused state*
     */
    @Override
    protected void onResume() {

        DialogUtils.onActivityResumed();

        // When AppConstants.isEnabled is false, the user is sent to LoginActivity and this screen
        // finishes without refreshing.
        if (!AppConstants.isEnabled) {

            startActivity(new Intent(TimesheetViewClass.this,
                    LoginActivity.class));
            finish();

        }

        else {

            if (drawerLayout != null) {

                drawerLayout.closeDrawer(Gravity.LEFT);
            }

            updateWeekTotals(this, AppConstants.currentPage);

            updateNotificationCount(this);

            // needsReload asks the poller to reload the selected day within about 5 seconds.
            isVisible = true;
            needsReload = true;
            settingsCheckedBox.setVisibility(View.INVISIBLE);
            menuCheckedBox.setVisibility(View.VISIBLE);
        }

        super.onResume();
    }

    @Override
    protected void onStop() {

        // Cleared again in onStop, as in onPause.
        isVisible = false;
        needsReload = false;

        super.onStop();
    }
}
