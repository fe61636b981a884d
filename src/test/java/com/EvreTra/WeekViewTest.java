/*
 * Drives the week view against a database filled through the harness. It checks day and week
 * totals, paging between weeks, the drawer menu, pull-to-refresh sync, multi-row selection and
 * submission, and swipe-to-submit or swipe-to-delete with undo. Each test first adds entries, then
 * opens the week so the first load sees them. Time is moved on with pass, and server state is
 * polled with waitFor. Some app state lives in statics such as selectedDate, swipeRefresh and
 * pendingSnackbar, so tests read it from the class rather than from the activity.
 */
package com.EvreTra;

import android.graphics.drawable.ColorDrawable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.EvreTra.TimeSheet.ConstantValues.AppConstants;
import com.EvreTra.TimeSheet.database.TimeSheetDatabaseHelper;
import com.EvreTra.utils.DialogUtils;

import org.junit.Test;

import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class WeekViewTest extends TimesheetHarness {

    @Test
    public void weekShowsDayAndWeekTotalsTheDaysEntriesAndGoesBackToToday() throws Exception {
        addEntry(0, "Payroll Portal", 101, "Office", "Development", "7200", "Login form", false);
        addEntry(0, "Field Service App", 201, "Home", "Testing", "5400", "Map tiles", false);
        addEntry(7, "Internal", 902, "Office", "Training", "3600", "Course", false);
        openWeek();

        // Five week pages, with this week on the last one (index 4).
        assertEquals(5, view.calendarPager.getAdapter().getCount());
        assertEquals(4, view.calendarPager.getCurrentItem());
        assertEquals(day(0), TimesheetViewClass.selectedDate);
        // Today's two entries: 7200 + 5400 = 12600 seconds, shown as 03:30. The entry from seven
        // days ago falls on the previous page and is not counted.
        assertEquals("03:30", dayTotal(today()));
        assertEquals("03:30", text(R.id.weekTimesheetTotal));
        assertEquals(2, list().getAdapter().getItemCount());
        assertEquals("Payroll Portal", rowText(0, R.id.record_project_name));
        // The task column shows the task number with a title the app supplies, not the entry's
        // comments.
        assertEquals("#201 - Offline maps", rowText(1, R.id.record_task_name));
        assertEquals("01:30", rowText(1, R.id.record_duration_name));
        // The shortcut back to today stays hidden while today is the selected day.
        assertEquals(View.GONE, visibility(R.id.goToToday));

        // Turned to landscape: the pages come back from the fragment manager.
        week.recreate();
        // recreate builds a new activity instance, so the field must point at it again.
        view = week.get();
        pass(100);

        // Last week: its entry, five weekdays of swipes (09:10 to 18:25), Monday's swipes on a second tap.
        tapDay(3, 2);
        tapDay(3, 2);
        // Any day other than today brings back the shortcut.
        assertEquals(View.VISIBLE, visibility(R.id.goToToday));
        // Last week's 3600-second entry gives 01:00 for that page.
        assertEquals("01:00", dayTotal(today()));
        assertEquals("01:00", text(R.id.weekTimesheetTotal));
        // Five weekdays of 09:15 each (09:10 to 18:25) make 46:15.
        assertEquals("46:15", text(R.id.weekSwipeTotal));
        assertEquals(View.VISIBLE, visibility(R.id.swipe_duration_container));
        assertEquals("09:10", text(R.id.swipe_in_duration));
        assertEquals("18:25", text(R.id.swipe_out_duration));
        assertEquals("09:15", text(R.id.swipe_total_duration));

        // Going back to today must restore page 4, the static selected date and today's rows.
        view.findViewById(R.id.goToToday).performClick();
        pass(1000);
        assertEquals(4, view.calendarPager.getCurrentItem());
        assertEquals(day(0), TimesheetViewClass.selectedDate);
        assertEquals("03:30", text(R.id.weekTimesheetTotal));
        assertEquals(2, list().getAdapter().getItemCount());
        assertEquals(View.GONE, visibility(R.id.goToToday));
    }

    @Test
    public void drawerOpensSettingsAndFeedbackAndLogsOut() throws Exception {
        openWeek();
        view.findViewById(R.id.timesheet_view_menu).performClick();
        // The drawer slides in as frames are drawn; Robolectric draws none, so each frame's scroll step is run here.
        for (int frame = 0; frame < 40; frame++) {
            view.drawerLayout.computeScroll();
            pass(16);
        }
        assertTrue(view.drawerLayout.isDrawerOpen(Gravity.START));

        view.findViewById(R.id.timesheet_settings_menu).performClick();
        // Menu taps only start activities, so each is read from the started-activity queue in
        // order.
        assertEquals(TimesheetSettings.class.getName(), nextStartedActivity().getComponent().getClassName());
        view.findViewById(R.id.feedback_button).performClick();
        assertEquals(TimesheetFeedbackClass.class.getName(), nextStartedActivity().getComponent().getClassName());

        view.findViewById(R.id.log_out_button).performClick();
        DialogUtils.confirmYesButton.performClick();
        assertEquals(LoginActivity.class.getName(), nextStartedActivity().getComponent().getClassName());
        assertTrue(view.isFinishing());

        // Signed in again: the new week view, not the finished one, reloads the day it shows.
        week.pause().stop().destroy();
        openWeek();
        addEntry(0, "Payroll Portal", 101, "Office", "Development", "7200", "Login form", false);
        // Waits past the poller's reload interval so the entry added after opening appears.
        pass(5100);
        assertEquals("Payroll Portal", rowText(0, R.id.record_project_name));
    }

    @Test
    public void pullToRefreshSyncsBothWaysAndBadgesWhatTheServerRefused() throws Exception {
        addEntry(0, "Payroll Portal", 101, "Office", "Development", "7200", "Login form", false);
        addEntry(0, "Payroll Portal", 103, "Office", "Development", "3600", "Old import", false);
        openWeek();
        // With nothing synced yet the badge is hidden, not gone.
        assertEquals(View.INVISIBLE, badge().getVisibility());

        // A real pull sets the refreshing state before calling the listener; the test does both by
        // hand.
        TimesheetViewClass.swipeRefresh.setRefreshing(true);
        refreshListener().onRefresh();
        // Sync is done when the first entry reached the server, one notification row exists, and
        // both local rows carry ids 1 and 2.
        waitFor("sync", () -> onServer("Login form") != null && count("notification_table", null) == 1
                && count("timesheet_table", "id in (1, 2)") == 2);
        // The spinner must be turned off by the app itself once the sync finishes.
        pass(8000);
        assertFalse(TimesheetViewClass.swipeRefresh.isRefreshing());
        // One notification row gives a badge count of 1.
        assertEquals("1", badge().getText().toString());
        assertEquals(View.VISIBLE, badge().getVisibility());

        // The next pull within a minute is refused.
        refreshListener().onRefresh();
        assertTrue(lastToast(), lastToast().startsWith("Please try after "));
        pass(61000); // the cooldown is kept in statics: let it end for the tests after this one
    }

    @Test
    public void longPressStartsSelectionAndSubmitAllSubmitsTheSelectedRows() throws Exception {
        addEntry(0, "Payroll Portal", 101, "Office", "Development", "7200", "Login form", false);
        addEntry(0, "Field Service App", 201, "Home", "Testing", "5400", "Map tiles", false);
        openWeek();

        row(1).performLongClick();
        assertEquals(View.VISIBLE, visibility(R.id.select_all));
        assertEquals(View.VISIBLE, visibility(R.id.submit_all_icon));
        // Selection mode swaps the notification icon for the select-all and submit controls.
        assertEquals(View.GONE, visibility(R.id.timesheet_view_notification));
        ((CheckBox) view.findViewById(R.id.select_all)).setChecked(true);
        view.findViewById(R.id.submit_all_icon).performClick();

        // Submitting sets the local status at once; the server copy follows later, hence the
        // waitFor below.
        assertEquals("1", local("ticket_status", "Login form"));
        assertEquals("1", local("ticket_status", "Map tiles"));
        assertEquals(View.GONE, visibility(R.id.select_all));
        waitFor("submitted on the server", () -> onServer("Login form") != null && onServer("Map tiles") != null
                && onServer("Login form").getInt("ticket_time_status") == 1 && onServer("Map tiles").getInt("ticket_time_status") == 1);
    }

    @Test
    public void aLongListKeepsEachRowsSelectionAndSyncStateAndSelectAllTakesEveryRow() throws Exception {
        // Fifteen rows are enough to need scrolling, and only row 7 is sent to the server.
        for (int i = 0; i < 15; i++)
            addEntry(0, "Payroll Portal", 101, "Desk " + i, "Development", "1800", "Entry " + i, i == 7);
        openWeek();

        // A submitted selection leaves nothing selected: a new one ends with its only row.
        row(0).performLongClick();
        view.findViewById(R.id.submit_all_icon).performClick();
        row(1).performLongClick();
        // Tapping the only selected row clears it, which ends selection mode.
        row(1).performClick();
        assertEquals(View.GONE, visibility(R.id.select_all));

        // Scrolled down, views that held row 1 or unsynced rows show the records they hold now.
        row(1).performLongClick();
        // Scrolls in 100-pixel steps until row 7 is bound. After each step, views recycled from
        // row 1 or from unsynced rows must not show a selected background.
        while (list().findViewHolderForAdapterPosition(7) == null) {
            list().scrollBy(0, 100);
            pass(50);
            for (int position = 2; position < 15; position++)
                assertFalse("row " + position, shownSelected(position));
        }
        // Row 7 was synced when added, so it shows no sync icon.
        assertNull(((ImageView) row(7).findViewById(R.id.sync_status_icon)).getDrawable());

        // Select all takes the rows never shown too.
        ((CheckBox) view.findViewById(R.id.select_all)).setChecked(true);
        // Row 14 was never bound before select-all, so it checks that selection covers rows off
        // screen.
        list().scrollBy(0, 100000);
        assertTrue(shownSelected(14));
        waitFor("the submitted row and the saved ones on the server", () -> count("timesheet_table", "isSynced = 0") == 0);
    }

    @Test
    public void submitAllResubmitsARejectedEntryAsReSubmitted() throws Exception {
        addEntry(0, "Payroll Portal", 101, "Office", "Development", "7200", "Login form", true);
        // Rejected by the manager, as a pull stores it.
        TimeSheetDatabaseHelper.getInstance(app).getWritableDatabase()
                .execSQL("update timesheet_table set ticket_status = 6 where comments = ?", new Object[]{"Login form"});
        openWeek();

        row(0).performLongClick();
        ((CheckBox) view.findViewById(R.id.select_all)).setChecked(true);
        view.findViewById(R.id.submit_all_icon).performClick();
        // Submitting a row with status 6 stores 8 rather than the 1 a fresh submit gives.
        assertEquals("8", local("ticket_status", "Login form"));
        waitFor("sent to the server", () -> local("isSynced", "Login form").equals("1"));
        assertEquals(8, onServer("Login form").getInt("ticket_time_status"));
    }

    @Test
    public void swipedRowsAreSubmittedOrDeletedOnceTheSnackbarGoes() throws Exception {
        addEntry(0, "Payroll Portal", 101, "Office", "Development", "7200", "Login form", false);
        addEntry(0, "Field Service App", 201, "Home", "Testing", "5400", "Map tiles", false);
        openWeek();

        swipe(0, ItemTouchHelper.RIGHT);
        assertEquals("Time sheet entry submitted !", snackbar().getMessageView().getText().toString());
        assertEquals("UNDO", snackbar().getActionView().getText().toString());
        // The submit waits for the snackbar: the local status stays 0 until it is dismissed.
        assertEquals("0", local("ticket_status", "Login form"));
        // 10.5 seconds lets the snackbar run out, which commits the pending submit.
        pass(10500);
        waitFor("submitted on the server", () -> onServer("Login form") != null
                && onServer("Login form").getInt("ticket_time_status") == 1 && local("isSynced", "Login form").equals("1"));
        assertEquals("1", local("ticket_status", "Login form"));

        swipe(1, ItemTouchHelper.LEFT);
        assertEquals("Time sheet entry deleted !", snackbar().getMessageView().getText().toString());
        // A deleted row leaves the list at once, while its deleted_offline flag stays 0 until the
        // snackbar goes.
        assertEquals(1, list().getAdapter().getItemCount());
        assertEquals("0", local("deleted_offline", "Map tiles"));
        pass(10500);
        waitFor("deleted", () -> local("deleted_offline", "Map tiles").equals("1"));
        assertEquals("Data deleted successfully!", lastToast());
        // Only the submitted 7200-second row is left, so the day total is 02:00.
        assertEquals("02:00", dayTotal(today()));
    }

    @Test
    public void undoKeepsTheSwipedRowAsItWas() throws Exception {
        addEntry(0, "Payroll Portal", 101, "Office", "Development", "7200", "Login form", true);
        openWeek();

        swipe(0, ItemTouchHelper.RIGHT);
        // While a swipe is pending, the row cannot be swiped again.
        assertEquals(0, swipeDirs(0));
        snackbar().getActionView().performClick();
        pass(1000);
        assertTrue(swipeDirs(0) != 0);

        swipe(0, ItemTouchHelper.LEFT);
        // The left swipe removes the row from the list until undo puts it back.
        assertEquals(0, list().getAdapter().getItemCount());
        snackbar().getActionView().performClick();
        pass(1000);
        assertEquals(1, list().getAdapter().getItemCount());

        // Waits past the snackbar's lifetime to show that neither undone action was committed
        // locally or on the server.
        pass(11000);
        assertEquals("0", local("ticket_status", "Login form"));
        assertEquals("0", local("deleted_offline", "Login form"));
        assertEquals(0, onServer("Login form").getInt("ticket_time_status"));
    }

    @Test
    public void aLockedDateRefusesSubmittingBySwipe() throws Exception {
        // The Sunday two weeks back: past the submission lock and not among the unlocked dates.
        int daysAgo = today() - 1 + 14;
        addEntry(daysAgo, "Payroll Portal", 101, "Office", "Development", "7200", "Old work", false);
        addEntry(daysAgo, "Field Service App", 201, "Home", "Testing", "5400", "Old sync", true);
        openWeek();
        // Page 2 is two weeks before page 4; card 1 is Sunday.
        tapDay(2, 1);

        assertFalse(AppConstants.editable);
        assertEquals(View.GONE, visibility(R.id.add_timesheet));
        // The synced row at position 1 offers no swipe direction on a locked date.
        assertEquals(0, swipeDirs(1));
        swipe(0, ItemTouchHelper.RIGHT);
        // The unsynced row can still be swiped, but the swipe only shows the unlock message.
        assertEquals("Please Unlock the date to do this action!", snackbar().getMessageView().getText().toString());
        pass(5000);
        assertEquals("0", local("ticket_status", "Old work"));
        assertEquals("0", local("submitted_offline", "Old work"));
    }

    private boolean shownSelected(int position) {
        RecyclerView.ViewHolder holder = list().findViewHolderForAdapterPosition(position);
        // A row off screen has no holder and counts as not selected; a bound row is selected when
        // its background has the selection colour.
        return holder != null && ((ColorDrawable) holder.itemView.getBackground()).getColor() == app.getColor(R.color.md_blue_200);
    }

    private TextView badge() {
        // The count text is the first child of the badge container.
        return (TextView) ((ViewGroup) view.findViewById(R.id.badge_view_page)).getChildAt(0);
    }

    /** What a pull on the list calls. */
    private SwipeRefreshLayout.OnRefreshListener refreshListener() throws Exception {
        // SwipeRefreshLayout only lets a listener be set, so the private field is read to call the
        // app's listener directly.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        return (SwipeRefreshLayout.OnRefreshListener) listener.get(TimesheetViewClass.swipeRefresh);
    }
}
