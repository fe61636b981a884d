/*
 * Shows a list of notifications held as five parallel lists that share one index: titles, raw
 * error JSON, temp ids, timesheet ids and dates. For each row, bindNotification finds the saved
 * timesheet row by its temp id, then that row's task summary by project name and ticket id, and
 * joins them with the first "non_field_errors" entry into a message. removeItem deletes the
 * notification from the database and the same index from all five lists, which keeps them aligned.
 * The lists are kept by reference, so the caller's lists shrink with the adapter's.
 */
package com.EvreTra.TimeSheet.adapter;

import android.content.Context;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.EvreTra.R;
import com.EvreTra.TimeSheet.b.EpochFormatter;
import com.EvreTra.TimeSheet.database.TimeSheetDatabaseHelper;
import com.EvreTra.utils.DialogUtils;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationsAdapter extends RecyclerView.Adapter{

    Context context;
    /**
     * All five lists must have the same size and order, since every method reads them with one
     * position; getItemCount counts timesheetIds.
     */
    ArrayList<String> titles;
    ArrayList<String> errorJsons;
    ArrayList<Integer> timesheetIds;
    ArrayList<Integer> tempIds;
    ArrayList<String> dates;

    /**
     * Shared by all rows and reset at the start of each bind, so one row's parsed JSON never
     * carries over to the next.
     */
    JSONObject errorJson;
    /**
     * Never set back to false, so the empty message appears at most once per adapter, either at
     * start or when removeItem empties the list.
     */
    boolean emptyShown;

    /**
     * Note the argument order: tempIds comes before timesheetIds.
     */
    public NotificationsAdapter(Context context, ArrayList<String> titles, ArrayList<String> errorJsons,
                                ArrayList<Integer> tempIds, ArrayList<Integer> timesheetIds, ArrayList<String> dates) {
        this.context = context;
        this.titles = titles;
        this.errorJsons = errorJsons;
        this.tempIds = tempIds;
        this.timesheetIds = timesheetIds;
        this.dates= dates;
    }

    @Override
    public int getItemCount() {
        // RecyclerView asks for the count many times a layout, so the message is shown once.
        if (timesheetIds.size() == 0 && !emptyShown) {
            emptyShown = true;
            DialogUtils.showMessage(context, "No Notifications to show");
        }
        return timesheetIds.size();
    }

    class NotificationViewHolder extends RecyclerView.ViewHolder {

        TextView titleView;
        TextView messageView;
        TextView tempIdView;
        TextView timesheetIdView;
        TextView dateView;

        NotificationViewHolder(View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.notification_title);
            messageView = itemView.findViewById(R.id.notification_message);
            tempIdView = itemView.findViewById(R.id.temp_notification_id);
            timesheetIdView = itemView.findViewById(R.id.timesheet_notification_id);
            dateView = itemView.findViewById(R.id.date_notification);

        }
    }

    /**
     * Passing false for attachToRoot leaves adding the row view to the RecyclerView itself.
     */
    public NotificationViewHolder inflateViewHolder(ViewGroup viewGroup, int viewType) {
        View itemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.notification_records_layout, viewGroup, false);
        return new NotificationViewHolder(itemView);
    }

    /**
     * The message stays empty unless the error JSON has content, a timesheet row exists for the
     * temp id and a task row exists for its project and ticket; the other texts are set on every
     * path.
     */
    public void bindNotification(NotificationViewHolder holder, int position) {
        TimeSheetDatabaseHelper dbHelper = null;
        String message = "";
        Cursor timesheetCursor = null, taskCursor = null;
        try {
            // Strings of two characters or fewer are not parsed, so "{}" leaves errorJson null.
            errorJson = null;
            if (errorJsons.get(position).length() > 2) {
                errorJson = new JSONObject(errorJsons.get(position));
            }
            dbHelper = TimeSheetDatabaseHelper.getInstance(context);
            assert dbHelper != null;
            // The column order fixes the indices read below: 0 project_name, 1 workplace, 2
            // reason, 3 worked_on, 4 ticket_id.
            timesheetCursor = dbHelper.queryWhere("timesheet_table",
                    new String[]{"project_name", "workplace", "reason", "worked_on", "ticket_id"},
                    new String[]{"temp_id"},
                    new String[]{String.valueOf(tempIds.get(position))}, false, null);
            if (timesheetCursor != null && timesheetCursor.moveToFirst()) {
                // The ticket id is read as an int and turned back into a string, as the query
                // takes only string values.
                taskCursor = dbHelper.queryWhere("task_table",
                        new String[]{"ticket_summary"},
                        new String[]{"project_name", "ticket_id"},
                        new String[]{timesheetCursor.getString(0), String.valueOf(timesheetCursor.getInt(4))}, false, null);
                if (taskCursor != null && errorJson != null && taskCursor.moveToFirst()) {
                    if (errorJson.length() > 0) {
                        // For example, errors {"non_field_errors":["Overlap"]} with project
                        // "Alpha", task "Fix login", workplace "Office" and reason "Sick" give
                        // "Overlap - Alpha / Fix login / Office / Sick / " followed by the
                        // formatted worked_on time; a missing key throws JSONException.
                        message = errorJson.getJSONArray("non_field_errors").get(0) + " - "
                                + timesheetCursor.getString(0) + " / " + taskCursor.getString(0) +
                                " / " + timesheetCursor.getString(1)+ " / " + timesheetCursor.getString(2)+ " / " +
                                EpochFormatter.formatEpoch(timesheetCursor.getLong(3));
                    }
                }
            }
        } catch (JSONException e) {
            // A JSONException from parsing or from the missing key leaves message empty, because
            // the assignment is the last step that could fail.
            e.printStackTrace();
        } finally {
            // Both cursors are closed whether the queries succeeded, returned nothing or an
            // exception was thrown.
            if (taskCursor != null) {
                taskCursor.close();
            }
            if (timesheetCursor != null) {
                timesheetCursor.close();
            }
        }

        // Set on every path, so a recycled view never keeps another row's texts.
        holder.titleView.setText(titles.get(position));
        holder.messageView.setText(message);
        holder.tempIdView.setText(String.valueOf(tempIds.get(position)));
        holder.timesheetIdView.setText(String.valueOf(timesheetIds.get(position)));
        holder.dateView.setText(dates.get(position));
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return inflateViewHolder(viewGroup, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        bindNotification((NotificationViewHolder) viewHolder, position);
    }

    /**
     * The database row is deleted first, while tempIds still holds the value at pos.
     */
    public void removeItem(int pos) {
        TimeSheetDatabaseHelper dbHelper = TimeSheetDatabaseHelper.getInstance(context);
        assert dbHelper != null;
        dbHelper.deleteNotification(tempIds.get(pos));

        titles.remove(pos);
        errorJsons.remove(pos);
        // With an int argument, remove drops the element at that index, not the first element
        // equal to pos.
        tempIds.remove(pos);
        timesheetIds.remove(pos);
        dates.remove(pos);
        notifyItemRemoved(pos);
        // Rows after pos now sit one index lower, so they are rebound to pick up their new
        // positions.
        notifyItemRangeChanged(pos, timesheetIds.size());
    }
}
