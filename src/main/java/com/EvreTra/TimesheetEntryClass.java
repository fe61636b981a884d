/*
 * Shows one timesheet entry for the date in TimesheetViewClass.selectedDate, either blank for a
 * new entry or filled from the local timesheet_table row whose temp id arrives in the intent
 * extras. onCreate calls bindViews, which fills the project list and pickers and then loads the
 * entry or applies the default project and workplace; only after that does setClickListeners wire
 * the action buttons. Choosing a project loads its open tasks and choosing a task loads its
 * reasons, while text watchers clear the dependent fields whenever an upstream field changes.
 * Save, submit, update and delete change the local database through TimeSheetDatabaseHelper first
 * and, when online, repeat the change remotely through TimesheetSyncClient. The hidden temp id and
 * timesheet id text views carry the row identity between these steps, and the static saved values
 * let the back key detect unsaved edits.
 */
package com.EvreTra;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatImageButton;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextThemeWrapper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import app.transition.TransitionHelper;
import com.EvreTra.TimeSheet.ConstantValues.AppConstants;
import com.EvreTra.TimeSheet.adapter.SpinnerArrayAdapter;
import com.EvreTra.TimeSheet.database.TimeSheetDatabaseHelper;
import com.EvreTra.TimeSheet.entry.EntryValidator;
import com.EvreTra.TimeSheet.sync.InitialSetupWorker;
import com.EvreTra.TimeSheet.sync.TimesheetSyncClient;
import com.EvreTra.TimeSheet.b.DateParser;
import com.EvreTra.TimeSheet.b.TimeAdder;
import com.EvreTra.TimeSheet.b.TimeConverter;
import com.EvreTra.utils.DialogUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

/**
 * Apart from the thread started by the sync button, this class reads and writes the database
 * directly inside click handlers on the UI thread. Most fields are package-visible views found in
 * bindViews, so any method that touches them needs onCreate to have run first.
 */
public class TimesheetEntryClass extends AppCompatActivity
{

    /**
     * The holders are text views used as state. tempIdHolder holds the local row id as text and
     * the handlers parse it with Integer.parseInt, with 0 meaning a new entry. timesheetIdHolder
     * holds the server id; a new entry gets an empty value, which makes submitEntry create the
     * entry remotely instead of submitting an existing one.
     */
    TextView dateHolder, tempIdHolder, timesheetIdHolder;
    AutoCompleteTextView projectInput, taskInput;
    EditText workplaceInput, reasonInput, durationInput, descriptionInput;
    Button saveButton, submitButton, deleteButton, updateButton, resetButton;
    ImageButton syncButton;
    /**
     * Gate for the sync button. The countdown started by each sync sets it false on every tick and
     * true again when the twenty seconds end, so a tap in between only shows a wait message.
     */
    private boolean syncEnabled = true;
    /**
     * Duration text of the loaded entry, kept apart from durationInput so updateEntry can take the
     * entry's previous time off the day's total before the 24 hour check. Only loadEntry sets it.
     */
    private String originalDuration;
    AppCompatImageButton projectClearButton, taskClearButton;
    TextView statusOfRecord;
    /**
     * Replaced on every checkInput call. The save, submit and update paths call hasDuplicate on it
     * afterwards, so checkInput must run before those calls.
     */
    EntryValidator entryValidator;
    /**
     * Holds the dialog created by showChoiceDialog so that its item listener can dismiss it after
     * writing the choice.
     */
    AlertDialog alertDialog;
    /**
     * Snapshot of the field texts as loaded by loadEntry, which is the only place that assigns
     * them. Being static, they are shared by every instance of the activity and keep their values
     * after it finishes. onBackPressed compares the current fields with them to decide whether to
     * warn.
     */
    private static String savedProject = "", savedTask = "", savedReason = "", savedWorkplace= "", savedDuration = "", savedDescription = "";

    /**
     * Fills the form from the timesheet_table row with the given temp id, then picks a locked,
     * viewing or editing layout from the row's status and the task's status. The server id is only
     * shown here, not queried. Any exception is swallowed, so a failure partway through leaves the
     * form partly filled; the finally block closes both cursors.
     */
    private void loadEntry(int timesheet_id, int temp_id)
    {
        dateHolder.setText(TimesheetViewClass.selectedDate);
        tempIdHolder.setText(String.valueOf(temp_id));
        timesheetIdHolder.setText(String.valueOf(timesheet_id));
        TimeSheetDatabaseHelper db = TimeSheetDatabaseHelper.getInstance(this);
        assert db != null;
        // The column order fixes the indexes read below: 0 project, 1 ticket id, 2 workplace, 3
        // reason, 4 seconds worked, 5 comments, 6 status.
        Cursor singleRowCursor = db.queryWhere("timesheet_table", new String[]{
                        "project_name",
                        "ticket_id",
                        "workplace",
                        "reason",
                        "seconds_worked",
                        "comments",
                        "ticket_status"
                },
                new String[]{"temp_id"},
                new String[]{String.valueOf(temp_id)},
                false,
                null
        );
        Cursor ticketRowCursor = null;
        try {
            // When no row matches, the form keeps what bindViews set and only the holders change.
            if (singleRowCursor != null && singleRowCursor.moveToFirst()) {
                // The project is written first because the project watcher installed by
                // loadProjects clears the task, reason and description, and resets the workplace
                // to its default and the duration to 00:00, on every change. The values written
                // after this line therefore survive that reset.
                projectInput.setText(singleRowCursor.getString(0));
                savedProject = singleRowCursor.getString(0);
                projectInput.clearFocus();
                // The summary is appended only when exactly one task row matches, so the task text
                // can be just "#<id> - ", as loadTasks writes a task without a summary.
                String taskValue = "#" + singleRowCursor.getInt(1) + " - ";
                // Looks up the task by project and ticket id to get its summary and its status
                // text; the branch below compares that status with closed.
                ticketRowCursor = db.queryWhere("task_table", new String[]{
                                "ticket_summary",
                                "ticket_status"
                        },
                        new String[]{
                                "project_name",
                                "ticket_id"
                        },
                        new String[]{
                                singleRowCursor.getString(0),
                                String.valueOf(singleRowCursor.getInt(1))
                        },
                        false,
                        null
                );
                // For example, ticket 42 with one row summarised Login page gives #42 - Login
                // page; with zero or several rows the text stays #42 - .
                if (ticketRowCursor != null && ticketRowCursor.getCount()==1 && ticketRowCursor.moveToFirst()) {
                    taskValue+=ticketRowCursor.getString(0);
                }
                taskInput.setText(taskValue);
                savedTask = taskValue;
                workplaceInput.setText(singleRowCursor.getString(2));
                savedWorkplace = singleRowCursor.getString(2);
                reasonInput.setText(singleRowCursor.getString(3));
                savedReason = singleRowCursor.getString(3);
                // The stored seconds are turned into the hours:minutes text that the duration
                // picker splits on its colon. The same text goes into savedDuration and
                // originalDuration.
                durationInput.setText(TimeConverter.secondsToDuration(singleRowCursor.getFloat(4)));
                savedDuration = TimeConverter.secondsToDuration(singleRowCursor.getFloat(4));
                originalDuration = TimeConverter.secondsToDuration(singleRowCursor.getFloat(4));
                descriptionInput.setText(singleRowCursor.getString(5));
                savedDescription = singleRowCursor.getString(5);

                // Runs after taskInput is filled because it parses the ticket id out of that text.
                // It may also replace the reason when the task has exactly one, and it installs
                // the reason click listener.
                loadReasons();
                // Statuses 1, 2, 3, 4, 5, 8 and 9 lock the entry whatever the ticket state: every
                // action button is hidden, every input disabled and the read-only backgrounds
                // applied.
                if(singleRowCursor.getInt(6) == 1 || singleRowCursor.getInt(6) == 2 || singleRowCursor.getInt(6) == 3 || singleRowCursor.getInt(6) == 4 || singleRowCursor.getInt(6) == 5 || singleRowCursor.getInt(6) == 9 || singleRowCursor.getInt(6) == 8){
                    submitButton.setVisibility(View.GONE);
                    saveButton.setVisibility(View.GONE);
                    deleteButton.setVisibility(View.GONE);
                    resetButton.setVisibility(View.GONE);
                    updateButton.setVisibility(View.GONE);
                    projectInput.setEnabled(false);
                    taskInput.setEnabled(false);
                    workplaceInput.setEnabled(false);
                    reasonInput.setEnabled(false);
                    durationInput.setEnabled(false);
                    descriptionInput.setEnabled(false);

                    // The drawables ending in _background mark read-only fields here and in
                    // viewing mode; editing mode puts the plain border drawables back on the
                    // editable fields.
                    projectInput.setBackground(getDrawable(R.drawable.oval_with_border_background));
                    taskInput.setBackground(getDrawable(R.drawable.oval_with_border_background));
                    workplaceInput.setBackground(getDrawable(R.drawable.oval_with_border_background));
                    reasonInput.setBackground(getDrawable(R.drawable.oval_with_border_background));
                    durationInput.setBackground(getDrawable(R.drawable.oval_with_border_background));
                    descriptionInput.setBackground(getDrawable(R.drawable.box_with_border_background));

                    statusOfRecord.setVisibility(View.VISIBLE);
                    // Shows a fixed message for each status. 1 and 2 share the submitted text, and
                    // 5 and 9 share the auto approved text.
                    switch (singleRowCursor.getInt(6)) {
                        case 1:
                            statusOfRecord.setText("This entry has been submitted");
                            break;
                        case 2:
                            statusOfRecord.setText("This entry has been submitted");
                            break;
                        case 3:
                            statusOfRecord.setText("This entry has been auto submitted");
                            break;
                        case 4:
                            statusOfRecord.setText("This entry has been approved");
                            break;
                        case 5:
                            statusOfRecord.setText("This entry has been auto approved");
                            break;
                        case 8:
                            statusOfRecord.setText("This entry has been re submitted");
                            break;
                        case 9:
                            statusOfRecord.setText("This entry has been auto approved");
                            break;
                        default:
                            statusOfRecord.setVisibility(View.INVISIBLE);
                    }
                }else {
                    // Reached for every other status. moveToFirst is tested here without the count
                    // check used above, so when several task rows match, the first row's status
                    // decides the mode.
                    if (ticketRowCursor != null && ticketRowCursor.moveToFirst()) {
                        // Viewing mode applies when editable is off, when the ticket is closed, or
                        // when the status is outside 0, 6, 7 and 10. Otherwise the entry can be
                        // edited, but its project and task stay locked. When no task row was
                        // found, neither mode is applied and the views keep their layout state.
                        if (!AppConstants.editable
                                ||
                                (ticketRowCursor.getString(1).equals("closed")) || (
                                !(singleRowCursor.getInt(6) == 0 || singleRowCursor.getInt(6) == 6 ||singleRowCursor.getInt(6) == 7 ||singleRowCursor.getInt(6) == 10))

                        ) {
                            //viewing mode
                            submitButton.setVisibility(View.GONE);
                            saveButton.setVisibility(View.GONE);
                            deleteButton.setVisibility(View.GONE);
                            resetButton.setVisibility(View.GONE);
                            updateButton.setVisibility(View.GONE);
                            projectInput.setEnabled(false);
                            taskInput.setEnabled(false);
                            workplaceInput.setEnabled(false);
                            reasonInput.setEnabled(false);
                            durationInput.setEnabled(false);
                            descriptionInput.setEnabled(false);

                            projectInput.setBackground(getDrawable(R.drawable.oval_with_border_background));
                            taskInput.setBackground(getDrawable(R.drawable.oval_with_border_background));
                            workplaceInput.setBackground(getDrawable(R.drawable.oval_with_border_background));
                            reasonInput.setBackground(getDrawable(R.drawable.oval_with_border_background));
                            durationInput.setBackground(getDrawable(R.drawable.oval_with_border_background));
                            descriptionInput.setBackground(getDrawable(R.drawable.box_with_border_background));

                            statusOfRecord.setVisibility(View.VISIBLE);
                            switch (singleRowCursor.getInt(6)) {
                                case 1:
                                    statusOfRecord.setText("This entry has been submitted");
                                    break;
                                case 2:
                                    statusOfRecord.setText("This entry has been submitted");
                                    break;
                                case 3:
                                    statusOfRecord.setText("This entry has been auto submitted");
                                    break;
                                case 4:
                                    statusOfRecord.setText("This entry has been approved");
                                    break;
                                case 5:
                                    statusOfRecord.setText("This entry has been auto approved");
                                    break;
                                case 8:
                                    statusOfRecord.setText("This entry has been re submitted");
                                    break;
                                case 9:
                                    statusOfRecord.setText("This entry has been auto approved");
                                    break;
                                default:
                                    statusOfRecord.setVisibility(View.INVISIBLE);
                            }
                            assert ticketRowCursor != null;
                            // The closed notice goes under any status message. It stands alone
                            // when the switch left the text empty; otherwise it takes a second
                            // line, as in This entry has been approved followed by This entry
                            // ticket has been closed.
                            if (ticketRowCursor.getString(1).equals("closed")){
                                if(statusOfRecord.getText().toString().isEmpty()){
                                    statusOfRecord.setVisibility(View.VISIBLE);
                                    statusOfRecord.setText("This entry ticket has been closed");
                                }else{
                                    statusOfRecord.setVisibility(View.VISIBLE);
                                    statusOfRecord.setText(statusOfRecord.getText().toString()+"\nThis entry ticket has been closed");
                                }
                            }

                        } else {
                            //editing mode
                            submitButton.setVisibility(View.VISIBLE);
                            // Project and task stay locked because the row is already tied to that
                            // ticket, so only workplace, reason, duration and description can
                            // change. Save, which inserts a new row, and Reset, which empties the
                            // form into a new entry, are hidden; Update, Submit and Delete act on
                            // this row.
                            deleteButton.setVisibility(View.VISIBLE);
                            updateButton.setVisibility(View.VISIBLE);
                            saveButton.setVisibility(View.GONE);
                            resetButton.setVisibility(View.GONE);
                            projectInput.setEnabled(false);
                            taskInput.setEnabled(false);
                            workplaceInput.setEnabled(true);
                            reasonInput.setEnabled(true);
                            durationInput.setEnabled(true);
                            descriptionInput.setEnabled(true);

                            projectInput.setBackground(getDrawable(R.drawable.oval_with_border_background));
                            taskInput.setBackground(getDrawable(R.drawable.oval_with_border_background));
                            workplaceInput.setBackground(getDrawable(R.drawable.oval_with_border));
                            reasonInput.setBackground(getDrawable(R.drawable.oval_with_border));
                            durationInput.setBackground(getDrawable(R.drawable.oval_with_border));
                            descriptionInput.setBackground(getDrawable(R.drawable.box_with_border));
                        }
                    }
                }
                // Both clear buttons are hidden whenever a row was found, so the project and task
                // cannot be reopened from this form.
                projectClearButton.setVisibility(View.GONE);
                taskClearButton.setVisibility(View.GONE);
            }
        }
        catch (Exception e) {
        }
        finally {
            if(singleRowCursor!=null)
                singleRowCursor.close();
            if(ticketRowCursor!=null)
                ticketRowCursor.close();
        }
    }

    /**
     * Shows a single choice list of the given strings and writes the tapped one into the EditText
     * with id fieldId. selectedItem is the index shown as checked; -1 checks nothing. Both the
     * reason picker and the workplace picker use it.
     */
    private void showChoiceDialog(final String[] choices, final int fieldId, int selectedItem){
        final SharedPreferences prefs = getApplicationContext().getSharedPreferences(getResources().getString(R.string.SHARED_PREFERENCES), Context.MODE_PRIVATE);
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(TimesheetEntryClass.this, R.style.AlertDialogCustom));
        builder.setTitle("Click your choice");
        builder.setSingleChoiceItems(choices, selectedItem, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                ((EditText) findViewById(fieldId)).setText(choices[item]);
                DialogUtils.hideKeyboard(TimesheetEntryClass.this);
                alertDialog.dismiss();
                // The chosen text is looked for inside the stored non attendance reasons string.
                // When it is found, a message says the time won't count toward attendance.
                if (Objects.requireNonNull(prefs.getString("non_attendance_reasons", "")).contains(choices[item])) {
                    DialogUtils.showMessage(TimesheetEntryClass.this, "The time entered for the reason " + choices[item] + " will not be counted for attendance.For details please visit help/guide section in Prism");
                }
            }
        });
        // Stored before show so that the item listener, which runs later, can dismiss this dialog
        // through the field.
        alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Wires the clear, reset, save, submit, delete and update buttons. It is called from onCreate
     * after bindViews, because every handler uses the views found there. Each confirmation dialog
     * fills the static DialogUtils title, message and button views right after createConfirmDialog
     * returns.
     */
    private void setClickListeners(){
        // Re-enables the project for typing. Setting it empty fires the project watcher, which
        // clears the task and the other dependent fields.
        projectClearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (projectInput!=null) {
                    projectInput.setEnabled(true);
                    projectInput.requestFocus();
                    projectInput.setText("");
                    taskClearButton.setVisibility(View.GONE);
                }
            }
        });
        // Empties the task, which fires the task watcher, and removes the reason click listener.
        // Reasons can't be picked again until a task is chosen and loadReasons installs a new
        // listener.
        taskClearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (taskInput!=null) {
                    taskInput.setEnabled(true);
                    taskInput.requestFocus();
                    taskInput.setText("");
                    reasonInput.setOnClickListener(null);
                }
            }
        });

        // Turns the form into a new blank entry. When AppConstants returns Select a workplace or
        // Select a project, no default is set. Setting a default project fires the project
        // watcher, which resets the workplace and sets the duration to 00:00 before the duration
        // is cleared below. Both holders become 0, so later actions treat the form as a new entry.
        resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (AppConstants.getDefaultWorkplace(TimesheetEntryClass.this).equals("Select a workplace")){
                    workplaceInput.getText().clear();
                }
                else {
                    workplaceInput.setText(AppConstants.getDefaultWorkplace(TimesheetEntryClass.this));
                }
                if (AppConstants.getDefaultProject(TimesheetEntryClass.this).equals("Select a project")){
                    projectInput.getText().clear();
                    projectClearButton.setVisibility(View.GONE);
                    projectInput.setEnabled(true);
                } else {
                    projectInput.setText(AppConstants.getDefaultProject(TimesheetEntryClass.this));
                    projectInput.setEnabled(false);
                    projectClearButton.setVisibility(View.VISIBLE);
                    // Loads the default project's tasks, just as choosing a project from the list
                    // does.
                    loadTasks();
                }
                taskInput.getText().clear();
                taskClearButton.setVisibility(View.GONE);
                taskInput.setEnabled(true);
                reasonInput.getText().clear();
                durationInput.getText().clear();
                descriptionInput.getText().clear();
                tempIdHolder.setText("0");
                timesheetIdHolder.setText("0");
                // Scrolls back to the top and moves focus to the page, away from the inputs.
                View entryPage = findViewById(R.id.timesheet_entry_page);
                if(entryPage!=null) {
                    entryPage.scrollTo(0, 0);
                    entryPage.requestFocus();
                }
            }
        });

        // Save stores the entry as a new row and, when online, creates it remotely. The input is
        // checked before the confirmation dialog and duplicates are checked after it.
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (checkInput()) {
                    Dialog dialog = DialogUtils.createConfirmDialog(TimesheetEntryClass.this);
                    DialogUtils.confirmTitle.setText("Save Confirmation");
                    DialogUtils.confirmMessage.setText("Do you want to save ?");
                    DialogUtils.confirmYesButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                            // hasDuplicate gets false and the current temp id; when it reports a
                            // duplicate, this handler does nothing more. The inputs and buttons
                            // are disabled while saveEntry runs so that they can't be used
                            // meanwhile.
                            if (!entryValidator.hasDuplicate(false, Integer.parseInt(tempIdHolder.getText().toString()))){
                                DialogUtils.showProgress(TimesheetEntryClass.this, "saving your timesheet");
                                projectInput.setEnabled(false);
                                taskInput.setEnabled(false);
                                workplaceInput.setEnabled(false);
                                reasonInput.setEnabled(false);
                                durationInput.setEnabled(false);
                                descriptionInput.setEnabled(false);
                                saveButton.setClickable(false);
                                submitButton.setClickable(false);
                                resetButton.setClickable(false);
                                String response = saveEntry(true);
                                // saveEntry returns the text true on success and a message
                                // otherwise. On failure the message is shown and every control is
                                // enabled again so the entry can be corrected.
                                if (response.equals("true")){
                                    DialogUtils.showMessage(TimesheetEntryClass.this, "Data saved successfully!");
                                    DialogUtils.dismissProgress();
                                    finish();
                                }
                                else{
                                    DialogUtils.dismissProgress();
                                    DialogUtils.showMessage(TimesheetEntryClass.this, response);
                                    projectInput.setEnabled(true);
                                    taskInput.setEnabled(true);
                                    workplaceInput.setEnabled(true);
                                    reasonInput.setEnabled(true);
                                    durationInput.setEnabled(true);
                                    descriptionInput.setEnabled(true);
                                    saveButton.setClickable(true);
                                    submitButton.setClickable(true);
                                    resetButton.setClickable(true);
                                }
                            }
                        }
                    });
                    DialogUtils.confirmNoButton.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });
                    dialog.show();
                }
            }
        });

        // Submit takes one of two routes. A row that already exists, with a temp id of 1 or more,
        // goes through updateEntry(true), which saves the changes and calls submitEntry; its
        // result is not checked. A new entry is checked against the day's 24 hour limit and for
        // duplicates, saved locally only with saveEntry(false), and then handed to submitEntry,
        // which does the remote work.
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (checkInput()) {
                    Dialog dialog = DialogUtils.createConfirmDialog(TimesheetEntryClass.this);
                    DialogUtils.confirmTitle.setText("Submit Confirmation");
                    DialogUtils.confirmMessage.setText("Do you want to submit ?");
                    DialogUtils.confirmYesButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(final View v) {
                            dialog.dismiss();
                            DialogUtils.showProgress(TimesheetEntryClass.this, "submitting your entry");
                            projectInput.setEnabled(false);
                            taskInput.setEnabled(false);
                            workplaceInput.setEnabled(false);
                            reasonInput.setEnabled(false);
                            durationInput.setEnabled(false);
                            descriptionInput.setEnabled(false);
                            saveButton.setClickable(false);
                            submitButton.setClickable(false);
                            resetButton.setClickable(false);
                            deleteButton.setClickable(false);
                            updateButton.setClickable(false);
                            // The temp id text decides the route: 5 goes to updateEntry, while 0
                            // goes to the new entry branch.
                            if (Integer.parseInt(tempIdHolder.getText().toString())>=1) {
                                updateEntry(true);
                            }
                            else{
                                // Any value below 1 becomes 0 here, so hasDuplicate and saveEntry
                                // both see 0.
                                if (Integer.parseInt(tempIdHolder.getText().toString()) < 1){
                                    tempIdHolder.setText("0");
                                }
                                TimeSheetDatabaseHelper db = TimeSheetDatabaseHelper.getInstance(TimesheetEntryClass.this);
                                // Adds the typed duration to the seconds already recorded for the
                                // selected date. Only the hour part of the sum counts, so a sum
                                // such as 24:30 is refused while 23:55 passes.
                                String durationSum = (new TimeAdder()).addDurations(db.getTotalSecondsWorked(String.valueOf(DateParser.parseDateToEpoch(TimesheetViewClass.selectedDate))), durationInput.getText().toString());
                                int hours = Integer.parseInt(durationSum.split(":")[0]);
                                if (hours >= 24)
                                    DialogUtils.showMessage(TimesheetEntryClass.this, "Duration greater than 24 hours");
                                // When the day reaches 24 hours or a duplicate is found, everything
                                // disabled above is enabled again and the click returns without finishing.
                                if (hours < 24 && !entryValidator.hasDuplicate(false,  Integer.parseInt(tempIdHolder.getText().toString()))) {
                                    String response = saveEntry(false);
                                    if (response.equals("true")){
                                        submitEntry();
                                    }
                                    else{
                                        DialogUtils.dismissProgress();
                                        DialogUtils.showMessage(TimesheetEntryClass.this, response);
                                        projectInput.setEnabled(true);
                                        taskInput.setEnabled(true);
                                        workplaceInput.setEnabled(true);
                                        reasonInput.setEnabled(true);
                                        durationInput.setEnabled(true);
                                        descriptionInput.setEnabled(true);
                                        saveButton.setClickable(true);
                                        submitButton.setClickable(true);
                                        resetButton.setClickable(true);
                                        deleteButton.setClickable(true);
                                        updateButton.setClickable(true);
                                    }
                                }
                                else {
                                    DialogUtils.dismissProgress();
                                    projectInput.setEnabled(true);
                                    taskInput.setEnabled(true);
                                    workplaceInput.setEnabled(true);
                                    reasonInput.setEnabled(true);
                                    durationInput.setEnabled(true);
                                    descriptionInput.setEnabled(true);
                                    saveButton.setClickable(true);
                                    submitButton.setClickable(true);
                                    resetButton.setClickable(true);
                                    deleteButton.setClickable(true);
                                    updateButton.setClickable(true);
                                    return;
                                }
                            }
                            // Reached on every path except the refusal branch above, which returns
                            // early. The progress dialog is dismissed and the activity closes.
                            DialogUtils.dismissProgress();
                            finish();
                        }
                    });
                    DialogUtils.confirmNoButton.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });
                    dialog.show();
                }
            }
        });

        // Delete asks for confirmation only; it does not run checkInput.
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Dialog dialog = DialogUtils.createConfirmDialog(TimesheetEntryClass.this);
                DialogUtils.confirmTitle.setText("Delete Confirmation");
                DialogUtils.confirmMessage.setText("Do you want to delete ?");
                DialogUtils.confirmYesButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        dialog.dismiss();
                        DialogUtils.showProgress(TimesheetEntryClass.this, "deleting your entry");
                        projectInput.setEnabled(false);
                        taskInput.setEnabled(false);
                        workplaceInput.setEnabled(false);
                        reasonInput.setEnabled(false);
                        durationInput.setEnabled(false);
                        descriptionInput.setEnabled(false);
                        updateButton.setClickable(false);
                        submitButton.setClickable(false);
                        deleteButton.setClickable(false);
                        TimeSheetDatabaseHelper db = TimeSheetDatabaseHelper.getInstance(TimesheetEntryClass.this);
                        assert db != null;
                        // The row is marked deleted locally first. A remote delete is attempted
                        // only when the network is up and the entry has a server id, and the
                        // activity finishes in every case.
                        db.markTimesheetDeleted("timesheet_table", tempIdHolder.getText().toString());
                        if (DialogUtils.isOnline(TimesheetEntryClass.this) ) {
                            // Only an id above 0 counts as an entry known to the server. The
                            // remote delete gets the server id, the project name and the local
                            // temp id.
                            if (Integer.parseInt(timesheetIdHolder.getText().toString()) > 0) {
                                HashMap<String, String> map = new HashMap<>();
                                map.put("timesheet_id", timesheetIdHolder.getText().toString());
                                map.put("project_name", projectInput.getText().toString());
                                TimesheetSyncClient syncClient = new TimesheetSyncClient(TimesheetEntryClass.this);
                                syncClient.deleteRemoteEntry(map, Integer.valueOf(tempIdHolder.getText().toString()));
                            }
                        }
                        DialogUtils.showMessage(TimesheetEntryClass.this, "Data deleted successfully!");
                        DialogUtils.dismissProgress();
                        finish();
                    }
                });
                DialogUtils.confirmNoButton.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                dialog.show();
            }
        });

        // Update goes through updateEntry(false). For the cases it handles, updateEntry has
        // already shown its own message; on any result other than updated, the controls return to
        // the editing layout with project and task still locked.
        updateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (checkInput()) {
                    Dialog dialog = DialogUtils.createConfirmDialog(TimesheetEntryClass.this);
                    DialogUtils.confirmTitle.setText("Update Confirmation");
                    DialogUtils.confirmMessage.setText("Do you want to update ?");
                    DialogUtils.confirmYesButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(final View v) {
                            dialog.dismiss();
                            DialogUtils.showProgress(TimesheetEntryClass.this, "updating your entry");
                            projectInput.setEnabled(false);
                            taskInput.setEnabled(false);
                            workplaceInput.setEnabled(false);
                            reasonInput.setEnabled(false);
                            durationInput.setEnabled(false);
                            descriptionInput.setEnabled(false);
                            updateButton.setClickable(false);
                            submitButton.setClickable(false);
                            deleteButton.setClickable(false);
                            String response = updateEntry(false);
                            if (response.equals("updated")) {
                                DialogUtils.showMessage(TimesheetEntryClass.this, "Data updated successfully!");
                                DialogUtils.dismissProgress();
                                finish();
                            }
                            else{
                                DialogUtils.dismissProgress();
                                projectInput.setEnabled(false);
                                taskInput.setEnabled(false);
                                workplaceInput.setEnabled(true);
                                reasonInput.setEnabled(true);
                                durationInput.setEnabled(true);
                                descriptionInput.setEnabled(true);
                                updateButton.setClickable(true);
                                submitButton.setClickable(true);
                                deleteButton.setClickable(true);
                            }
                        }
                    });
                    DialogUtils.confirmNoButton.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });
                    dialog.show();
                }
            }
        });
    }

    /**
     * Finds the views and sets up description scrolling, the project list and the two pickers. It
     * then either loads the entry named by the intent extras or prepares a new one from the
     * defaults. loadProjects runs before either, so the text written afterwards passes through the
     * project watcher it installs.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void bindViews()
    {
        projectInput = findViewById(R.id.projectInputEntryPage);
        taskInput = findViewById(R.id.taskInputEntryPage);
        workplaceInput = findViewById(R.id.workplaceInputEntryPage);
        reasonInput = findViewById(R.id.reasonInputEntryPage);
        durationInput = findViewById(R.id.durationInputEntryPage);
        descriptionInput = findViewById(R.id.descriptionInputEntryPage);
        saveButton = findViewById(R.id.save_timesheet_entry);
        updateButton = findViewById(R.id.update_timesheet_entry);
        resetButton = findViewById(R.id.reset_timesheet_entry);
        deleteButton = findViewById(R.id.delete_timesheet_entry);
        submitButton = findViewById(R.id.submit_timesheet_entry);
        dateHolder = findViewById(R.id.date_holder);
        tempIdHolder = findViewById(R.id.temp_id);
        timesheetIdHolder = findViewById(R.id.timesheet_id);
        projectClearButton = findViewById(R.id.projectTextClear);
        taskClearButton = findViewById(R.id.taskTextClear);
        statusOfRecord = findViewById(R.id.status_of_record);
        projectClearButton.setVisibility(View.GONE);
        taskClearButton.setVisibility(View.GONE);
        // While the description has focus, the parent is told not to intercept touches, so a long
        // description scrolls inside its own box instead of moving the page. Returning false
        // leaves the event to the EditText itself.
        descriptionInput.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (descriptionInput.hasFocus()) {
                    v.getParent().requestDisallowInterceptTouchEvent(true);
                    switch (event.getAction() & MotionEvent.ACTION_MASK) {
                        case MotionEvent.ACTION_SCROLL:
                            v.getParent().requestDisallowInterceptTouchEvent(false);
                            return true;
                    }
                }
                return false;
            }
        });
        loadProjects();
        setupWorkplacePicker();
        setupDurationPicker();
        // Extras mean an existing entry is being opened. Bundle.getInt returns 0 for a missing
        // key.
        Bundle extras = getIntent().getExtras();
        if(extras!=null) {
            loadEntry(extras.getInt("timesheet_id"), extras.getInt("temp_id"));
        }
        else{
            // A new entry gets temp id 0 and an empty timesheet id, which submitEntry treats as an
            // entry to create remotely.
            tempIdHolder.setText("0");
            timesheetIdHolder.setText("");
            // A default project locks the project field and loads its tasks right away. Setting it
            // fires the project watcher, if loadProjects installed one, which also puts the
            // default workplace and a duration of 00:00 in place.
            if (AppConstants.getDefaultProject(this)!=null && !AppConstants.getDefaultProject(this).equals("Select a project")) {
                projectInput.setText(AppConstants.getDefaultProject(this));
                projectInput.setEnabled(false);
                loadTasks();
            }
            if (AppConstants.getDefaultWorkplace(this)!=null && !AppConstants.getDefaultWorkplace(this).equals("Select a workplace")) {
                workplaceInput.setText(AppConstants.getDefaultWorkplace(this));
            }
        }
    }


    /**
     * Fills the project suggestions from project_table. A HashSet removes duplicate names and
     * DialogUtils.sortList orders them, so a name repeated in the table shows once. The adapter
     * and item listener need at least one row; the text watcher needs only a non-null cursor.
     */
    private void loadProjects(){
        TimeSheetDatabaseHelper database = TimeSheetDatabaseHelper.getInstance(this);
        assert database != null;
        Cursor cursor = database.queryIfNotEmpty("project_table", new String[]{
                "project_name"
        });
        try {
            if (cursor != null) {
                List<String> values = new ArrayList<>();
                if (cursor.getCount() >0)
                {
                    if(cursor.moveToFirst()){
                        do{
                            values.add(cursor.getString(0));
                        }while(cursor.moveToNext());
                    }
                    Set<String> uniqueValues = new HashSet<>(values);
                    values.clear();
                    values.addAll(uniqueValues);
                    List<String> list = new ArrayList<>(DialogUtils.sortList(values));
                    String[] myResArray = list.toArray(new String[0]);
                    SpinnerArrayAdapter<String> adapter = new SpinnerArrayAdapter<>(TimesheetEntryClass.this, R.layout.spinner_layout_time_sheet, R.id.item, myResArray);
                    projectInput.setAdapter(adapter);
                    // A threshold of 1 offers suggestions after the first typed character.
                    projectInput.setThreshold(1);
                    projectInput.setOnItemClickListener(new AdapterView.OnItemClickListener()
                    {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id)
                        {
                            // Picking a project loads its tasks, locks the project and moves on to
                            // the task. The clear button, shown by the watcher while the field was
                            // still enabled, stays visible so the choice can be undone.
                            loadTasks();
                            projectInput.setEnabled(false);
                            taskInput.setEnabled(true);
                            taskInput.requestFocus();
                            DialogUtils.hideKeyboard(TimesheetEntryClass.this);
                        }
                    });
                }
                // Runs on every change, programmatic setText included, and resets everything
                // downstream of the project: the task text and its adapter, the reason, the
                // description, the workplace back to its default and the duration to 00:00. The
                // clear button follows the text only while the field is enabled, so a locked
                // project keeps its button state.
                projectInput.addTextChangedListener(new TextWatcher()
                {

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        taskInput.setText("");
                        taskInput.setAdapter(null);
                        reasonInput.setText("");
                        // The default workplace is put back rather than cleared, unless
                        // AppConstants returns the Select a workplace text, in which case the
                        // field is left empty.
                        workplaceInput.setText(AppConstants.getDefaultWorkplace(TimesheetEntryClass.this).equals("Select a workplace")?"":AppConstants.getDefaultWorkplace(TimesheetEntryClass.this));
                        descriptionInput.setText("");
                        durationInput.setText("00:00");
                        if (projectInput.isEnabled()){
                            if (s.length()>0){
                                projectClearButton.setVisibility(View.VISIBLE);
                            }else{
                                projectClearButton.setVisibility(View.GONE);
                            }
                        }
                    }

                    @Override
                    public void afterTextChanged(Editable s) {}
                });
            }
        }
        catch (Exception e) {
        }
        finally {
            if (cursor != null)
               cursor.close();
        }
    }


    /**
     * Builds the task suggestions from task_table for the project currently in projectInput. Rows
     * whose status is null or closed are skipped. Each label is # plus the id, a spaced dash and
     * the summary, so id 42 with summary Login page becomes #42 - Login page; an id of 0 or less
     * is left out, giving # - Login page.
     */
    private void loadTasks(){
        TimeSheetDatabaseHelper database = TimeSheetDatabaseHelper.getInstance(this);
        Cursor cursor = database.queryWhere("task_table", new String[]{
                        "ticket_id",
                        "ticket_summary",
                        "ticket_status"
                },
                new String[]{
                        "project_name"
                },
                new String[]{
                        projectInput.getText().toString()
                },
                true,
                "ticket_id"
        );
        try {
            if (cursor != null) {
                List<String> taskLabels = new ArrayList<>();
                if (cursor.getCount() >0) {
                    if (cursor.moveToFirst()) {
                        do {
                            String task = "";
                            if ( cursor.getString(2)!=null  && !cursor.getString(2).equals("closed")) {
                                if(cursor.getInt(0) > 0)
                                    task+= cursor.getInt(0);
                                task+=" - ";
                                if(cursor.getString(1)!=null)
                                    task+= cursor.getString(1);
                                taskLabels.add(task);
                            }
                        } while (cursor.moveToNext());
                    }
                }
                // The # prefix is added in a second pass over the collected labels. loadReasons
                // and the save paths drop this first character when they read the id back.
                for( int i=0; i<taskLabels.size(); i++) {
                    taskLabels.set(i, "#"+taskLabels.get(i));
                }
                String[] myResArray = taskLabels.toArray(new String[0]);
                SpinnerArrayAdapter<String> adapter = new SpinnerArrayAdapter<String>(TimesheetEntryClass.this, R.layout.spinner_layout_time_sheet, R.id.item, myResArray);
                adapter.notifyDataSetChanged();
                taskInput.setAdapter(adapter);
                taskInput.setThreshold(1);
                // Turns a bare number into a ticket reference: typing 42 makes the text #42, with
                // the cursor at the end. That setText fires this watcher again, where #42 no
                // longer parses and the exception is ignored. Every change also clears the
                // description and reason, resets the duration to 00:00 and the workplace to its
                // default, and removes the reason focus listener.
                taskInput.addTextChangedListener(new TextWatcher()
                {
                    public void beforeTextChanged(CharSequence s, int start, int count, int after)
                    {
                    }

                    public void onTextChanged(CharSequence s, int start, int before, int count)
                    {
                        try{
                            taskInput.setText("#"+Integer.parseInt(s.toString()));
                            taskInput.setSelection(taskInput.getText().toString().length());
                        } catch (Exception e){
                            //type text
                        }
                        descriptionInput.setText("");
                        reasonInput.setText("");
                        durationInput.setText("00:00");
                        workplaceInput.setText(AppConstants.getDefaultWorkplace(TimesheetEntryClass.this).equals("Select a workplace")?"":AppConstants.getDefaultWorkplace(TimesheetEntryClass.this));
                        reasonInput.setOnFocusChangeListener(null);
                        if (taskInput.isEnabled()){
                            if (s.length()>0){
                                taskClearButton.setVisibility(View.VISIBLE);
                            }else{
                                taskClearButton.setVisibility(View.GONE);
                            }
                        }

                    }

                    public void afterTextChanged(Editable s)
                    {
                    }
                });
            } else {
                // This message appears only when the query returns no cursor; a project with no
                // open tasks simply gets an empty suggestion list.
                DialogUtils.showMessage(TimesheetEntryClass.this, "There is no task available, kindly create one or refresh to update task!");
            }
            // Set in every case: picking a task loads its reasons, which may fill in a single
            // reason, and locks the task field.
            taskInput.setOnItemClickListener(new AdapterView.OnItemClickListener()
            {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id)
                {
                    loadReasons();
                    taskInput.setEnabled(false);
                    DialogUtils.hideKeyboard(TimesheetEntryClass.this);
                }
            });
        }
        catch (Exception e) {
        }
        finally {
            if (cursor != null)
                cursor.close();
        }
    }

    /**
     * Reads the reasons set up for the current task, fills the field when there is exactly one,
     * then installs the click listener that offers a choice. The ticket id is cut out of the task
     * text: splitting #42 - Login page on the dash gives #42 with a trailing space as the first
     * part, and dropping its first and last characters leaves 42.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void loadReasons(){
        TimeSheetDatabaseHelper database = TimeSheetDatabaseHelper.getInstance(this);
        String ticketText = taskInput.getText().toString();
        String[] ticketParts = ticketText.split("-");
        Cursor cursor = database.queryWhere("task_table", new String[]{
                        "ticket_reasons"
                },
                new String[]{
                        "project_name",
                        "ticket_id"
                },
                new String[]{
                        projectInput.getText().toString(),
                        ticketParts[0].substring(1, ticketParts[0].length()-1)
                },
                false,
                null
        );
        String[] ticketReasons = null;
        try {
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    // Each row overwrites the array, so when several rows match, the last row's
                    // reasons are used. The column holds the reasons as one comma separated
                    // string.
                    ticketReasons = cursor.getString(0).split(",");
                } while (cursor.moveToNext());
            }
            // The literal text null marks a task with no reasons set up, and this check keeps it
            // out of the field.
            if (ticketReasons!=null && ticketReasons.length == 1 && !ticketReasons[0].equals("null")) {
                reasonInput.setText(ticketReasons[0]);
            }
        }
        catch (Exception e) {
        }
        finally {
            if (cursor != null)
                cursor.close();
        }
        // The listener queries again on each tap, so it uses the task text at that moment rather
        // than the text when it was installed.
        reasonInput.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        DialogUtils.hideKeyboard(TimesheetEntryClass.this);
                        TimeSheetDatabaseHelper database = TimeSheetDatabaseHelper.getInstance(TimesheetEntryClass.this);
                        String ticketText = taskInput.getText().toString();
                        String[] ticketParts = ticketText.split("-");
                        // A task cleared by Reset or by a new project has no id, and no reasons.
                        Cursor cursor = database.queryWhere("task_table", new String[]{
                                        "ticket_reasons"
                                },
                                new String[]{
                                        "project_name",
                                        "ticket_id"
                                },
                                new String[]{
                                        projectInput.getText().toString(),
                                        ticketParts[0].length() < 2 ? "" : ticketParts[0].substring(1, ticketParts[0].length()-1)
                                },
                                false,
                                null
                        );
                        String[] ticketReasons = null;
                        try {
                            if (cursor != null && cursor.moveToFirst()) {
                                do {
                                    ticketReasons = cursor.getString(0).split(",");
                                } while (cursor.moveToNext());
                            }

                            // Three outcomes: the null marker shows a message, a single reason is
                            // filled in, and several reasons open a choice dialog with the current
                            // reason checked, or nothing checked when the current reason matches
                            // no entry.
                            if (ticketReasons!=null) {
                                if (ticketReasons.length ==1 && ticketReasons[0].equals("null")) {
                                    DialogUtils.showMessage(TimesheetEntryClass.this, "No reason found! Please configure reasons in PRISM and try again");
                                }
                                else if (ticketReasons.length == 1) {
                                    reasonInput.setText(ticketReasons[0]);
                                }
                                else {
                                    int selectedItem = -1;
                                    if (ticketReasons.length>0) {
                                        for (int i = 0; i < ticketReasons.length; i++) {
                                            if (ticketReasons[i].equals(reasonInput.getText().toString())) {
                                                selectedItem = i;
                                                break;
                                            }
                                        }
                                        ArrayList<String> arrayList = new ArrayList<>(Arrays.asList(ticketReasons));
                                        showChoiceDialog(arrayList.toArray(ticketReasons), R.id.reasonInputEntryPage, selectedItem);
                                        DialogUtils.hideKeyboard(TimesheetEntryClass.this);
                                    }
                                    // Hides the soft keyboard and drops focus, so a tap on the
                                    // reason field opens only the dialog and starts no typing.
                                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                                    imm.hideSoftInputFromWindow(reasonInput.getWindowToken(), 0);
                                    reasonInput.clearFocus();
                                }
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
        );
    }

    /**
     * Tapping the workplace field offers the workplaces stored under valid_workplace as a comma
     * separated string. With nothing stored, splitting the empty string yields one empty choice.
     * The current workplace is checked when it matches an entry.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void setupWorkplacePicker()
    {
        final SharedPreferences prefs = getApplicationContext().getSharedPreferences(getResources().getString(R.string.SHARED_PREFERENCES), Context.MODE_PRIVATE);
        workplaceInput.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String[] valid = Objects.requireNonNull(prefs.getString("valid_workplace", "")).split(",");
                        int selectedItem=-1;
                        for(int i=0; i< valid.length; i++){
                            if (valid[i].equals(workplaceInput.getText().toString())){
                                selectedItem=i;
                                break;
                            }
                        }
                        ArrayList<String> arrayList = new ArrayList<>(Arrays.asList(valid));
                        showChoiceDialog(arrayList.toArray(valid), R.id.workplaceInputEntryPage, selectedItem);
                        DialogUtils.hideKeyboard(TimesheetEntryClass.this);
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(workplaceInput.getWindowToken(), 0);
                        workplaceInput.clearFocus();
                    }
                }
        );
    }

    /**
     * Each tap on the duration field builds a new dialog with hour and minute fields and step
     * buttons, prefilled from the current duration. OK writes a zero padded hours:minutes value
     * back.
     */
    private void setupDurationPicker(){
        durationInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Dialog dialog = new Dialog(TimesheetEntryClass.this);
                if (dialog.getWindow() != null)
                    dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                dialog.setContentView(R.layout.duration_dialog);

                Button incrementHours = dialog.findViewById(R.id.increase_hours);
                Button decrementHours = dialog.findViewById(R.id.decrease_hours);
                Button incrementMinutes = dialog.findViewById(R.id.increase_minutes);
                Button decrementMinutes = dialog.findViewById(R.id.decrease_minutes);
                final EditText hoursText = dialog.findViewById(R.id.hours);
                final EditText minutesText = dialog.findViewById(R.id.minutes);
                Button dialogOk = dialog.findViewById(R.id.duration_ok_button);

                hoursText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        hoursText.setSelection(hoursText.getText().toString().length());
                    }
                });
                minutesText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        minutesText.setSelection(minutesText.getText().toString().length());
                    }
                });
                // Typed hours are capped once two digits are present, so 30 becomes 24. The
                // setText inside fires the watcher again with 24, which it leaves alone.
                hoursText.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        try {
                            if (s != null && s.length() == 2 && Integer.parseInt(s.toString()) > 24) {
                                hoursText.setText("24");
                                hoursText.setSelection(hoursText.getText().toString().length());
                            }
                        }catch (Exception e){}
                    }
                    @Override
                    public void afterTextChanged(Editable s) {}
                });
                minutesText.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        try {
                            // Two digit minutes above 55 become 55, and the others are rounded up
                            // to a multiple of five: 07 gives (7 + 4) / 5 * 5 = 10, and 53 gives
                            // 55. A single digit is left as typed.
                            if (s != null && s.length() == 2) {
                                if (Integer.parseInt(s.toString()) > 55) {
                                    minutesText.setText("55");
                                    minutesText.setSelection(minutesText.getText().toString().length());
                                } else if (Integer.parseInt(s.toString()) % 5 != 0) {
                                    // round up to the next multiple of five
                                    minutesText.setText(TimeConverter.padTwoDigits((Integer.parseInt(s.toString()) + 4) / 5 * 5));
                                    minutesText.setSelection(minutesText.getText().toString().length());
                                }
                            }
                        }catch (Exception e){}
                    }
                    @Override
                    public void afterTextChanged(Editable s) {}
                });
                // The watchers are attached before the prefill, so the loaded values go through
                // the same cap and rounding. The duration text must hold hours and minutes around
                // a colon.
                if (durationInput!=null && durationInput.getText().toString().length()>0) {
                    String[] duration = durationInput.getText().toString().split(":");
                    hoursText.setText(duration[0]);
                    minutesText.setText(duration[1]);
                }
                dialogOk.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String duration="00:00";
                        try {
                            // If either field is empty or not a number, the parse fails and the
                            // duration falls back to 00:00.
                            duration = TimeConverter.padTwoDigits(Integer.parseInt(hoursText.getText().toString()))+":"+TimeConverter.padTwoDigits(Integer.parseInt(minutesText.getText().toString()));
                        } catch (Exception e){
                        }
                        durationInput.setText(duration);
                        durationInput.clearFocus();
                        dialog.dismiss();
                    }
                });
                incrementHours.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            // The plus button wraps at 23: from 23 the value 24 becomes 24 % 24 =
                            // 0, shown as 00. A field that does not parse is reset to 00. Typed
                            // hours can still reach 24 through the watcher.
                            int n = Integer.parseInt(hoursText.getText().toString())+1;
                            if (n > 23) {
                                n%=24;
                            }
                            hoursText.setText(TimeConverter.padTwoDigits(n));
                            hoursText.setSelection(hoursText.getText().toString().length());
                        } catch (Exception e){
                            hoursText.setText("00");
                        }
                    }
                });
                decrementHours.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            int n = Integer.parseInt(hoursText.getText().toString());
                            // The minus button wraps from 00, or from any negative value, to 23.
                            if (n <= 0) {
                                n=23;
                            } else{
                                n--;
                            }
                            hoursText.setText(TimeConverter.padTwoDigits(n));
                            hoursText.setSelection(hoursText.getText().toString().length());
                        } catch (Exception e){
                            hoursText.setText("00");
                        }
                    }
                });
                incrementMinutes.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            // Minutes step up by five and wrap from 55 or more to 00. A typed
                            // single digit such as 3 steps up to 8.
                            int n = Integer.parseInt(minutesText.getText().toString());
                            if (n >= 55) {
                                n=0;
                            } else{
                                n+=5;
                            }
                            minutesText.setText(TimeConverter.padTwoDigits(n));
                            minutesText.setSelection(minutesText.getText().toString().length());
                        } catch (Exception e){
                            minutesText.setText("00");
                        }
                    }
                });
                decrementMinutes.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            // From 00 the minus button wraps to 55; otherwise it subtracts five.
                            int n = Integer.parseInt(minutesText.getText().toString());
                            if (n <= 0) {
                                n=55;
                            } else{
                                n-=5;
                            }
                            minutesText.setText(TimeConverter.padTwoDigits(n));
                            minutesText.setSelection(minutesText.getText().toString().length());
                        } catch (Exception e){
                            minutesText.setText("00");
                        }
                    }
                });
                dialog.show();
                // The keyboard is hidden using projectInput's window token; any view in this
                // window gives the same token.
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(projectInput.getWindowToken(), 0);
                projectInput.clearFocus();
            }
        });
    }

    /**
     * Builds a fresh validator on each call and returns its validate result. Later hasDuplicate
     * calls use this new instance.
     */
    private boolean checkInput() {
        entryValidator = new EntryValidator(this);
        return entryValidator.validate();
    }

    /**
     * Marks the row named by tempIdHolder as submitted locally, shows the success message, and
     * when online sends the entry to the server. An exception after submitTimesheet is swallowed
     * and leaves the local submission in place. The ticket id is cut from the task text the same
     * way as in loadReasons.
     */
    private void submitEntry()
    {
        TimeSheetDatabaseHelper db = TimeSheetDatabaseHelper.getInstance(this);
        assert db != null;
        Cursor statusCursor = db.queryWhere("timesheet_table",
                new String[]{"ticket_status"},
                new String[]{"temp_id"},
                new String[]{
                        tempIdHolder.getText().toString()
                },
                false,
                null
        );
        // This status is sent when the row's status is neither 6 nor 7; those two send 8 instead.
        String submittedStatus = "1";

        try {
            String[] ticketText = taskInput.getText().toString().split("-");
            db.submitTimesheet("timesheet_table", tempIdHolder.getText().toString());
            DialogUtils.showMessage(TimesheetEntryClass.this, "Data submitted successfully!");
            if (DialogUtils.isOnline(TimesheetEntryClass.this)) {
                HashMap<String, String> map = new HashMap<>();
                // The server id goes into the map only when it is a positive number. The length
                // check means an empty holder is never parsed.
                if (timesheetIdHolder.getText().length() > 0 && Integer.valueOf(timesheetIdHolder.getText().toString()) > 0) {
                    map.put("timesheet_id", timesheetIdHolder.getText().toString());
                }
                // Uses the same first-part cut as loadReasons, so #42 - Login page sends 42.
                map.put("ticket_id", ticketText[0].substring(1, ticketText[0].length() - 1));
                map.put("employee", AppConstants.getUserName(this));
                map.put("seconds_worked", String.valueOf(TimeConverter.durationToSeconds(durationInput.getText().toString())));
                // The date goes to the server as the epoch value DateParser returns for
                // selectedDate.
                map.put("date_worked", String.valueOf(DateParser.parseDateToEpoch(TimesheetViewClass.selectedDate)));
                map.put("project_name", projectInput.getText().toString());
                map.put("workplace", workplaceInput.getText().toString());
                map.put("reason", reasonInput.getText().toString());
                if (statusCursor != null) {
                    if (statusCursor.moveToFirst()) {
                        map.put("ticket_time_status", statusCursor.getInt(0) == 6 || statusCursor.getInt(0) == 7 ? "8" : submittedStatus);
                    }
                } else {
                    map.put("ticket_time_status", submittedStatus);
                }
                map.put("comments", descriptionInput.getText().toString().trim());
                TimesheetSyncClient syncClient = new TimesheetSyncClient(TimesheetEntryClass.this);
                // An empty timesheet id creates the entry remotely. A non-empty one calls
                // submitRemoteEntry only when the id is greater than 0.
                if (timesheetIdHolder.getText().length() > 0) {
                    if (Integer.valueOf(timesheetIdHolder.getText().toString()) > 0) {
                        syncClient.submitRemoteEntry(map, Integer.valueOf(tempIdHolder.getText().toString()));
                    }
                } else {
                    syncClient.createRemoteEntry(map, Integer.valueOf(tempIdHolder.getText().toString()));
                }
            }
        }
        catch (Exception e) {
        }
        finally {
            if (statusCursor != null)
                statusCursor.close();
        }
    }

    /**
     * Inserts the form as a new local row and, when syncToServer is set and the device is online,
     * creates it remotely. It returns the text true on success, or a message for the caller to
     * show: duplicate data when a row with the same seven values exists, the 24 hour message when
     * the day would reach 24 hours, and a generic message on any exception.
     */
    public String saveEntry(boolean syncToServer)
    {
        TimeSheetDatabaseHelper db = TimeSheetDatabaseHelper.getInstance(this);
        assert db != null;
        Cursor statusCursor = db.queryWhere("timesheet_table",
                new String[]{"ticket_status"},
                new String[]{"temp_id"},
                new String[]{
                        tempIdHolder.getText().toString()
                },
                false,
                null
        );

        try
        {
            String[] ticketText = taskInput.getText().toString().split("-");
            // The duplicate test compares all seven values, with the duration in seconds and the
            // date as the epoch from DateParser. Comments are trimmed here just as when stored, so
            // trailing spaces alone do not make an entry new.
            if (db.hasRows("timesheet_table",
                    new String[]{
                            "project_name",
                            "ticket_id",
                            "workplace",
                            "reason",
                            "seconds_worked",
                            "comments",
                            "worked_on"
                    },
                    new String[]{
                            projectInput.getText().toString(),
                            ticketText[0].substring(1, ticketText[0].length() - 1),
                            workplaceInput.getText().toString(),
                            reasonInput.getText().toString(),
                            String.valueOf(TimeConverter.durationToSeconds(durationInput.getText().toString())),
                            descriptionInput.getText().toString().trim(),
                            String.valueOf(DateParser.parseDateToEpoch(TimesheetViewClass.selectedDate))
                    }
            ))
            {
                return "duplicate data";
            }
            else{
                    // The same day total check as in the submit handler: the seconds recorded for
                    // the date plus the typed duration, refused once the hour part reaches 24.
                    String durationSum = (new TimeAdder()).addDurations(db.getTotalSecondsWorked(String.valueOf(DateParser.parseDateToEpoch(TimesheetViewClass.selectedDate))), durationInput.getText().toString());
                    int hours = Integer.parseInt(durationSum.split(":")[0]);
                    if (hours < 24) {
                        Date currentTime = Calendar.getInstance().getTime();
                        // time_enrolled is today's date formatted as dd MMMM yyyy and parsed back,
                        // so unlike modified_on it carries no time of day.
                        DateFormat dateFormat = new SimpleDateFormat("dd MMMM yyyy");
                        HashMap<String, String> map = new HashMap<>();
                        // A new row starts with server id 0.
                        map.put("timesheet_id", "0");
                        map.put("project_name", projectInput.getText().toString());
                        map.put("ticket_id", ticketText[0].substring(1, ticketText[0].length() - 1));
                        map.put("workplace", workplaceInput.getText().toString());
                        map.put("reason", reasonInput.getText().toString());
                        map.put("seconds_worked", String.valueOf(TimeConverter.durationToSeconds(durationInput.getText().toString())));
                        map.put("comments", descriptionInput.getText().toString().trim());
                        map.put("worker", AppConstants.getUserName(this));
                        map.put("worked_on", String.valueOf(DateParser.parseDateToEpoch(TimesheetViewClass.selectedDate)));
                        map.put("time_enrolled", String.valueOf(DateParser.parseDateToEpoch(dateFormat.format(currentTime))));
                        map.put("modified_on", String.valueOf(System.currentTimeMillis()/1000)); //epoch seconds
                        if (statusCursor!=null) {
                            if (statusCursor.moveToFirst()){
                                // An existing row with status 6 is stored as 7 and any other
                                // status found as 0; a null cursor also gives 0.
                                map.put("ticket_status", (statusCursor.getInt(0) == 6) ? "7": "0");
                            }
                        }
                        else{
                            map.put("ticket_status", "0");
                        }
                        // All three flags start at 0 for the new row.
                        map.put("deleted_offline", "0");
                        map.put("submitted_offline", "0");
                        map.put("isSynced", "0");
                        // The value returned by insertTimesheet is kept in lastInsertedTempId and shown as
                        // the temp id. This lets submitEntry and createRemoteEntry refer to the
                        // new row.
                        AppConstants.lastInsertedTempId = db.insertTimesheet(map);
                        tempIdHolder.setText(String.valueOf(AppConstants.lastInsertedTempId));
                        // Without syncToServer, as on the submit path, or when offline, only the
                        // local row is written, and the method still returns true.
                        if (syncToServer && DialogUtils.isOnline(this)) {
                            HashMap<String, String> remoteMap = new HashMap<>();
                            remoteMap.put("ticket_id", ticketText[0].substring(1, ticketText[0].length()-1));
                            remoteMap.put("employee", AppConstants.getUserName(this));
                            remoteMap.put("seconds_worked", String.valueOf(TimeConverter.durationToSeconds(durationInput.getText().toString())));
                            remoteMap.put("date_worked", String.valueOf(DateParser.parseDateToEpoch(TimesheetViewClass.selectedDate)));
                            remoteMap.put("project_name", projectInput.getText().toString());
                            remoteMap.put("workplace", workplaceInput.getText().toString());
                            remoteMap.put("reason", reasonInput.getText().toString());
                            if (statusCursor != null) {
                                if (statusCursor.moveToFirst()) {
                                    map.put("ticket_time_status", String.valueOf(statusCursor.getInt(0)));
                                }
                            } else {
                                remoteMap.put("ticket_time_status", "0");
                            }
                            remoteMap.put("ticket_time_status", "0");
                            remoteMap.put("comments", descriptionInput.getText().toString().trim());
                            TimesheetSyncClient syncClient = new TimesheetSyncClient(this);
                            syncClient.createRemoteEntry(remoteMap, AppConstants.lastInsertedTempId);
                            return "true";
                        }
                        else {
                            return "true";
                        }
                }
                else{
                    // Focus moves to the duration field so it can be lowered.
                    durationInput.requestFocus();
                    return "Duration greater than 24 hours";
                }
            }
        }
        catch (Exception e){
            return "something went wrong, please try again!";
        }
        finally {
            if (statusCursor != null)
                statusCursor.close();
        }
    }

    /**
     * Updates the local row named by tempIdHolder and, when online, the remote entry; with
     * isSubmitting it then calls submitEntry. It returns updated on success. Each refusal shows a
     * message and returns an empty string: no single matching row, failed validation, an unchanged
     * entry that is not being submitted, a duplicate workplace and reason, or a day total of 24
     * hours or more. An exception returns an error text that is not shown here.
     */
    public String updateEntry(boolean isSubmitting)
    {
        TimeSheetDatabaseHelper db = TimeSheetDatabaseHelper.getInstance(this);
        assert db != null;
        Cursor statusCursor = db.queryWhere("timesheet_table",
                new String[]{"ticket_status"},
                new String[]{"temp_id"},
                new String[]{
                        tempIdHolder.getText().toString()
                },
                false,
                null
        );
        Cursor cursor = null;

        try
        {
            String[] ticketText = taskInput.getText().toString().split("-");
            String[] columns = {
                    "project_name",
                    "ticket_id",
                    "workplace",
                    "reason",
                    "seconds_worked",
                    "comments",
                    "worked_on"
            };
            String[] values = {
                    projectInput.getText().toString(),
                    ticketText[0].substring(1, ticketText[0].length() - 1),
                    workplaceInput.getText().toString(),
                    reasonInput.getText().toString(),
                    String.valueOf(TimeConverter.durationToSeconds(durationInput.getText().toString())),
                    descriptionInput.getText().toString().trim(),
                    String.valueOf(DateParser.parseDateToEpoch(TimesheetViewClass.selectedDate))
            };
            String[] where = {
                    "temp_id"
            };
            String[] whereArgs = {
                    String.valueOf(tempIdHolder.getText().toString())
            };
            // This row's id column becomes timesheet_id in the remote update, so the cursor stays
            // open until the finally block.
            cursor = db.queryWhere("timesheet_table", new String[]{"id"}, where, whereArgs, false, null);
            if (cursor!=null) {
                if (cursor.getCount() ==1 && cursor.moveToFirst()) {
                    if (checkInput()) {
                        // An exact match on all seven values means nothing changed. When
                        // submitting, the unchanged entry is submitted directly and the empty
                        // string is returned.
                        if (!db.hasRows("timesheet_table", columns, values)) {
                            // hasDuplicate gets true here, where the save paths pass false, along
                            // with this row's own temp id.
                            if (!entryValidator.hasDuplicate(true, Integer.parseInt(tempIdHolder.getText().toString()))) {
                                String newDuration = (new TimeAdder()).addDurations(db.getTotalSecondsWorked(String.valueOf(DateParser.parseDateToEpoch(TimesheetViewClass.selectedDate))), durationInput.getText().toString());
                                // the day's total without this entry's previous duration
                                newDuration = TimeConverter.secondsToDuration(TimeConverter.durationToSeconds(newDuration) - TimeConverter.durationToSeconds(originalDuration));
                                // For example, a recorded day total of 07:00 plus a new value of
                                // 03:00 gives 10:00; taking off the original 02:00 leaves 08:00,
                                // so the update passes.
                                int hours = Integer.parseInt(newDuration.split(":")[0]);
                                if (hours < 24) {
                                    HashMap<String, String> map = new HashMap<>();
                                    map.put("project_name", projectInput.getText().toString());
                                    map.put("ticket_id", ticketText[0].substring(1, ticketText[0].length() - 1));
                                    map.put("workplace", workplaceInput.getText().toString());
                                    map.put("reason", reasonInput.getText().toString());
                                    map.put("seconds_worked", String.valueOf(TimeConverter.durationToSeconds(durationInput.getText().toString())));
                                    map.put("comments", descriptionInput.getText().toString().trim());
                                    map.put("modified_on", String.valueOf(System.currentTimeMillis() / 1000)); //epoch seconds
                                    // The local row changes before the remote call. The date,
                                    // status and sync flags are not part of this map and keep
                                    // their values.
                                    db.updateTimesheetRecord("timesheet_table", tempIdHolder.getText().toString(), map);
                                    if (DialogUtils.isOnline(this)) {
                                        HashMap<String, String> remoteMap = new HashMap<>();
                                        remoteMap.put("timesheet_id", String.valueOf(cursor.getInt(0)));
                                        remoteMap.put("ticket_id", ticketText[0].substring(1, ticketText[0].length() - 1));
                                        remoteMap.put("employee", AppConstants.getUserName(this));
                                        remoteMap.put("seconds_worked", String.valueOf(TimeConverter.durationToSeconds(durationInput.getText().toString())));
                                        remoteMap.put("date_worked", String.valueOf(DateParser.parseDateToEpoch(TimesheetViewClass.selectedDate)));
                                        remoteMap.put("project_name", projectInput.getText().toString());
                                        remoteMap.put("workplace", workplaceInput.getText().toString());
                                        remoteMap.put("reason", reasonInput.getText().toString());
                                        if (statusCursor != null) {
                                            if (statusCursor.moveToFirst()) {
                                                // Status 6 is reported as 7 and any other status
                                                // found as 0, the same mapping saveEntry uses
                                                // locally.
                                                remoteMap.put("ticket_time_status", statusCursor.getInt(0) == 6 ? "7" : "0");
                                            }
                                        } else {
                                            remoteMap.put("ticket_time_status", "0");
                                        }
                                        remoteMap.put("comments", descriptionInput.getText().toString().trim());
                                        TimesheetSyncClient syncClient = new TimesheetSyncClient(this);
                                        // The remote update gets the local temp id as well as the
                                        // timesheet_id in the map.
                                        syncClient.updateRemoteEntry(remoteMap, Integer.valueOf(tempIdHolder.getText().toString()));
                                    }
                                    // With isSubmitting, the updated row is then submitted through
                                    // submitEntry before updated is returned.
                                    if (isSubmitting)
                                        submitEntry();

                                    return "updated";
                                }
                                else {
                                    DialogUtils.showMessage(TimesheetEntryClass.this, "Duration greater than 24 hours!");
                                    durationInput.requestFocus();
                                    return "";
                                }
                            }
                            else{
                                DialogUtils.showMessage(TimesheetEntryClass.this, "Same workplace/reason entry exists");
                                return "";
                            }
                        }
                        else if (isSubmitting) {
                            submitEntry();
                            return "";
                        }
                        else {
                            DialogUtils.showMessage(TimesheetEntryClass.this, "Please make changes to update");
                            return "";
                        }
                    }
                    else {
                        DialogUtils.showMessage(TimesheetEntryClass.this, "Data cannot be updated/added !");
                        return "";
                    }
                }
                else {
                    DialogUtils.showMessage(TimesheetEntryClass.this, "Duplicate data found !");
                    return "";
                }
            }
            else{
                DialogUtils.showMessage(TimesheetEntryClass.this, "Data cannot be updated/added !");
                return "";
            }
        }
        catch (Exception e) {
            return "spmething went wrong, please try again!";
        }
        finally {
            if (cursor != null)
                cursor.close();
            if (statusCursor != null)
                statusCursor.close();
        }
    }
    /**
     * Leaves at once when every field is blank or at its default, with a duration of 00:00
     * counting as blank, or when every field equals the snapshot saved by loadEntry. Otherwise a
     * confirmation dialog warns that the entered data will be lost. The transition override runs
     * on every path, including when only the dialog is shown.
     */
    @Override
    public void onBackPressed() {
        if (!(projectInput.getText().toString().isEmpty() || projectInput.getText().toString().equals(AppConstants.getDefaultProject(this))) ||
                !taskInput.getText().toString().isEmpty() ||
                !reasonInput.getText().toString().isEmpty() ||
                !(workplaceInput.getText().toString().isEmpty() || workplaceInput.getText().toString().equals(AppConstants.getDefaultWorkplace(this))) ||
                !(durationInput.getText().toString().isEmpty() || durationInput.getText().toString().equals("00:00")) ||
                !descriptionInput.getText().toString().isEmpty()
        ) {
            if (savedProject.equals(projectInput.getText().toString()) &&
                    savedTask.equals(taskInput.getText().toString()) &&
                    savedWorkplace.equals(workplaceInput.getText().toString()) &&
                    savedReason.equals(reasonInput.getText().toString()) &&
                    savedDuration.equals(durationInput.getText().toString()) &&
                    savedDescription.equals(descriptionInput.getText().toString())
            ){
                finish();
            }
            else {
                Dialog dialog = DialogUtils.createConfirmDialog(this);
                DialogUtils.confirmTitle.setText("ARE YOU SURE YOU WANT TO LEAVE?");
                DialogUtils.confirmMessage.setText("Data that you have entered will be lost.");
                DialogUtils.confirmYesButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                });
                DialogUtils.confirmNoButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                dialog.show();
            }
        }
        else{
            finish();
        }
        TransitionHelper.overrideTransition(this, "up-to-bottom");
    }
    /**
     * Styles the status bar, then binds the views before setting the click listeners, since the
     * listeners use those views. The close button goes through onBackPressed, so it gets the same
     * unsaved changes check.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_timesheet_entry_page);
        Window window = this.getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(ContextCompat.getColor(this,R.color.colorPrimaryDark));
        // The light status bar flag exists only from API 23, so older devices keep the default
        // status bar icons.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
        bindViews();
        setClickListeners();
        AppCompatImageButton back = findViewById(R.id.timesheet_entry_close_button);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    /**
     * Reports the pause to DialogUtils before the superclass call; onResume reports the resume.
     */
    @Override
    protected void onPause() {
        DialogUtils.onActivityPaused(this);
        super.onPause();
    }

    @Override
    protected void onResume() {
        DialogUtils.onActivityResumed();
        // When AppConstants.isEnabled is false on resume, the activity closes.
        if (!AppConstants.isEnabled ) {
            finish();
        }
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The sync button is found and its listener set again on every onStart.
        syncButton = findViewById(R.id.sync_entry_page);
        syncButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (syncEnabled) {
                    // Within the new thread, fetchInitialData from InitialSetupWorker runs first
                    // and syncPendingEntries second.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            (new InitialSetupWorker(TimesheetEntryClass.this)).fetchInitialData();
                            TimesheetSyncClient syncClient = new TimesheetSyncClient(TimesheetEntryClass.this);
                            syncClient.syncPendingEntries();
                        }
                    }).start();
                    // blocks another sync for twenty seconds
                    new CountDownTimer(20000, 1000) {

                        @Override
                        public void onTick(long millisUntilFinished) {
                            // The first tick comes straight after start, so the gate closes almost
                            // at once, and onFinish reopens it after 20000 ms.
                            syncEnabled = false;
                        }

                        @Override
                        public void onFinish() {
                            syncEnabled =true;
                        }
                    }.start();
                } else{
                    DialogUtils.showMessage(TimesheetEntryClass.this, "Please wait for the previous sync to complete.");
                }
            }
        });
    }
}
