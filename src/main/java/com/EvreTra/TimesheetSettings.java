/*
 * Lets the user choose a default project and a default workplace from single-choice dialogs and
 * stores the choice through AppConstants. Project names come from the project_name column of the
 * local project_table, de-duplicated and passed through DialogUtils.sortList. Workplace names come
 * from a comma-separated shared preference. Both lists start with a placeholder entry, and a
 * stored placeholder is shown as "Not set". TimesheetViewClass.isSettingsActive is set true in
 * onResume and false in onCreate, onPause and onStop, so it is true only while this screen is in
 * front.
 */
package com.EvreTra;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.EvreTra.TimeSheet.ConstantValues.AppConstants;
import com.EvreTra.TimeSheet.database.TimeSheetDatabaseHelper;
import com.EvreTra.utils.DialogUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;

public class TimesheetSettings extends AppCompatActivity {
    Button backButton;
    RelativeLayout defaultProjectLayout;
    RelativeLayout defaultWorkplaceLayout;
    AlertDialog choiceDialog;
    TextView selectedProjectView, selectedWorkplaceView;

    // Methods of the TimesheetSettings

    private void showChoiceDialog(final String[] choices, final int viewId, final String viewType, final String type, int preSelectionPos) {

        // Shows the choices with preSelectionPos checked; a tap updates the text view given by
        // viewId, saves the pick and closes the dialog at once, so there is no confirm button. The
        // custom style is applied by wrapping this context in a ContextThemeWrapper.
        final AlertDialog.Builder builder = new AlertDialog.Builder(
                new ContextThemeWrapper(this, R.style.AlertDialogCustom));
        builder.setTitle("Select Your Choice");
        builder.setSingleChoiceItems(choices, preSelectionPos, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                // Only the "Textview" view type updates and saves; any other value just dismisses
                // the dialog.
                if (viewType.equals("Textview")) {
                    TextView textView = findViewById(viewId);
                    // Placeholders display as "Not set" but are still saved as the placeholder
                    // text, which is how "no default" is stored and later recognised in onCreate.
                    textView.setText(choices[item].equals("Select a project") || choices[item].equals("Select a workplace") ? "Not set" : choices[item]);

                    // Any type other than "workplace" is saved as the default project.
                    if (type.equals("workplace")) {
                        AppConstants.saveDefaultWorkplace(choices[item], TimesheetSettings.this);
                    } else {
                        AppConstants.saveDefaultProject(choices[item], TimesheetSettings.this);
                    }
                }
                // The dialog is kept in a field because this listener is attached before
                // builder.create() returns it.
                choiceDialog.dismiss();
            }
        });
        choiceDialog = builder.create();
        choiceDialog.show();
    }

    private String[] getProjectNames() {
        TimeSheetDatabaseHelper evreTraDBMethods = TimeSheetDatabaseHelper.getInstance(TimesheetSettings.this);
        String[] projectNames;
        assert evreTraDBMethods != null;
        // A null cursor leads to an empty array below.
        Cursor fetchedProjectNames = evreTraDBMethods.queryIfNotEmpty("project_table", new String[]{"project_name"});
        try {
            if (fetchedProjectNames != null) {
                List<String> uniquePROJECTNames = new ArrayList<>();
                // With no rows the result is an empty array without the placeholder, and a dialog
                // built from it has no items.
                if (fetchedProjectNames.moveToFirst()) {
                    do {
                        uniquePROJECTNames.add(fetchedProjectNames.getString(0));
                    } while (fetchedProjectNames.moveToNext());

                    // Passing through a HashSet drops duplicates but loses row order, so the list
                    // is ordered again by DialogUtils.sortList. For rows "B", "A", "B" the set
                    // keeps A and B, and the placeholder is then put at index 0.
                    HashSet<String> hashSet = new HashSet<>(uniquePROJECTNames);
                    uniquePROJECTNames.clear();
                    uniquePROJECTNames.addAll(hashSet);

                    List<String> sortedPROJECTNames = DialogUtils.sortList(uniquePROJECTNames);

                    List<String> tempProjectArray = new ArrayList<>(sortedPROJECTNames);
                    tempProjectArray.add(0, "Select a project");
                    projectNames = tempProjectArray.toArray(new String[0]);
                } else {
                    projectNames = new String[0];
                }
            } else {
                projectNames = new String[0];
            }
            // The finally block still closes the cursor before this return takes effect.
            return projectNames;
        } catch (Exception e) {
            // Any failure while reading yields an empty array instead of an exception.
            projectNames = new String[0];
        } finally {
            if (fetchedProjectNames != null) {
                fetchedProjectNames.close();
            }
        }
        return projectNames;
    }

    /**
     * The stored string is split on commas with no trimming, so "HQ, Remote" gives "HQ" and "
     * Remote". A missing value defaults to the empty string, which splits into one empty entry,
     * giving the placeholder followed by a blank choice.
     */
    private String[] getWorkplaceNames() {

        SharedPreferences sharedPref = getApplicationContext().getSharedPreferences(getResources().getString(R.string.SHARED_PREFERENCES), Context.MODE_PRIVATE);
        String workplaceResponse = sharedPref.getString("valid_workplace", "");

        List<String> workplaceNamesList = Arrays.asList(Objects.requireNonNull(workplaceResponse).split(","));
        List<String> tempWorkplaceArray = new ArrayList<>(workplaceNamesList);
        tempWorkplaceArray.add(0, "Select a workplace");
        return tempWorkplaceArray.toArray(new String[tempWorkplaceArray.size()]);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_timesheet_settings);

        // The flag stays false until onResume sets it.
        TimesheetViewClass.isSettingsActive = false;

        backButton = findViewById(R.id.back_button);
        selectedProjectView = findViewById(R.id.selected_default_project);
        selectedWorkplaceView = findViewById(R.id.selected_default_workplace);
        defaultProjectLayout = findViewById(R.id.default_project);
        defaultWorkplaceLayout = findViewById(R.id.default_workplace);

        // A stored placeholder means no default is chosen, so it is shown as "Not set"; the same
        // holds for the project below.
        if (AppConstants.getDefaultWorkplace(TimesheetSettings.this).equals("Select a workplace")) {
            selectedWorkplaceView.setText("Not set");
        } else {
            selectedWorkplaceView.setText(AppConstants.getDefaultWorkplace(TimesheetSettings.this));
        }

        if (AppConstants.getDefaultProject(TimesheetSettings.this).equals("Select a project")) {
            selectedProjectView.setText("Not set");
        } else {
            selectedProjectView.setText(AppConstants.getDefaultProject(TimesheetSettings.this));
        }

        defaultWorkplaceLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The preselection is the index of the saved default in the list, or 0, the
                // placeholder, when it is absent. For example, with saved "Remote" and the list
                // placeholder, "HQ", "Remote", the index is 2.
                String[] workplaceList = getWorkplaceNames();
                String existingItem = AppConstants.getDefaultWorkplace(TimesheetSettings.this);
                int preSelectionPosition = 0;
                for (int workplaceIndex = 0; workplaceIndex < workplaceList.length; workplaceIndex++) {
                    if (workplaceList[workplaceIndex].equals(existingItem)) {
                        preSelectionPosition = workplaceIndex;
                        break;
                    }
                }
                // The names are read again for the dialog; the index found above matches this
                // second list as long as the stored value did not change in between.
                showChoiceDialog(getWorkplaceNames(), R.id.selected_default_workplace, "Textview", "workplace", preSelectionPosition);
            }
        });

        defaultProjectLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String[] projectList = getProjectNames();
                String existingItem = AppConstants.getDefaultProject(TimesheetSettings.this);
                int preSelectionPosition = 0;
                for (int projectIndex = 0; projectIndex < projectList.length; projectIndex++) {
                    if (projectList[projectIndex].equals(existingItem)) {
                        preSelectionPosition = projectIndex;
                        break;
                    }
                }
                // As with workplaces, each tap queries the database twice, once for the
                // preselection and once for the dialog.
                showChoiceDialog(getProjectNames(), R.id.selected_default_project, "Textview", "project", preSelectionPosition);
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void onPause() {
        DialogUtils.onActivityPaused(this);
        // Cleared before super so the flag is false as soon as this screen leaves the front.
        TimesheetViewClass.isSettingsActive = false;
        super.onPause();
    }

    @Override
    protected void onResume() {
        DialogUtils.onActivityResumed();

        // A disabled app closes the screen; the flag below is still set, but the onPause that
        // follows the finish clears it again.
        if (!AppConstants.isEnabled) {
            finish();
        }

        TimesheetViewClass.isSettingsActive = true;
        super.onResume();
    }

    @Override
    protected void onStop() {
        // Cleared again on stop, matching onPause.
        TimesheetViewClass.isSettingsActive = false;
        super.onStop();
    }
}
