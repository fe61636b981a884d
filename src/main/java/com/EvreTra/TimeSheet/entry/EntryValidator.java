/*
 * Checks a timesheet entry form before it is saved, using the project, task, workplace, reason,
 * duration and description fields of the Activity passed in. The constructor looks up those views.
 * It opens a cursor of known projects and a cursor of ticket ids for the project text typed at
 * that moment, and it pads the duration, so it must be built after the form is filled. validate
 * runs its checks in a fixed order and stops at the first failure with a dialog and focus on that
 * field. hasDuplicate looks for a matching live row on the selected date in timesheet_table.
 */
package com.EvreTra.TimeSheet.entry;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;

import com.EvreTra.R;
import com.EvreTra.TimeSheet.database.TimeSheetDatabaseHelper;
import com.EvreTra.TimeSheet.b.DateParser;
import com.EvreTra.TimeSheet.b.TimeConverter;
import com.EvreTra.TimesheetViewClass;
import com.EvreTra.utils.DialogUtils;

import java.util.Objects;
import java.util.regex.Pattern;

public class EntryValidator {
    Context context;
    AutoCompleteTextView projectInput, taskInput;
    EditText reasonInput, durationInput, workplaceInput, descriptionInput;
    TimeSheetDatabaseHelper database;
    Cursor projectCursor, taskCursor;

    public EntryValidator(Context context){
        this.context = context;

        // The context must be an Activity; any other Context fails these casts with
        // ClassCastException.
        projectInput = ((Activity) context).findViewById(R.id.projectInputEntryPage);
        taskInput = ((Activity) context).findViewById(R.id.taskInputEntryPage);
        reasonInput = ((Activity) context).findViewById(R.id.reasonInputEntryPage);
        workplaceInput = ((Activity) context).findViewById(R.id.workplaceInputEntryPage);
        durationInput = ((Activity) context).findViewById(R.id.durationInputEntryPage);
        descriptionInput = ((Activity) context).findViewById(R.id.descriptionInputEntryPage);

        database = TimeSheetDatabaseHelper.getInstance(context);
        projectCursor = database.queryIfNotEmpty("project_table",new String[]{"project_name"});
        // The ticket ids are filtered by the project text as typed now. Editing the project
        // afterwards does not refresh this cursor, so validate checks the task against the project
        // seen at construction.
        taskCursor = database.queryWhere("task_table",new String[]{"ticket_id"},new String[]{"project_name"},new String[]{projectInput.getText().toString()}, false,null);

        // Pads each side of an H:M duration to two digits: 5:3 becomes 05:03 and 12:7 becomes
        // 12:07. Anything after a second colon is dropped, so 1:2:3 becomes 01:02, and text with
        // no colon is left as it is.
        String duration[] = durationInput.getText().toString().split(":");

        if(duration.length > 1) {

            if (duration[0].length() < 2)
                duration[0] = "0" + duration[0];

            if (duration[1].length() < 2)
                duration[1] = "0" + duration[1];

            duration[0] = duration[0] + ":" + duration[1];
            durationInput.setText(duration[0]);
        }
    }

    /**
     * Returns true only when every field passes. The first failure shows a message, moves focus to
     * that field, clears some fields, and returns false without checking the rest.
     */
    public boolean validate(){
        Boolean projectFlag = false, taskFlag = false, workplaceFlag = false, reasonFlag = false, descriptionFlag = false;

        //Multi-Validation
        if(projectCursor == null && taskCursor == null){

            DialogUtils.showMessage(context, "Project and Task not found, please be online and try again !");
            projectInput.setText("");
            taskInput.setText("");
            projectInput.requestFocus();
            return false;
        }
        else if(projectCursor == null){

            DialogUtils.showMessage(context, "Project not found, please be online and try again !");
            projectInput.setText("");
            projectInput.requestFocus();
            return false;
        }

        //Validate for Project existence
        else if (projectCursor.moveToFirst()) {
            do {
                if (projectInput.getText().toString().equals(projectCursor.getString(0))) {
                    projectFlag = true;
                }
            } while (projectCursor.moveToNext());

            if(!projectFlag.equals(true)) {
                DialogUtils.showMessage(context,"Enter Valid Project!");
                projectInput.requestFocus();
                return false;
            }
        }

        if(taskCursor == null) {
            DialogUtils.showMessage(context, "Task not found, please try again !");
            return false;
        }

        //Validate for Task existence
        if (taskCursor.moveToFirst()) {
            // The task text needs a hyphen followed by something, since split drops trailing empty
            // parts. It must be longer than three characters, with at least two before the first
            // hyphen. The id compared is that leading part minus its first and last character:
            // A42B-Design gives 42. When the cursor has no rows the whole task check is skipped.
            String[] taskParts = taskInput.getText().toString().split("-");
            if(taskParts.length > 1 && taskParts[0] != null && taskParts[1] != null &&
                    taskInput.getText().toString().length() > 3 && taskParts[0].length() >= 2) {
                try {
                    do {
                        // Ids are compared as integers, so "042" matches "42". A non-numeric id
                        // matches no task.
                        if (Integer.valueOf(taskParts[0].substring(1, taskParts[0].length() - 1)).equals(Integer.valueOf(taskCursor.getString(0)))) {
                            taskFlag = true;
                        }
                    } while (taskCursor.moveToNext());
                } catch (NumberFormatException e) {
                    // A NumberFormatException on any row ends the scan at once and rejects the
                    // task, even if an earlier row had already matched.
                    taskFlag = false;
                }
            }
            if(!taskFlag.equals(true)){
                DialogUtils.showMessage(context, "Enter Valid Task!");
                taskInput.setText("");
                taskInput.requestFocus();
                return false;
            }
        }

        // Valid workplaces come from a comma-separated preference string compared with
        // String.equals. With a,b stored, b passes but b with a leading space fails.
        SharedPreferences sharedPreferences = context.getApplicationContext().getSharedPreferences(context.getResources().getString(R.string.SHARED_PREFERENCES), 0);
        String validWorkplaces = sharedPreferences.getString("valid_workplace", "");
        String[] workplaceList = Objects.requireNonNull(validWorkplaces).split(",");

        //Validate for Workplace existence
        for(String entry : workplaceList){
            if(entry.equals(workplaceInput.getText().toString()))
                workplaceFlag = true;
        }
        if(!workplaceFlag.equals(true)){
            DialogUtils.showMessage(context, "Enter Valid work location!");
            workplaceInput.requestFocus();
            return false;
        }

        //Validate for Reason
        TimeSheetDatabaseHelper database = TimeSheetDatabaseHelper.getInstance(context);
        String[] taskParts = taskInput.getText().toString().split("-");
        // The ticket id is derived the same way as in the task check. It selects the allowed
        // reasons for that project and ticket.
        Cursor reasonCursor = database.queryWhere("task_table", new String[]{"ticket_reasons"}, new String[]{"project_name", "ticket_id"}, new String[]{projectInput.getText().toString(), taskParts[0].substring(1, taskParts[0].length() - 1)}, false, null);
        String reasonList[] = null;
        try {
            if (reasonCursor != null) {
                if (reasonCursor.moveToFirst()) {
                    do {
                        // Each row overwrites reasonList, so with several rows only the last row's
                        // comma list counts. A null reason column throws inside the try and leaves
                        // reasonFlag false.
                        reasonList = reasonCursor.getString(0).split(",");

                    } while (reasonCursor.moveToNext());
                }
            }
        } catch (Exception e) {
            reasonFlag = false;
        } finally {
            if (reasonCursor != null)
                reasonCursor.close();
        }
        if(reasonList!=null){

            for (String entry:reasonList){
                if(entry.equals(reasonInput.getText().toString())) {
                    reasonFlag = true;
                }
            }
        }
        if(!reasonFlag.equals(true)){
            DialogUtils.showMessage(context, "Enter Valid reason!");
            reasonInput.requestFocus();
            return false;
        }

        //Validate Duration
        if(Pattern.matches("[0-9]{2}:[0-9]{2}", durationInput.getText().toString())) {
            String duration[] = durationInput.getText().toString().split(":");
            if(duration[0].equals("00") && duration[1].equals("00")) {
                DialogUtils.showMessage(context, "Enter Valid Duration!");
                durationInput.setText("");
                durationInput.requestFocus();
                return false;
            }
        }
        else{
            DialogUtils.showMessage(context, "Enter Valid Duration!");
            durationInput.setText("");
            durationInput.requestFocus();
            return false;
        }

        //Validate for Description
        if(Pattern.matches("(?s).*[a-zA-Z]+.*", descriptionInput.getText().toString()))
            descriptionFlag = true;
        if(!descriptionFlag.equals(true)){
            DialogUtils.showMessage(context, "Enter Valid Description!");
            descriptionInput.setText("");
            descriptionInput.requestFocus();
            return false;
        }

        // Closes the two cursors opened by the constructor. Only a run in which every check passes
        // reaches this point.
        projectCursor.close();
        taskCursor.close();

        return true;
    }

    /**
     * Looks for a non-deleted row on the selected date with the same project, ticket, workplace
     * and reason. In edit mode, a match counts as a duplicate only when the row with temp_id
     * pageTempId also has the same duration and description. For a new entry, any match
     * counts.
     */
    public boolean hasDuplicate(boolean isEditMode, int pageTempId){
        // worked_on is matched against the epoch form of TimesheetViewClass.selectedDate.
        // deleted_offline must be 0, so rows marked deleted are never counted.
        String[] taskParts = taskInput.getText().toString().split("-");
        Cursor cursor = database.queryWhere("timesheet_table", new String[]{"project_name", "ticket_id", "workplace", "reason"}, new String[]{"project_name", "ticket_id", "workplace", "reason", "worked_on","deleted_offline"}, new String[]{projectInput.getText().toString(), taskParts[0].substring(1, taskParts[0].length() - 1), workplaceInput.getText().toString(), reasonInput.getText().toString(), String.valueOf(DateParser.parseDateToEpoch(TimesheetViewClass.selectedDate)),"0"}, false, null);

        if (isEditMode) {

            if(cursor == null)
                return false;
            if (cursor.moveToFirst() && cursor.getCount() >= 1) {

                // Check for duration and description
                Cursor entryCursor = database.queryWhere("timesheet_table", new String[]{"seconds_worked","comments"},new String[]{"temp_id"},new String[]{String.valueOf(pageTempId)},false,null);
                if (entryCursor != null) {
                    // seconds_worked is compared as a double with durationToSeconds of the
                    // duration text. Unless exactly one row has this temp_id, no duplicate is
                    // reported.
                    if (entryCursor.getCount() == 1 && entryCursor.moveToFirst() && entryCursor.getDouble(0) == TimeConverter.durationToSeconds(durationInput.getText().toString()) && entryCursor.getString(1).equals(descriptionInput.getText().toString())) {

                        DialogUtils.showMessage(context, "Duplicate entry for same workplace and reason cannot be added!");
                        entryCursor.close();
                        cursor.close();
                        return true;
                    }
                    entryCursor.close();
                }
            }
        } else {

            if(cursor == null)
                return false;

            if(cursor.moveToFirst() && cursor.getCount() > 0){

                DialogUtils.showMessage(context, "Duplicate entry for same workplace and reason cannot be added!");
                cursor.close();
                return true;
            }
        }
        // Reached when no duplicate was found or the cursor had no rows. The inner cursor has
        // already been closed by this point.
        cursor.close();
        return false;
    }
}
