/*
 * Drives the timesheet entry screen from the week view and checks what each action leaves behind:
 * toasts, rows in the list and in timesheet_table, day totals, and the server's copy of each
 * entry. Entries are started with the add button or by clicking a row, whose started intent opens
 * the entry screen, and are then filled, saved, submitted, updated, deleted or swiped. The tests
 * cover the choices offered for project and task, the field validator, the duplicate and 24-hour
 * rules, and a whole day of edits ending on the server.
 */
package com.EvreTra;

import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.EvreTra.utils.DialogUtils;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class EntryScreenTest extends TimesheetHarness {

    /**
     * Needs the week view open first, since it clicks that view's add button and opens the
     * activity that click started.
     */
    private void saveThroughScreen(String project, String task, String workplace, String reason, String duration,
                                   String description) {
        view.findViewById(R.id.add_timesheet).performClick();
        openEntry(nextStartedActivity());
        fill(project, task, workplace, reason, duration, description);
        confirm(R.id.save_timesheet_entry);
        closeEntry();
    }

    @Test
    public void newEntriesAreSavedOrSubmittedAndReachTheServer() throws Exception {
        openWeek();
        view.findViewById(R.id.add_timesheet).performClick();
        openEntry(nextStartedActivity());
        // Three projects are offered, and picking one limits the task list to that project's two
        // tasks.
        assertEquals(asList("Field Service App", "Internal", "Payroll Portal"), offered(R.id.projectInputEntryPage));
        pick(R.id.projectInputEntryPage, "Payroll Portal");
        assertEquals(asList("#101 - Login page", "#102 - Salary slip export"), offered(R.id.taskInputEntryPage));
        fill("Payroll Portal", "#101 - Login page", "Home", "Code review", "02:30", "Login form");
        confirm(R.id.save_timesheet_entry);
        assertEquals("Data saved successfully!", lastToast());
        closeEntry();
        assertEquals(1, list().getAdapter().getItemCount());
        // The save is sent in the background, so the test waits for the local row to be marked
        // synced.
        waitFor("saved on the server", () -> local("isSynced", "Login form").equals("1"));
        JSONObject saved = onServer("Login form");
        // Server's timesheet_id matches the id stored locally, so the local row took the server's
        // id.
        assertEquals(local("id", "Login form"), saved.getString("timesheet_id"));
        // Status 0 for an entry only saved; submitting gives 1, as the second entry shows.
        assertEquals(0, saved.getInt("ticket_time_status"));
        // 02:30 becomes 2.5 × 3600 = 9000 seconds.
        assertEquals(9000, saved.getDouble("seconds_worked"), 0);
        assertEquals("Home", saved.getString("workplace"));
        assertEquals("Code review", saved.getString("reason"));

        view.findViewById(R.id.add_timesheet).performClick();
        openEntry(nextStartedActivity());
        fill("Internal", "#901 - Leave", "Office", "Sick leave", "01:00", "Doctor visit");
        // The warning for this reason shows while the fields are filled, before any button is
        // pressed.
        assertTrue(lastToast().startsWith("The time entered for the reason Sick leave will not be counted for attendance"));
        confirm(R.id.submit_timesheet_entry);
        assertEquals("Data submitted successfully!", lastToast());
        closeEntry();
        assertEquals("1", local("ticket_status", "Doctor visit"));
        // 02:30 plus 01:00 is 03:30, so the leave entry is counted in the day total.
        assertEquals("03:30", dayTotal(today()));
        waitFor("submitted on the server", () -> onServer("Doctor visit") != null
                && onServer("Doctor visit").getInt("ticket_time_status") == 1);
    }

    @Test
    public void anExistingEntryOpensFromItsRowToBeSubmittedOrDeleted() throws Exception {
        // 7200 seconds, which the screen shows as 02:00.
        addEntry(0, "Payroll Portal", 101, "Office", "Development", "7200", "Login form", true);
        addEntry(0, "Field Service App", 201, "Home", "Testing", "5400", "Map tiles", true);
        openWeek();

        row(0).performClick();
        openEntry(nextStartedActivity());
        assertEquals("#101 - Login page", ((TextView) field(R.id.taskInputEntryPage)).getText().toString());
        assertEquals("02:00", ((TextView) field(R.id.durationInputEntryPage)).getText().toString());
        // An entry opened from its row has its project locked and no save button; it can only be
        // submitted, updated or deleted.
        assertFalse(field(R.id.projectInputEntryPage).isEnabled());
        assertEquals(View.GONE, field(R.id.save_timesheet_entry).getVisibility());
        confirm(R.id.submit_timesheet_entry);
        closeEntry();
        assertEquals("1", local("ticket_status", "Login form"));
        waitFor("submitted on the server", () -> onServer("Login form").getInt("ticket_time_status") == 1);

        // The second row, which is still at index 1 after the first was submitted.
        row(1).performClick();
        openEntry(nextStartedActivity());
        confirm(R.id.delete_timesheet_entry);
        assertEquals("Data deleted successfully!", lastToast());
        closeEntry();
        assertEquals(1, list().getAdapter().getItemCount());
        waitFor("deleted on the server", () -> onServer("Map tiles") == null);
    }

    @Test
    public void theValidatorNamesEachBadField() {
        // No week view is opened here, so the date the screen works on is set directly.
        TimesheetViewClass.selectedDate = day(0);
        openEntry(new Intent(app, TimesheetEntryClass.class));
        // Reset empties the picked task; the reason picker then has nothing to offer.
        pick(R.id.projectInputEntryPage, "Payroll Portal");
        pick(R.id.taskInputEntryPage, "#101 - Login page");
        field(R.id.reset_timesheet_entry).performClick();
        field(R.id.reasonInputEntryPage).performClick();
        // Each row holds the six field values and the toast expected; only one field is bad in
        // each row.
        String[][] entries = {
                {"", "#101 - Login page", "Office", "Development", "02:00", "Login form", "Enter Valid Project!"},
                {"Payroll Portal", "#999 - Unknown", "Office", "Development", "02:00", "Login form", "Enter Valid Task!"},
                {"Payroll Portal", "Login - page", "Office", "Development", "02:00", "Login form", "Enter Valid Task!"},
                {"Payroll Portal", "#101 - Login page", "Moon", "Development", "02:00", "Login form", "Enter Valid work location!"},
                {"Payroll Portal", "#101 - Login page", "Office", "Sleeping", "02:00", "Login form", "Enter Valid reason!"},
                {"Payroll Portal", "#101 - Login page", "Office", "Development", "00:00", "Login form", "Enter Valid Duration!"},
                {"Payroll Portal", "#101 - Login page", "Office", "Development", "02:00", "1234 !!", "Enter Valid Description!"}};
        for (String[] entry : entries) {
            type(entry);
            Dialog before = ShadowDialog.getLatestDialog();
            field(R.id.save_timesheet_entry).performClick();
            assertEquals(entry[6], lastToast());
            // The same latest dialog means no confirmation dialog opened for the bad entry.
            assertSame("no confirmation after " + entry[6], before, ShadowDialog.getLatestDialog());
        }
        type("Payroll Portal", "#101 - Login page", "Office", "Development", "02:00", "Login form");
        field(R.id.save_timesheet_entry).performClick();
        // A valid entry opens the save confirmation dialog.
        assertEquals("Save Confirmation", DialogUtils.confirmTitle.getText().toString());
    }

    @Test
    public void aDuplicateOrADayOf24HoursIsRefused() throws Exception {
        // 72000 seconds is 20 hours already on today.
        addEntry(0, "Payroll Portal", 101, "Office", "Development", "72000", "Long day", true);
        openWeek();
        view.findViewById(R.id.add_timesheet).performClick();
        openEntry(nextStartedActivity());

        // Same project, task, workplace and reason as the stored entry, so it is refused as a
        // duplicate.
        type("Payroll Portal", "#101 - Login page", "Office", "Development", "01:00", "Again");
        confirm(R.id.save_timesheet_entry);
        assertEquals("Duplicate entry for same workplace and reason cannot be added!", lastToast());
        // A different reason clears the duplicate rule, but 20 + 4 = 24 hours is refused.
        type("Payroll Portal", "#101 - Login page", "Office", "Code review", "04:00", "Review");
        confirm(R.id.save_timesheet_entry);
        assertEquals("Duration greater than 24 hours", lastToast());
        confirm(R.id.submit_timesheet_entry);
        assertEquals("Duration greater than 24 hours", lastToast());
        // After refusal the fields stay editable and nothing is written: still one row.
        assertTrue(field(R.id.durationInputEntryPage).isEnabled());
        assertTrue(field(R.id.save_timesheet_entry).isClickable());
        assertEquals(1, count("timesheet_table", null));
        ((EditText) field(R.id.durationInputEntryPage)).setText("03:55");
        // 20:00 + 03:55 = 23:55, under 24 hours, so the save goes through.
        confirm(R.id.save_timesheet_entry);
        assertEquals("Data saved successfully!", lastToast());
        closeEntry();

        // Changing the first entry's duration counts the day without its old duration.
        row(0).performClick();
        openEntry(nextStartedActivity());
        ((EditText) field(R.id.durationInputEntryPage)).setText("20:05");
        confirm(R.id.update_timesheet_entry);
        // 20:05 + 03:55 = 24:00; the entry's old 20:00 is not counted, and the update path's toast
        // ends with "!".
        assertEquals("Duration greater than 24 hours!", lastToast());
        ((EditText) field(R.id.durationInputEntryPage)).setText("19:30");
        // 19:30 + 03:55 = 23:25 is accepted.
        confirm(R.id.update_timesheet_entry);
        assertEquals("Data updated successfully!", lastToast());
    }

    @Test
    public void aDayOfTwoEntriesEditedSubmittedAndDeletedEndsOnTheServer() throws Exception {
        openWeek();
        saveThroughScreen("Payroll Portal", "#101 - Login page", "Office", "Development", "02:00", "Login form");
        saveThroughScreen("Field Service App", "#201 - Offline maps", "Home", "Testing", "01:30", "Map tiles");
        assertEquals(2, list().getAdapter().getItemCount());
        // Rows keep the order the entries were saved in.
        assertEquals("Payroll Portal", rowText(0, R.id.record_project_name));
        assertEquals("Field Service App", rowText(1, R.id.record_project_name));
        // 02:00 + 01:30 = 03:30.
        assertEquals("03:30", dayTotal(today()));
        waitFor("both on the server", () -> local("isSynced", "Login form").equals("1") && local("isSynced", "Map tiles").equals("1"));

        row(0).performClick();
        openEntry(nextStartedActivity());
        duration("03:00");
        confirm(R.id.update_timesheet_entry);
        closeEntry();
        // The updated 03:00 + 01:30 = 04:30.
        assertEquals("04:30", dayTotal(today()));
        assertEquals("03:00", rowText(0, R.id.record_duration_name));

        // After each swipe the looper clock is moved 10.5 seconds on before the next step; the
        // final checks show a right swipe submits and a left swipe deletes.
        swipe(0, ItemTouchHelper.RIGHT);
        pass(10500);
        swipe(1, ItemTouchHelper.LEFT);
        pass(10500);
        waitFor("the server holds the result", () -> onServer("Map tiles") == null
                && onServer("Login form").getInt("ticket_time_status") == 1 && count("timesheet_table", "comments = 'Map tiles'") == 0);
        // 03:00 is 10800 seconds on the server.
        assertEquals(10800, onServer("Login form").getDouble("seconds_worked"), 0);
        // Only the submitted 03:00 is left in the day total.
        assertEquals("03:00", dayTotal(today()));
    }
}
