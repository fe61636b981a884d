/*
 * Robolectric tests cover five areas: the notice list for timesheet entries the server refused,
 * the approval screen's week picker, a manager's view of an employee's week grouped by date,
 * tearing down the approval screen's loading dialog, and a character-at-index helper. Entries are
 * saved offline and synced, or rows are written straight into the app database. The expected
 * strings are then compared with what the screens bind. The in-process server object held in
 * TimesheetServer.running is reached by reflection and locked when a test needs its replies held
 * back.
 */
package com.EvreTra;

import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.View;
import android.widget.TextView;

import com.EvreTra.TimeSheet.TimesheetApproval;
import com.EvreTra.TimeSheet.TimesheetApprovalTimesheetView;
import com.EvreTra.TimeSheet.b.DateFormatter;
import com.EvreTra.TimeSheet.database.TimeSheetDatabaseHelper;
import com.EvreTra.TimeSheet.sync.TimesheetSyncClient;
import com.nex3z.notificationbadge.NotificationBadge;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import timesheetserver.TimesheetServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class NotificationsAndApprovalTest extends AppHarness {

    @Before
    public void phoneInIndia() {
        // The default zone is process-wide. Setting it before each test makes day(), weekLabel()
        // and the app's own date code agree on which calendar day it is, for this test and any
        // later one in the same JVM.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
    }

    /**
     * Calendar.add rolls across month and year ends, so the date is right even on the 1st. For
     * example, day(4) on the 2nd of a month gives the 29th or 30th of the previous one. The text
     * comes from the app's DateFormatter, so it matches the screens.
     */
    private static String day(int daysAgo) {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DATE, -daysAgo);
        return DateFormatter.formatDate(day.getTime());
    }

    private static String text(View view, int id) {
        // Throws ClassCastException if the id belongs to a view that is not a TextView, and
        // NullPointerException if it is not in the tree.
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static String badge(TimesheetViewClass week) {
        // The count is the badge's first child. When that child is not visible the result is "",
        // so a hidden badge compares as empty whatever text it still holds.
        TextView count = (TextView) ((NotificationBadge) week.findViewById(R.id.badge_view_page)).getChildAt(0);
        return count.getVisibility() == View.VISIBLE ? count.getText().toString() : "";
    }

    /** Ends a swipe on the row as ItemTouchHelper does. */
    private void swipe(RecyclerView list, int position) throws Exception {
        // This expects the ItemTouchHelper to be the list's first item decoration. If another
        // decoration were attached first, the cast below would fail.
        Field callback = ItemTouchHelper.class.getDeclaredField("mCallback");
        callback.setAccessible(true);
        ItemTouchHelper.Callback swiper = (ItemTouchHelper.Callback) callback.get(list.getItemDecorationAt(0));
        // Calling onSwiped directly skips the drag gesture. findViewHolderForAdapterPosition
        // returns null for a position that is not laid out.
        swiper.onSwiped(list.findViewHolderForAdapterPosition(position), ItemTouchHelper.LEFT);
        // Lets 500 ms pass before the caller checks the list and the table.
        pass(500);
    }

    @Test
    public void refusedTicketsAreListedUnderTheBellAndLeaveOnASwipe() throws Exception {
        signIn("ravi.kumar", "+919876500002", "1357");
        // The local ids returned here are the temp_id values the refusals carry, and they are
        // checked on the rows below.
        int closed = saveOffline("Payroll Portal", 103, "Office", "Development", 60, "old import", 4);
        int duplicate = saveOffline("Payroll Portal", 101, "Office", "Development", 60, "again", 1);
        new TimesheetSyncClient(app).syncPendingEntries();
        // Both synced entries must come back refused. Task 103 is closed and task 101 repeats an
        // entry, as the messages checked later show. Until both refusals arrive, the list below
        // would be short.
        waitFor("two refusals stored", () -> count("notification_table", "isShown = 0") == 2);
        // Two extra rows go straight into the table, both marked as already shown. One has "{}" as
        // its message and the duplicate's id; the other has "Server error" and id 99.
        for (String[] notice : new String[][]{{"{}", String.valueOf(duplicate)}, {"Server error", "99"}}) {
            HashMap<String, String> seen = new HashMap<>();
            // A flat key, value, key, value array. The loop steps by 2 and pairs values[i] with
            // values[i + 1].
            String[] values = {"title", "Seen before", "message", notice[0], "isShowed", "1", "temp_id", notice[1], "timesheet_id", "0"};
            for (int i = 0; i < values.length; i += 2)
                seen.put(values[i], values[i + 1]);
            TimeSheetDatabaseHelper.getInstance(app).insertNotification(seen, app);
        }

        TimesheetViewClass week = Robolectric.buildActivity(TimesheetViewClass.class).setup().get();
        // Four rows are stored but the badge must read 2. Only the two sync refusals count, not
        // the inserted rows marked as shown.
        assertEquals("2", badge(week));
        week.findViewById(R.id.timesheet_view_notification).performClick();
        // Robolectric records the started intent without launching it, so the next line builds the
        // lister from that intent.
        Intent opened = nextStartedActivity();
        assertEquals(NotificationLister.class.getName(), opened.getComponent().getClassName());
        NotificationLister lister = Robolectric.buildActivity(NotificationLister.class, opened).setup().get();
        pass(100);
        RecyclerView list = lister.findViewById(R.id.notification_view);
        // The two refusals plus the two inserted rows.
        assertEquals(4, list.getAdapter().getItemCount());
        View row = list.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("Timesheet entry not accepted", text(row, R.id.notification_title));
        // The refusal reason is followed by project / task / workplace / activity / entry date.
        // The date is four days back because the entry was saved with 4.
        assertEquals("Task #103 is closed - Payroll Portal / Legacy import / Office / Development / " + day(4),
                text(row, R.id.notification_message));
        assertEquals(String.valueOf(closed), text(row, R.id.temp_notification_id));
        assertEquals("0", text(row, R.id.timesheet_notification_id));
        assertEquals(day(0), text(row, R.id.date_notification));
        assertEquals("Duplicate entry for same workplace and reason on " + day(1)
                        + " - Payroll Portal / Login page / Office / Development / " + day(1),
                text(list.findViewHolderForAdapterPosition(1).itemView, R.id.notification_message));
        // The row whose stored message is "{}" must show an empty message.
        assertEquals("", text(list.findViewHolderForAdapterPosition(2).itemView, R.id.notification_message));
        // One holder is bound first to row 0 and then to row 3. It must end with row 3's title, so
        // every bind has to overwrite fields the earlier bind set.
        RecyclerView.ViewHolder recycled = list.getAdapter().createViewHolder(list, 0);
        list.getAdapter().bindViewHolder(recycled, 0);
        list.getAdapter().bindViewHolder(recycled, 3);
        assertEquals("Seen before", text(recycled.itemView, R.id.notification_title));

        swipe(list, 0);
        // The swipe removes the table row whose temp_id matches the swiped notice, not only the
        // list item.
        assertEquals(0, count("notification_table", "temp_id = ?", String.valueOf(closed)));
        // The remaining items shift up, so the duplicate's notice is now at position 0.
        assertEquals(String.valueOf(duplicate), text(list.findViewHolderForAdapterPosition(0).itemView, R.id.temp_notification_id));
        swipe(list, 0);
        swipe(list, 0);
        swipe(list, 0);
        assertEquals(0, list.getAdapter().getItemCount());
        // Once the last item goes, the screen reports the empty list and the table holds no rows
        // at all.
        assertEquals("No Notifications to show", lastToast());
        assertEquals(0, count("notification_table", null));
    }

    @Test
    public void approvalWeekStepsBackFourWeeksAndForwardToThisOne() {
        TimesheetApproval approval = Robolectric.buildActivity(TimesheetApproval.class).setup().get();
        TextView label = approval.findViewById(R.id.timesheet_approval_selectedWeek);
        View previous = approval.findViewById(R.id.timesheet_approval_previousWeekButton);
        View next = approval.findViewById(R.id.timesheet_approval_nextWeekButton);
        assertEquals(weekLabel(0), label.getText().toString());
        // The current week is the newest one offered, so "next" starts hidden.
        assertFalse(next.isShown());
        // Four steps back: after each one the label moves a week and "next" shows again.
        for (int week = -1; week >= -4; week--) {
            assertTrue(previous.isShown());
            previous.performClick();
            assertEquals(weekLabel(week), label.getText().toString());
            assertTrue(next.isShown());
        }
        // Week -4 is the oldest, so the range is the current week plus four before it.
        assertFalse(previous.isShown());
        for (int week = -3; week <= 0; week++) {
            next.performClick();
            assertEquals(weekLabel(week), label.getText().toString());
            assertTrue(previous.isShown());
        }
        assertFalse(next.isShown());
    }

    private static String weekLabel(int weeks) {
        SimpleDateFormat format = new SimpleDateFormat("dd MMM yy");
        Calendar sunday = Calendar.getInstance();
        // Moves back to this week's Sunday, then by whole weeks. On a Wednesday, DAY_OF_WEEK is 4
        // and SUNDAY is 1, so weeks = 0 adds -3 days and weeks = -1 adds -10. The month text
        // follows the default locale.
        sunday.add(Calendar.DATE, Calendar.SUNDAY - sunday.get(Calendar.DAY_OF_WEEK) + 7 * weeks);
        String label = format.format(sunday.getTime()) + " - ";
        // Sunday plus 6 days is the Saturday that ends the label.
        sunday.add(Calendar.DATE, 6);
        return label + format.format(sunday.getTime());
    }

    @Test
    public void managerSeesAnEmployeesWeekGroupedByDate() throws Exception {
        signIn("ravi.kumar", "+919876500002", "1357");
        // 120 minutes of work, later expected to show as "02:00".
        saveOffline("Field Service App", 201, "Client site", "Meeting", 120, "site visit", 1);
        new TimesheetSyncClient(app).syncPendingEntries();
        waitFor("ravi's entry on the server", () -> onServer("ravi.kumar", "site visit"));
        // The second sign-in is the account whose view of the first user's week is checked.
        signIn("asha.rao", "+919876500001", "1357");

        Intent intent = new Intent(app, TimesheetApprovalTimesheetView.class).putExtra("Employee_Name", "ravi.kumar");
        // The server answers only after the screen's first two seconds.
        Field server = TimesheetServer.class.getDeclaredField("running");
        server.setAccessible(true);
        TimesheetApprovalTimesheetView view;
        // The screen is built and 2000 ms pass while this thread holds the server object's
        // monitor. Any server code synchronized on that object waits until the block exits.
        synchronized (server.get(null)) {
            view = Robolectric.buildActivity(TimesheetApprovalTimesheetView.class, intent).setup().get();
            pass(2000);
        }
        RecyclerView list = view.findViewById(R.id.timesheetApproval_timesheet_recyclerView);
        waitFor("ravi's week listed", () -> list.getAdapter().getItemCount() > 0);
        Map<String, List<String>> sections = new LinkedHashMap<>();
        List<String> section = null;
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            // Holders are created and bound one by one, so positions outside the laid-out area are
            // read too.
            RecyclerView.ViewHolder holder = list.getAdapter().createViewHolder(list, list.getAdapter().getItemViewType(i));
            list.getAdapter().bindViewHolder(holder, i);
            View item = holder.itemView;
            if (item.findViewById(R.id.headerText) != null)
                assertNull("one header per date", sections.put(text(item, R.id.headerText), section = new ArrayList<>()));
            else
                section.add(text(item, R.id.project_record_holder) + " " + text(item, R.id.task_record_holder) + " "
                        + text(item, R.id.duration_record_holder) + " " + text(item, R.id.status_record_holder));
        }
        // LinkedHashMap keeps insertion order, so this checks that the header for two days ago
        // comes before yesterday's.
        assertEquals(Arrays.asList(day(2), day(1)), new ArrayList<>(sections.keySet()));
        assertEquals(Arrays.asList("Payroll Portal #102 - Salary slip export 03:00 Approved"), sections.get(day(2)));
        // Order within one date is not checked, so the rows are sorted first. The entries other
        // than the one saved here are already on the server.
        Collections.sort(sections.get(day(1)));
        assertEquals(Arrays.asList("Field Service App #201 - Offline maps 02:00 Saved",
                "Payroll Portal #101 - Login page 05:00 Submitted"), sections.get(day(1)));
    }

    @Test
    public void approvalScreenLeftWithinTwoSecondsTakesItsDialogAlong() {
        Intent intent = new Intent(app, TimesheetApprovalTimesheetView.class).putExtra("Employee_Name", "ravi.kumar");
        // Nothing is signed in. setup() alone shows the loading dialog, with no time passing.
        ActivityController<TimesheetApprovalTimesheetView> screen = Robolectric.buildActivity(TimesheetApprovalTimesheetView.class, intent).setup();
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        // Destroying the screen before any time passes must dismiss the dialog it showed.
        screen.pause().stop().destroy();
        assertFalse(loading.isShowing());
    }

    @Test
    public void characterAtAnIndexOrNullOutsideTheText() {
        // In-range indexes give the character; an index past the end, a negative one, or any index
        // into an empty string gives null.
        assertEquals(Character.valueOf('a'), b.c.a_2.getOrNull("abc", 0));
        assertEquals(Character.valueOf('c'), b.c.a_2.getOrNull("abc", 2));
        assertNull(b.c.a_2.getOrNull("abc", 3));
        assertNull(b.c.a_2.getOrNull("abc", -1));
        assertNull(b.c.a_2.getOrNull("", 0));
        try {
            // A null receiver must throw IllegalArgumentException with exactly the message checked
            // below.
            b.c.a_2.getOrNull(null, 0);
            fail();
        } catch (IllegalArgumentException e) {
            assertEquals("Parameter specified as non-null is null: method b.c.i.getOrNull, parameter $receiver", e.getMessage());
        }
    }
}
