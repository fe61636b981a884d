/*
 * Shows timesheet records in a RecyclerView, with each record's fields held in twelve parallel
 * lists that share one index. Every insert, removal or update touches the same index in each list
 * it changes, so the lists stay aligned. Binding fills a row's text, sync icon, highlight and
 * status colour from those lists. Each holder wires its row's tap and long press, plus the
 * activity's shared select-all box and submit-all button. A long press starts selection mode, taps
 * toggle rows, and submit marks the chosen records in the lists and the database, then starts a
 * sync on a new thread.
 */
package com.EvreTra.TimeSheet.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatImageButton;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.EvreTra.JobScheduler.JobService;
import com.EvreTra.R;
import com.EvreTra.TimeSheet.ConstantValues.AppConstants;
import com.EvreTra.TimeSheet.database.TimeSheetDatabaseHelper;
import com.EvreTra.TimesheetEntryClass;
import com.EvreTra.TimesheetViewClass;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * The raw RecyclerView.Adapter type is used, so onBindViewHolder receives a plain ViewHolder that
 * must be cast to RecordViewHolder.
 */
public class TimesheetRecordsAdapter extends RecyclerView.Adapter
{
    /**
     * Every use casts this to Activity to reach views outside the list, so it must be the hosting
     * Activity.
     */
    private Context context;
    private final ArrayList<Integer> timesheetIds;
    /**
     * Stays true from a qualifying long press until submit, unchecking select-all, or deselecting
     * the last row; while true, taps toggle selection instead of opening the editor.
     */
    private boolean selectionMode=false;
    /**
     * Counts selected rows; when taps bring it to zero or below, selection mode ends.
     */
    private int selectedCount=0;
    private int selectedPosition=-1;
    /**
     * Blocks the editor from opening on a tap outside selection mode; a tap that dismisses a
     * pending snackbar clears it.
     */
    private boolean clickDisabled=false;
    /**
     * Adapter positions chosen for submission; bindRecord paints these rows blue and submit walks
     * them.
     */
    private Set<Integer> selectedPositions;
    /**
     * Row views highlighted by taps or long presses, reset to white on submit; select-all fills
     * only selectedPositions, not this set.
     */
    private Set<View> selectedViews;
    private Set<RecordViewHolder> holders;

    /**
     * The constructor stores the caller's lists themselves, so every add, remove and set here
     * changes the caller's data too.
     */
    private ArrayList<String> projectNames,taskNames,durations,startTimes,endTimes,reasons;
    private ArrayList<String> remarks,states;
    /**
     * A statusCodes entry picks the indicator colour and whether the row may be selected; a
     * syncFlags entry of 1 hides the sync-problem icon.
     */
    private ArrayList<Integer> tempIds,statusCodes,syncFlags;

    /**
     * Static gate shared by every adapter instance: insertRecord and markSaved act only while it
     * is true, and each resets it to false after acting, so the caller must set it before every
     * such call.
     */
    public static boolean inserting=false;

    /**
     * All twelve lists must have the same length, because getItemCount reads only projectNames
     * while binding indexes every list by the same position.
     */
    public TimesheetRecordsAdapter(ArrayList<String> projectNames,ArrayList<String> taskNames,ArrayList<String> startTimes,ArrayList<String> endTimes,
                                   ArrayList<String> durations,ArrayList<String> reasons,ArrayList<Integer> tempIds,ArrayList<Integer> statusCodes,
                                   ArrayList<Integer> timesheetIds,ArrayList<String> remarks,ArrayList<Integer> syncFlags,ArrayList<String> states, Context context)
    {
        this.projectNames=projectNames;
        this.taskNames=taskNames;
        this.durations=durations;
        this.startTimes=startTimes;
        this.endTimes=endTimes;
        this.reasons=reasons;
        this.tempIds=tempIds;
        this.timesheetIds=timesheetIds;
        this.statusCodes=statusCodes;
        this.remarks=remarks;
        this.syncFlags=syncFlags;
        this.states=states;
        this.context=context;
        this.selectedPositions=new HashSet<>();
        this.selectedViews=new HashSet<>();
        this.holders=new HashSet<>();
    }

    @Override
    public int getItemCount()
    {
        return projectNames.size();
    }

    @Override
    public RecordViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        final LayoutInflater layoutInflater=LayoutInflater.from(parent.getContext());
        // The RecyclerView attaches the row itself, so the inflated view is not attached to parent
        // here.
        final View currentView=layoutInflater.inflate(R.layout.timesheet_view_records_layout,parent,false);

        return new RecordViewHolder(currentView);
    }

    /**
     * Position must be within range for every list or remove throws; because it is a primitive
     * int, the Integer lists also remove by index, not by value.
     */
    public void removeRecord(int position)
    {
        projectNames.remove(position);
        taskNames.remove(position);
        durations.remove(position);
        startTimes.remove(position);
        endTimes.remove(position);
        reasons.remove(position);
        tempIds.remove(position);
        statusCodes.remove(position);
        timesheetIds.remove(position);
        remarks.remove(position);
        states.remove(position);
        syncFlags.remove(position);

        // No row is bound once the list is empty, so the no-data view is shown here.
        if(projectNames.size()==0)
            ((Activity)context).findViewById(R.id.no_data_to_show_layout).setVisibility(View.VISIBLE);

        notifyItemRemoved(position);
        // The full refresh also rebinds the rows after the removed one, whose positions have all
        // moved down by one.
        notifyDataSetChanged();
    }

    public void refreshAll()
    {
        notifyDataSetChanged();
    }

    /**
     * Rebinds the row at position and those after it, which shift after a removal.
     */
    public void refreshRecord(int position)
    {
        notifyItemRangeChanged(position, getItemCount() - position);
    }

    /**
     * The endTime argument comes before startTime, so callers must pass them in that order; adding
     * at position shifts each later record up one index.
     */
    public void insertRecord(int position,String projectName,String taskName,String endTime,String startTime,String duration,String reason, Integer tempId, int statusCode, Integer timesheetId, String remark, Integer syncFlag, String state)
    {
        if(inserting) {
            this.projectNames.add(position, projectName);
            this.taskNames.add(position, taskName);
            this.endTimes.add(position, endTime);
            this.startTimes.add(position, startTime);
            this.durations.add(position, duration);
            this.reasons.add(position, reason);
            this.tempIds.add(position, tempId);
            this.statusCodes.add(position, statusCode);
            this.timesheetIds.add(position, timesheetId);
            this.remarks.add(position, remark);
            this.states.add(position, state);
            this.syncFlags.add(position, syncFlag);
            notifyItemInserted(position);
            inserting=false;
        }
    }

    public void markSubmitted(int position)
    {
        // Status 1 gives the submitted colour and keeps the row out of later selection; sync flag
        // 0 shows the sync-problem icon.
        this.statusCodes.set(position,1);
        this.syncFlags.set(position,0);
        notifyItemChanged(position);
    }

    public void markSaved(int position)
    {
        // Removing and then adding at the same index replaces the value, giving status 0 (saved
        // colour) and sync flag 0, while every index stays aligned.
        if(inserting) {
            this.statusCodes.remove(position);
            this.statusCodes.add(position,0);
            this.syncFlags.remove(position);
            this.syncFlags.add(position,0);
            notifyItemChanged(position);
            inserting=false;
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
    {
        // This cast is needed because the adapter uses the raw type; onCreateViewHolder only ever
        // creates RecordViewHolder instances.
        bindRecord((RecordViewHolder) holder,position);
    }

    public void bindRecord(RecordViewHolder holder, int position)
    {
        // Each bind also sets the activity's no-data view, hiding it whenever at least one record
        // exists.
        if(projectNames.size()==0)
        {
            Activity act=(Activity)context;
            act.findViewById(R.id.no_data_to_show_layout).setVisibility(View.VISIBLE);
        }
        else
        {
            Activity act=(Activity)context;
            act.findViewById(R.id.no_data_to_show_layout).setVisibility(View.INVISIBLE);
        }

        holder.projectNameView.setText(projectNames.get(position));
        holder.taskNameView.setText(taskNames.get(position));
        holder.durationView.setText(durations.get(position));
        // Joins the two times with a spaced dash, so a start of "A" and an end of "B" show as "A -
        // B".
        String range=startTimes.get(position)+" - "+endTimes.get(position);
        holder.rangeView.setText(range);

        // Any sync flag other than 1, including the 0 set by markSubmitted, shows the problem
        // icon; a synced record shows none.
        if(syncFlags.get(position)!=1)
            holder.syncIcon.setImageResource(R.drawable.ic_synchronization_problem);
        else
            holder.syncIcon.setImageDrawable(null);

        // A recycled view shows whether the record it now holds is selected.
        holder.itemView.setBackgroundColor(context.getResources().getColor(selectedPositions.contains(position)?R.color.md_blue_200:R.color.md_white_1000));

        // Holders are kept so unchecking select-all can walk every row bound so far; re-binding
        // the same holder does not add it twice.
        holders.add(holder);

        // colour the status indicator by the record's status code
        if(statusCodes.get(position)==1||statusCodes.get(position)==2||statusCodes.get(position)==3||statusCodes.get(position)==8)
            holder.statusIndicator.setBackgroundColor(context.getResources().getColor(R.color.submitted_entry));
        else if(statusCodes.get(position)==0||statusCodes.get(position)==7)
            holder.statusIndicator.setBackgroundColor(context.getResources().getColor(R.color.saved_entry));
        else if(statusCodes.get(position)==4||statusCodes.get(position)==5||statusCodes.get(position)==9)
            holder.statusIndicator.setBackgroundColor(context.getResources().getColor(R.color.approved_entry));
        else if(statusCodes.get(position)==6||statusCodes.get(position)==10)
            holder.statusIndicator.setBackgroundColor(context.getResources().getColor(R.color.rejected_entry));
    }

    public void setClickDisabled(boolean clickDisabled)
    {
        this.clickDisabled=clickDisabled;
    }

    /**
     * An inner class, so its listeners read and change the adapter's lists, sets and flags
     * directly.
     */
    public class RecordViewHolder extends RecyclerView.ViewHolder
    {
        TextView projectNameView,taskNameView,durationView,rangeView;
        AppCompatImageView syncIcon;
        /**
         * The submit button and the select-all box are looked up in the activity, not the row, so
         * every holder refers to the same two views.
         */
        AppCompatImageButton submitAllButton;
        CheckBox selectAllBox;
        View statusIndicator;

        RecordViewHolder(View itemView)
        {
            super(itemView);

            this.projectNameView=itemView.findViewById(R.id.record_project_name);
            this.taskNameView=itemView.findViewById(R.id.record_task_name);
            this.rangeView=itemView.findViewById(R.id.record_reason_workplace_name);
            this.durationView=itemView.findViewById(R.id.record_duration_name);
            this.submitAllButton=((Activity)context).findViewById(R.id.submit_all_icon);
            this.selectAllBox=((Activity)context).findViewById(R.id.select_all);
            this.statusIndicator=itemView.findViewById(R.id.status_indicator);
            this.syncIcon=itemView.findViewById(R.id.sync_status_icon);

            // A view keeps one listener, so each new holder replaces the one set before; the
            // listener uses only adapter fields, so it acts the same whichever holder set it.
            selectAllBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // While AppConstants.editable is false, toggling the box changes no selection
                    // or visibility.
                    if (AppConstants.editable) {
                        if (isChecked) {
                            selectedViews.clear();
                            selectedPositions.clear();
                            selectedCount = 0;

                            // select every record that can still be submitted, shown or not;
                            // the rebind below paints the rows on screen
                            for (int position = 0; position < statusCodes.size(); position++) {
                                // Only a status not in 1, 2, 3, 4, 5, 8, 9, 10, no greater than
                                // 10, on a record not "closed" is picked; for example, codes [0,
                                // 1, 6, 10] on open records select positions 0 and 2, giving a
                                // count of 2.
                                if (statusCodes.get(position) != 1 && statusCodes.get(position) != 2
                                    && statusCodes.get(position)!= 4 && statusCodes.get(position)!=5 && statusCodes.get(position)!=9 && statusCodes.get(position)!=3 && statusCodes.get(position)!=8 && statusCodes.get(position)!=10 && statusCodes.get(position)<=10 && !states.get(position).equals("closed")) {
                                    selectedCount++;
                                    selectedPositions.add(position);
                                }
                            }
                            // Rows are painted blue when they are rebound, because bindRecord
                            // reads selectedPositions.
                            notifyDataSetChanged();
                        }
                        else
                        {
                            selectedViews.clear();
                            selectedPositions.clear();
                            selectedCount = 0;

                            // Only holders bound so far are repainted; rows bound later turn white
                            // in bindRecord because selectedPositions is now empty.
                            for (RecordViewHolder holder : holders) {
                                holder.itemView.setBackgroundColor(context.getResources().getColor(R.color.md_white_1000));
                            }

                            selectionMode = false;
                            ((Activity) context).findViewById(R.id.timesheet_view_notification).setVisibility(View.VISIBLE);
                            ((Activity) context).findViewById(R.id.badge_view_page).setVisibility(View.VISIBLE);

                            // The go-to-today view comes back only when AppConstants.retryLimit is
                            // not 4.
                            if(AppConstants.retryLimit!=4)
                                ((Activity) context).findViewById(R.id.goToToday).setVisibility(View.VISIBLE);

                            ((Activity) context).findViewById(R.id.submit_all_icon).setVisibility(View.GONE);
                            ((Activity) context).findViewById(R.id.select_all).setVisibility(View.GONE);
                        }
                    }
                }
            });

            submitAllButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    TimeSheetDatabaseHelper dbhandler = TimeSheetDatabaseHelper.getInstance(context);

                    // Each selected position is updated in the lists and then saved through
                    // submitTimesheet with its temp id as a string; for example, positions {0, 2}
                    // with tempIds [15, 16, 17] submit "15" and "17".
                    for (Integer position : selectedPositions) {
                        markSubmitted(position);
                        assert dbhandler != null;
                        dbhandler.submitTimesheet("timesheet_table", String.valueOf(tempIds.get(position)));
                    }

                    for(View view:selectedViews)
                        view.setBackgroundColor(context.getResources().getColor(R.color.md_white_1000));

                    // The rebind shows the new submitted colour and sync icon on every affected
                    // row.
                    notifyDataSetChanged();
                    selectionMode = false;
                    ((Activity) context).findViewById(R.id.timesheet_view_notification).setVisibility(View.VISIBLE);
                    ((Activity) context).findViewById(R.id.badge_view_page).setVisibility(View.VISIBLE);

                    if(AppConstants.retryLimit!=4)
                        ((Activity) context).findViewById(R.id.goToToday).setVisibility(View.VISIBLE);

                    ((Activity) context).findViewById(R.id.submit_all_icon).setVisibility(View.GONE);
                    ((Activity) context).findViewById(R.id.select_all).setVisibility(View.GONE);

                    // Flags the timesheet view to reload its data once selection has ended.
                    TimesheetViewClass.needsReload = true;
                    selectedPositions.clear();
                    selectedViews.clear();
                    selectedCount = 0;

                    // The sync runs on a new thread, so the work inside syncNow does not block the
                    // tap that started it.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            JobService jobService = new JobService();
                            jobService.syncNow(context);
                        }
                    }).start();
                }
            });

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A tap while the pending snackbar shows dismisses it and re-enables clicks,
                    // then the same tap carries on to select or open the record.
                    if (TimesheetViewClass.pendingSnackbar != null) {
                        if (TimesheetViewClass.pendingSnackbar.isShown()) {
                            TimesheetViewClass.pendingSnackbar.dismiss();
                            clickDisabled=false;
                            TimesheetViewClass.pendingSnackbar = null;
                        }
                    }

                    if (selectionMode)
                    {
                        // Whether the row is selected is read from its current background colour,
                        // not from selectedPositions; blue means selected.
                        Drawable background = itemView.getBackground();
                        if(background instanceof ColorDrawable)
                            if(((ColorDrawable)background).getColor()==context.getResources().getColor(R.color.md_blue_200))
                            {
                                selectedCount--;

                                // Deselecting the last row ends selection mode and restores the
                                // toolbar views that the long press hid.
                                if(selectedCount<=0)
                                {
                                    TimesheetViewClass.needsReload = true;
                                    selectionMode = false;
                                    ((Activity) context).findViewById(R.id.timesheet_view_notification).setVisibility(View.VISIBLE);

                                    if(AppConstants.retryLimit!=4)
                                        ((Activity) context).findViewById(R.id.goToToday).setVisibility(View.VISIBLE);

                                    ((Activity) context).findViewById(R.id.badge_view_page).setVisibility(View.VISIBLE);
                                    ((Activity) context).findViewById(R.id.submit_all_icon).setVisibility(View.GONE);
                                    ((Activity) context).findViewById(R.id.select_all).setVisibility(View.GONE);
                                }

                                itemView.setBackgroundColor(context.getResources().getColor(R.color.md_white_1000));
                                // The int position is boxed for Set.remove, so the matching
                                // Integer is removed by value.
                                selectedPositions.remove(getAdapterPosition());
                                selectedViews.remove(itemView);
                            }
                            else
                            {
                                // This is the same rule select-all uses, so status 10 can start
                                // selection by long press but cannot be added by a tap.
                                if(statusCodes.get(getAdapterPosition())!=1 && statusCodes.get(getAdapterPosition())!=2 && statusCodes.get(getAdapterPosition())!=3 && statusCodes.get(getAdapterPosition())!=4 && statusCodes.get(getAdapterPosition())!=5  && statusCodes.get(getAdapterPosition())!=9 && statusCodes.get(getAdapterPosition())!=10 && statusCodes.get(getAdapterPosition())!=8 && statusCodes.get(getAdapterPosition())<=10 && !states.get(getAdapterPosition()).equals("closed"))
                                {
                                    selectedCount++;

                                    itemView.setBackgroundColor(context.getResources().getColor(R.color.md_blue_200));
                                    selectedPositions.add(getAdapterPosition());
                                    selectedViews.add(itemView);
                                }
                            }
                    }
                    else {
                        // Outside selection mode, a tap opens the entry screen with the record's
                        // timesheet id and temp id as extras.
                        if (!clickDisabled) {
                            Intent edit = new Intent(context, TimesheetEntryClass.class);
                            edit.putExtra("timesheet_id", timesheetIds.get(getAdapterPosition()));
                            edit.putExtra("temp_id", tempIds.get(getAdapterPosition()));
                            context.startActivity(edit);
                        }
                    }
                }
            });

            itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // a long press on a submittable record starts selection mode
                    if (AppConstants.editable && (statusCodes.get(getAdapterPosition()) == 0 || statusCodes.get(getAdapterPosition()) == 6 || statusCodes.get(getAdapterPosition()) == 7 || statusCodes.get(getAdapterPosition()) == 10) && !states.get(getAdapterPosition()).equals("closed")) {
                        // Only status 0, 6, 7 or 10 on a record that is not "closed" starts
                        // selection, and only while AppConstants.editable is true.
                        selectionMode = true;
                        // Keeps the timesheet view from reloading while rows are being selected.
                        TimesheetViewClass.needsReload = false;
                        // The count is incremented rather than set to 1, and only for a row
                        // not selected yet.
                        if (!selectedPositions.contains(getAdapterPosition()))
                            selectedCount++;
                        ((Activity) context).findViewById(R.id.timesheet_view_notification).setVisibility(View.GONE);
                        ((Activity) context).findViewById(R.id.goToToday).setVisibility(View.GONE);
                        ((Activity) context).findViewById(R.id.badge_view_page).setVisibility(View.GONE);
                        ((Activity) context).findViewById(R.id.submit_all_icon).setVisibility(View.VISIBLE);
                        ((Activity) context).findViewById(R.id.select_all).setVisibility(View.VISIBLE);
                        itemView.setBackgroundColor(context.getResources().getColor(R.color.md_blue_200));
                        selectedPositions.add(getAdapterPosition());
                        selectedViews.add(itemView);
                    }
                    // Returning true consumes every long press, even one that selects nothing, so
                    // the tap listener does not also run.
                    return true;
                }
            });
        }
    }

}
