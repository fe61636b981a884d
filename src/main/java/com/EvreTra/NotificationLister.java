/*
 * Lists the rows of notification_table in a RecyclerView through NotificationsAdapter, and lets
 * the user swipe a row left or right to have the adapter remove it. loadNotifications reads the
 * rows column by column into parallel lists, where index i in each list describes the same row,
 * then hands those lists to a new adapter. onCreate creates the lists, loads the data and only
 * then attaches the swipe handling. On resume the screen closes itself if AppConstants.isEnabled
 * is false.
 */
package com.EvreTra;

import android.database.Cursor;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.EvreTra.TimeSheet.ConstantValues.AppConstants;
import com.EvreTra.TimeSheet.database.TimeSheetDatabaseHelper;
import com.EvreTra.TimeSheet.b.EpochFormatter;
import com.EvreTra.utils.DialogUtils;

import java.util.ArrayList;

public class NotificationLister extends AppCompatActivity {

    /**
     * Parallel lists filled by loadNotifications, one entry per cursor row in query order.
     */
    ArrayList<Integer> ids;
    ArrayList<String> titles, bodies, dates;
    ArrayList<Integer> types, statuses;
    RecyclerView notificationList;
    com.EvreTra.TimeSheet.adapter.NotificationsAdapter adapter;
    ConstraintLayout notificationLayout;
    Button backButton;

    private void loadNotifications() {
        TimeSheetDatabaseHelper databaseHelper;
        databaseHelper = TimeSheetDatabaseHelper.getInstance(NotificationLister.this);
        assert databaseHelper != null;
        // Columns are read by position: 0 id, 1 title, 2 body, 4 type, 5 status and 6 an epoch
        // time formatted by EpochFormatter; column 3 is not read.
        Cursor data = databaseHelper.queryTable("notification_table");
        statuses.clear();
        titles.clear();
        bodies.clear();
        types.clear();
        ids.clear();
        try {
            if (data != null) {
                // An empty table makes moveToFirst false, so the adapter is still created, with
                // empty lists.
                if (data.moveToFirst()) {
                    do {
                        ids.add(data.getInt(0));
                        titles.add(data.getString(1));
                        bodies.add(data.getString(2));
                        types.add((data.getInt(4)));
                        statuses.add(data.getInt(5));
                        dates.add((EpochFormatter.formatEpoch(data.getLong(6))));
                    } while (data.moveToNext());
                }
                adapter = new com.EvreTra.TimeSheet.adapter.NotificationsAdapter(NotificationLister.this, titles, bodies, types, statuses, dates);
                notificationList.setAdapter(adapter);
            }
        } catch (Exception e) {

        } finally {
            if (data != null) {
                data.close();
            }
        }
    }

    private void attachSwipeToDelete() {
        // ACTION_STATE_IDLE is 0, so no drag directions are enabled and onMove never reorders;
        // only left and right swipes are handled.
        ItemTouchHelper.SimpleCallback simpleCallback = new ItemTouchHelper.SimpleCallback(ItemTouchHelper.ACTION_STATE_IDLE, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT) {
            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                return false;
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
                // getAdapterPosition gives the row's current position, so the right item is
                // removed even after earlier removals.
                adapter.removeItem(viewHolder.getAdapterPosition());
            }

        };
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(simpleCallback);
        itemTouchHelper.attachToRecyclerView(notificationList);
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features have to be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_notification_lister);
        notificationLayout = findViewById(R.id.notification_constraint_layout);
        notificationList = findViewById(R.id.notification_view);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        notificationList.setLayoutManager(linearLayoutManager);

        // The lists must exist before loadNotifications clears and fills them.
        titles = new ArrayList<>();
        bodies = new ArrayList<>();
        types = new ArrayList<>();
        statuses = new ArrayList<>();
        dates = new ArrayList<>();
        ids = new ArrayList<>();

        backButton = findViewById(R.id.notification_back_button);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        loadNotifications();
        // If the cursor was null, adapter stays null and onSwiped would have no adapter to call.
        attachSwipeToDelete();
    }

    @Override
    protected void onPause() {
        DialogUtils.onActivityPaused(this);
        super.onPause();
    }

    @Override
    protected void onResume() {
        DialogUtils.onActivityResumed();
        // Closes the screen as soon as it resumes when the app is flagged as not enabled.
        if (!AppConstants.isEnabled) {
            finish();
        }
        super.onResume();
    }
}
