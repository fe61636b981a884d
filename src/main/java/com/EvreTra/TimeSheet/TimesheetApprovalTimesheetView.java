package com.EvreTra.TimeSheet;

import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.EvreTra.R;
import com.EvreTra.TimeSheet.b.EpochFormatter;
import com.EvreTra.TimeSheet.database.TimeSheetDatabaseHelper;
import com.EvreTra.TimeSheet.adapter.RecordRowAdapter;
import com.EvreTra.TimeSheet.model.DateGroup;
import com.EvreTra.TimeSheet.model.TimesheetEntry;
import com.EvreTra.TimeSheet.sync.TimesheetSyncClient;
import com.jaychang.srv.SimpleRecyclerView;
import com.jaychang.srv.decoration.SectionHeaderProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

/**
 * Lists one employee's timesheet entries under one header per worked_on date. The employee name
 * comes from the "Employee_Name" intent extra.
 */
public class TimesheetApprovalTimesheetView extends AppCompatActivity{
    SimpleRecyclerView recyclerView;
    Intent intent;

    ProgressDialog progressDialog;
    public Handler handler = new Handler();
    /** Builds the list from the local table; TimesheetResponseHandler posts it again once the fetch has stored its rows. */
    public Runnable showEntries = new Runnable() {
        @Override
        public void run() {
            handler.removeCallbacks(this);
            setUpSectionHeader();
            populateAdapter();

            progressDialog.dismiss();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_timesheet_approval_timesheet_view);

        startLoading();
    }

    private void startLoading() {
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Retrieving data from database ! Please wait");
        progressDialog.show();

        recyclerView = findViewById(R.id.timesheetApproval_timesheet_recyclerView);

        intent = getIntent();

        TimesheetSyncClient timesheetSyncClient = new TimesheetSyncClient(this);
        // The list is read from the local table when this fetch has stored its rows, or 2000 ms
        // later if it has not, and read again when the fetch ends after that.
        timesheetSyncClient.fetchEmployeeTimesheet(intent.getStringExtra("Employee_Name"));

        handler.postDelayed(showEntries,2000);
    }

    @Override
    protected void onDestroy() {
        // A screen left or rotated within the two seconds builds no list, and its dialog goes
        // with its window.
        handler.removeCallbacksAndMessages(null);
        progressDialog.dismiss();
        super.onDestroy();
    }

    /**
     * Returns the rows whose worker equals the intent extra, in worked_on order. If the cursor is
     * null or has no rows, the list is empty.
     */
    private ArrayList<TimesheetEntry> loadEntries(){
        // The TreeSet drops repeated worked_on values and keeps them in ascending order, so each
        // distinct date gets exactly one DateGroup.
        TreeSet<Long> timesheetDates = new TreeSet<>();
        ArrayList<DateGroup> dateGroups = new ArrayList<>();
        ArrayList<TimesheetEntry> entries = new ArrayList<>();
        ArrayList<Long> sortedDates = new ArrayList<>(timesheetDates);

        TimeSheetDatabaseHelper database = TimeSheetDatabaseHelper.getInstance(this);
        assert database != null;
        Cursor cursor = database.queryWhere("approval_employee_timesheet_table",
                new String[] { "id", "project_name", "ticket_id", "ticket_summary", "workplace", "reason",
                        "seconds_worked", "comments", "worker", "worked_on",
                        "ticket_status", "temp_id"},
                new String[] { "worker" },
                new String[] { intent.getStringExtra("Employee_Name") },
                true, "worked_on");

        if (cursor != null){
            if (cursor.getCount() > 0 ){

                if (cursor.moveToFirst()){
                    do{
                        // Column indices follow the order of the projection array, so index 9 is
                        // worked_on. Reordering that array changes every index read below.
                        timesheetDates.add(cursor.getLong(9));
                    }while (cursor.moveToNext());

                    sortedDates = new ArrayList<>(timesheetDates);

                    for (int index = 0; index < sortedDates.size(); index++) {
                        dateGroups.add(new DateGroup(sortedDates.get(index),
                                EpochFormatter.formatEpoch(sortedDates.get(index))));
                    }
                }

                //get timesheet categories
                if (cursor.moveToFirst()){
                    // In this second pass each row is joined to its DateGroup by its worked_on
                    // value. Because the dates are distinct, each row is added once.
                    do {
                        for (int index = 0; index < dateGroups.size(); index++) {
                            if (dateGroups.get(index).getDate() == cursor.getLong(9)) {
                                // The worker column at index 8 is not passed on; the status comes
                                // from index 10 and temp_id from index 11.
                                entries.add(new TimesheetEntry(cursor.getInt(0), //id
                                        cursor.getString(1), //project_name
                                        cursor.getInt(2), //ticket_id
                                        cursor.getString(3), //ticket_summary
                                        cursor.getString(4), //workplace
                                        cursor.getString(5), //reason
                                        cursor.getFloat(6), //seconds_worked
                                        cursor.getString(7), //comments
                                        cursor.getInt(10), //status
                                        cursor.getInt(11), //temp_id
                                        dateGroups.get(index)));
                            }
                        }
                    }while (cursor.moveToNext());
                }
            }

            cursor.close();
        }

        return entries;
    }

    void setUpSectionHeader(){
        SectionHeaderProvider header = new SectionHeaderProvider() {
            @Override
            public int getSectionHeaderMarginTop(Object item, int position) {
                return getHeaderMarginTop((TimesheetEntry) item, position);
            }

            public View getHeaderView(TimesheetEntry entry, int position) { //this method is for rendering your header view
                // The view is inflated with no parent, so the layout params of the header's root
                // are not applied here.
                View view = LayoutInflater.from(TimesheetApprovalTimesheetView.this).inflate(R.layout.timesheet_approval_category_header, null, false);
                TextView headerTextView = view.findViewById(R.id.headerText);
                headerTextView.setText(entry.getGroupLabel());
                return view;
            }

            @Override
            public boolean isSticky() {
                return true;
            }

            public boolean isSameSection(TimesheetEntry lhs, TimesheetEntry rhs) { //this method is for whether or not separating two contiguous rows into two sections
                // Only neighbouring rows are compared; loadEntries orders the rows by worked_on, so
                // each date's rows are next to each other.
                return lhs.getGroupDate() == rhs.getGroupDate();
            }

            @Override
            public boolean isSameSection(Object lhs, Object rhs) {
                return isSameSection((TimesheetEntry) lhs, (TimesheetEntry) rhs);
            }

            public int getHeaderMarginTop(TimesheetEntry entry, int position) {
                return 0;
            }

            @Override
            public View getSectionHeaderView(Object item, int position) {
                return getHeaderView((TimesheetEntry) item, position);
            }
        };

        recyclerView.setSectionHeader(header);
    }

    void populateAdapter(){
        List<TimesheetEntry> entries = loadEntries();
        List<RecordRowAdapter> adapterItems = new ArrayList<>();

        for (TimesheetEntry entry : entries) {
            // Each entry gets one adapter item, in the same order as the entries.
            adapterItems.add(new RecordRowAdapter(entry));
        }

        recyclerView.removeAllCells();
        recyclerView.addCells(adapterItems);
    }
}
