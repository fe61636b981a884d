/*
 * Draws one timesheet entry as a row cell for the com.jaychang.srv SimpleCell list. The entry is
 * handed to SimpleCell in the constructor and read back with getItem; getLayoutRes names the row
 * layout, onCreateViewHolder builds a RecordViewHolder that looks up seven text views once, and
 * onBindViewHolder forwards to bindRecord. bindRecord fills the texts and turns the numeric status
 * into a label and a colour.
 */
package com.EvreTra.TimeSheet.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.EvreTra.R;
import com.EvreTra.TimeSheet.b.TimeConverter;
import com.EvreTra.TimeSheet.model.TimesheetEntry;
import com.jaychang.srv.SimpleCell;
import com.jaychang.srv.SimpleViewHolder;

public class RecordRowAdapter extends SimpleCell {

    /**
     * SimpleCell keeps the entry, and getItem returns it for every later bind.
     */
    public RecordRowAdapter(TimesheetEntry entry) {
        super(entry);
    }

    @Override
    protected int getLayoutRes() { return R.layout.records_row; }

    @Override
    protected SimpleViewHolder onCreateViewHolder(ViewGroup parent, View view) {
        return createViewHolder(parent, view);
    }

    @Override
    protected void onBindViewHolder(SimpleViewHolder viewHolder, int position, Context context, Object object) {
        // This cast holds because onCreateViewHolder returns the RecordViewHolder built by createViewHolder.
        bindRecord((RecordViewHolder)viewHolder, position,
                context, object);
    }

    protected RecordViewHolder createViewHolder(ViewGroup parent, View view) {
        return new RecordViewHolder(view);
    }

    /**
     * Values come from getItem rather than the object argument; the task text joins ticket id and
     * task name, so ticket 42 with task "Login" shows "#42 - Login".
     */
    protected void bindRecord(RecordViewHolder holder, int position, Context context, Object object) {
        String description = "#" + ((TimesheetEntry) getItem()).getTicketId() + " - " +
                ((TimesheetEntry) getItem()).getTaskName();
        holder.projectView.setText(((TimesheetEntry) getItem()).getProjectName());
        holder.taskView.setText(description);
        holder.locationView.setText(((TimesheetEntry) getItem()).getLocation());
        holder.reasonView.setText(((TimesheetEntry) getItem()).getReason());
        // The duration goes through TimeConverter.secondsToDuration before display.
        holder.durationView.setText(TimeConverter.secondsToDuration(((TimesheetEntry) getItem()).getDuration()));
        holder.commentsView.setText(((TimesheetEntry) getItem()).getComments());
        // Every branch sets both the text and the colour, so a recycled row never keeps a colour
        // from its previous entry; submitted states use reset_color, saved and re-entered use
        // save3, approvals green and rejections red.
        if (((TimesheetEntry) getItem()).getStatus() == 1 || ((TimesheetEntry) getItem()).getStatus() == 2) {
            holder.statusView.setText("Submitted");
            holder.statusView.setTextColor(context.getResources().getColor(R.color.reset_color));
        } else if (((TimesheetEntry) getItem()).getStatus() == 0) {
            holder.statusView.setText("Saved");
            holder.statusView.setTextColor(context.getResources().getColor(R.color.save3));
        } else if (((TimesheetEntry) getItem()).getStatus() == 3) {
            holder.statusView.setText("Auto submitted");
            holder.statusView.setTextColor(context.getResources().getColor(R.color.reset_color));
        } else if (((TimesheetEntry) getItem()).getStatus() == 4) {
            holder.statusView.setText("Approved");
            holder.statusView.setTextColor(Color.parseColor("#00CA00"));
        } else if (((TimesheetEntry) getItem()).getStatus() == 5 || ((TimesheetEntry) getItem()).getStatus() == 9) {
            holder.statusView.setText("Auto Approved");
            holder.statusView.setTextColor(Color.parseColor("#00CA00"));
        } else if (((TimesheetEntry) getItem()).getStatus() == 6) {
            holder.statusView.setText("Rejected");
            holder.statusView.setTextColor(Color.parseColor("#FF0000"));
        } else if (((TimesheetEntry) getItem()).getStatus() == 7) {
            holder.statusView.setText("Re Entered");
            holder.statusView.setTextColor(context.getResources().getColor(R.color.save3));
        } else if (((TimesheetEntry) getItem()).getStatus() ==8) {
            holder.statusView.setText("Re Submitted");
            holder.statusView.setTextColor(context.getResources().getColor(R.color.reset_color));
        } else if (((TimesheetEntry) getItem()).getStatus() == 10) {
            holder.statusView.setText("Auto rejected");
            holder.statusView.setTextColor(Color.parseColor("#FF0000"));
        } else {
            holder.statusView.setText("Hacked Entry");
            holder.statusView.setTextColor(Color.parseColor("#FF0000"));
        }
    }

    /**
     * Looks the seven views up once per inflated row, so binding only sets their texts.
     */
    static class RecordViewHolder extends SimpleViewHolder {

        TextView projectView;
        TextView taskView;
        TextView locationView;
        TextView reasonView;
        TextView commentsView;
        TextView durationView;
        TextView statusView;

        public RecordViewHolder(View itemView) {
            super(itemView);
            projectView = itemView.findViewById(R.id.project_record_holder);
            taskView = itemView.findViewById(R.id.task_record_holder);
            locationView = itemView.findViewById(R.id.location_record_holder);
            reasonView = itemView.findViewById(R.id.reason_record_holder);
            commentsView = itemView.findViewById(R.id.comments_record_holder);
            durationView = itemView.findViewById(R.id.duration_record_holder);
            statusView = itemView.findViewById(R.id.status_record_holder);
        }
    }
}
