package com.EvreTra;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.support.design.widget.SnackbarContentLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.EvreTra.TimeSheet.ConstantValues.AppConstants;
import com.EvreTra.TimeSheet.adapter.RecordsPagerAdapter;
import com.EvreTra.TimeSheet.b.DateFormatter;
import com.EvreTra.TimeSheet.b.DateParser;
import com.EvreTra.TimeSheet.database.TimeSheetDatabaseHelper;
import com.EvreTra.TimeSheet.sync.TimesheetSyncClient;
import com.EvreTra.utils.DialogUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

import timesheetserver.TimesheetServer;

import static org.junit.Assert.assertTrue;

/** ravi.kumar signed in, with the week view and the entry screen driven as the app joins them. */
public abstract class TimesheetHarness extends AppHarness {

    static final String USER = "ravi.kumar";
    ActivityController<TimesheetViewClass> week;
    TimesheetViewClass view;
    ActivityController<TimesheetEntryClass> entry;
    TimesheetEntryClass form;

    @Before
    public void signInUser() throws Exception {
        // The app's day epochs are Kolkata midnights; it switches the default zone itself on first use.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
        signIn(USER, "+919876500002", "1234");
    }

    /** Today's day of the week, which is also its card on the week page (1 = Sunday). */
    static int today() {
        return Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
    }

    static String day(int daysAgo) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DATE, -daysAgo);
        return DateFormatter.formatDate(calendar.getTime());
    }

    /** A saved entry in the local database and, online, on the server. */
    void addEntry(int daysAgo, String project, int task, String workplace, String reason, String seconds,
                 String comments, boolean online) throws Exception {
        String date = String.valueOf(DateParser.parseDateToEpoch(day(daysAgo)));
        HashMap<String, String> row = new HashMap<>();
        String[] values = {"timesheet_id", "0", "project_name", project, "ticket_id", String.valueOf(task),
                "workplace", workplace, "reason", reason, "seconds_worked", seconds, "comments", comments,
                "worker", USER, "worked_on", date, "time_enrolled", date, "modified_on", date, "ticket_status", "0",
                "deleted_offline", "0", "submitted_offline", "0", "isSynced", "0"};
        for (int i = 0; i < values.length; i += 2)
            row.put(values[i], values[i + 1]);
        int tempId = TimeSheetDatabaseHelper.getInstance(app).insertTimesheet(row);
        if (online) {
            HashMap<String, String> params = new HashMap<>();
            for (String key : new String[]{"ticket_id", "seconds_worked", "project_name", "workplace", "reason", "comments"})
                params.put(key, row.get(key));
            params.put("employee", USER);
            params.put("date_worked", date);
            params.put("ticket_time_status", "0");
            new TimesheetSyncClient(app).createRemoteEntry(params, tempId);
            waitFor("server id", () -> !local("id", comments).equals("0"));
        }
    }

    /** The column of the local entry with these comments, or null. */
    String local(String column, String comments) {
        Cursor cursor = TimeSheetDatabaseHelper.getInstance(app).getReadableDatabase()
                .rawQuery("select " + column + " from timesheet_table where comments = ?", new String[]{comments});
        String value = cursor.moveToFirst() ? cursor.getString(0) : null;
        cursor.close();
        return value;
    }

    /** The user's entry on the server with these comments, or null. */
    static JSONObject onServer(String comments) throws Exception {
        JSONArray sheets = new JSONObject(TimesheetServer.timesheetsJson(USER)).getJSONArray("timesheets");
        for (int i = 0; i < sheets.length(); i++)
            if (sheets.getJSONObject(i).getString("comments").equals(comments))
                return sheets.getJSONObject(i);
        return null;
    }

    // The week view

    void openWeek() {
        week = Robolectric.buildActivity(TimesheetViewClass.class).setup();
        view = week.get();
        pass(100);
    }

    /** Taps day card n (1 = Sunday) of week page p (4 = this week) after showing that page. */
    void tapDay(int page, int card) {
        if (view.calendarPager.getCurrentItem() != page) {
            view.calendarPager.setCurrentItem(page);
            pass(500);
        }
        RecordsPagerAdapter.fragments.get(page).getView().findViewById(id("card" + card)).performClick();
        pass(100);
    }

    /** The total shown under day card n of the page on screen. */
    String dayTotal(int card) {
        return text(id("workedDuration_" + card));
    }

    int id(String name) {
        return app.getResources().getIdentifier(name, "id", app.getPackageName());
    }

    int visibility(int id) {
        return view.findViewById(id).getVisibility();
    }

    String text(int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    RecyclerView list() {
        return view.findViewById(R.id.timesheet_view_list);
    }

    View row(int position) {
        pass(100);
        return list().findViewHolderForAdapterPosition(position).itemView;
    }

    String rowText(int position, int id) {
        return ((TextView) row(position).findViewById(id)).getText().toString();
    }

    /** The swipe directions ItemTouchHelper would allow on the row. */
    int swipeDirs(int position) throws Exception {
        return swiper().getSwipeDirs(list(), list().findViewHolderForAdapterPosition(position));
    }

    /** Ends a swipe on the row as ItemTouchHelper does, once the row allows that direction. */
    void swipe(int position, int direction) throws Exception {
        pass(100);
        assertTrue("row " + position + " can be swiped", (swipeDirs(position) & direction) != 0);
        swiper().onSwiped(list().findViewHolderForAdapterPosition(position), direction);
        pass(100);
    }

    private ItemTouchHelper.SimpleCallback swiper() throws Exception {
        for (int i = 0; i < list().getItemDecorationCount(); i++) {
            if (list().getItemDecorationAt(i) instanceof ItemTouchHelper) {
                Field callback = ItemTouchHelper.class.getDeclaredField("mCallback");
                callback.setAccessible(true);
                return (ItemTouchHelper.SimpleCallback) callback.get(list().getItemDecorationAt(i));
            }
        }
        throw new AssertionError("no ItemTouchHelper on the list");
    }

    SnackbarContentLayout snackbar() {
        return (SnackbarContentLayout) ((ViewGroup) TimesheetViewClass.pendingSnackbar.getView()).getChildAt(0);
    }

    // The entry screen

    /** Opens the entry screen the week view asked for (or a new one), the week view going to the background. */
    void openEntry(Intent intent) {
        if (week != null)
            week.pause();
        entry = Robolectric.buildActivity(TimesheetEntryClass.class, intent).setup();
        form = entry.get();
    }

    /** The entry screen has finished: the week view comes back and its poller reloads the day. */
    void closeEntry() {
        assertTrue("entry screen finished", form.isFinishing());
        entry.pause();
        week.resume();
        entry.stop().destroy();
        pass(5100);
    }

    <T extends View> T field(int id) {
        return form.findViewById(id);
    }

    /** Picks a suggestion the field's SpinnerArrayAdapter offers, as a tap on the drop-down does. */
    void pick(int id, String item) {
        int position = offered(id).indexOf(item);
        assertTrue(item + " is offered", position >= 0);
        AutoCompleteTextView input = field(id);
        input.setText(item);
        input.getOnItemClickListener().onItemClick(null, null, position, position);
    }

    /** The suggestions the field's adapter offers. */
    List<String> offered(int id) {
        return items(((AutoCompleteTextView) field(id)).getAdapter());
    }

    private static List<String> items(ListAdapter adapter) {
        List<String> items = new ArrayList<>();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++)
            items.add(adapter.getItem(i).toString());
        return items;
    }

    /** Types project, task, workplace, reason, duration and description into a new entry's fields. */
    void type(String... values) {
        int[] ids = {R.id.projectInputEntryPage, R.id.taskInputEntryPage, R.id.workplaceInputEntryPage,
                R.id.reasonInputEntryPage, R.id.durationInputEntryPage, R.id.descriptionInputEntryPage};
        for (int i = 0; i < ids.length; i++)
            ((EditText) field(ids[i])).setText(values[i]);
    }

    /** Taps an item of the choice dialog on screen. */
    static void choose(String item) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView list = dialog instanceof AlertDialog ? ((AlertDialog) dialog).getListView()
                : ((android.support.v7.app.AlertDialog) dialog).getListView();
        int position = items(list.getAdapter()).indexOf(item);
        assertTrue(item + " is a choice", position >= 0);
        list.performItemClick(null, position, position);
    }

    /** Sets "HH:MM" through the duration picker's hour and minute fields. */
    void duration(String duration) {
        field(R.id.durationInputEntryPage).performClick();
        Dialog picker = ShadowDialog.getLatestDialog();
        ((EditText) picker.findViewById(R.id.hours)).setText(duration.substring(0, 2));
        ((EditText) picker.findViewById(R.id.minutes)).setText(duration.substring(3));
        picker.findViewById(R.id.duration_ok_button).performClick();
    }

    /** Fills a new entry through the screen's pickers. */
    void fill(String project, String task, String workplace, String reason, String duration, String description) {
        pick(R.id.projectInputEntryPage, project);
        pick(R.id.taskInputEntryPage, task);
        field(R.id.workplaceInputEntryPage).performClick();
        choose(workplace);
        EditText reasonInput = field(R.id.reasonInputEntryPage);
        reasonInput.performClick();
        if (!reasonInput.getText().toString().equals(reason))
            choose(reason);
        duration(duration);
        ((EditText) field(R.id.descriptionInputEntryPage)).setText(description);
    }

    /** Taps a button of the entry screen and answers Yes to its confirmation. */
    void confirm(int button) {
        field(button).performClick();
        DialogUtils.confirmYesButton.performClick();
    }
}
