package com.EvreTra.TimeSheet.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.EvreTra.R;
import com.EvreTra.TimeSheet.utils.TimeConverter;
import com.EvreTra.TimeSheet.model.TimesheetEntry;
import com.jaychang.srv.f;
import com.jaychang.srv.g;

/**
 * Binds one TimesheetEntry to a records_row view, including a coloured status label.
 */
public class RecordRowAdapter extends f {

    public RecordRowAdapter(TimesheetEntry object) {
        super(object);
    }

    @Override
    protected int a() { return R.layout.records_row; }

    @Override
    protected g b(ViewGroup parent, View view) {
        return createViewHolder(parent, view);
    }

    @Override
    protected void a(g viewHolder, int position, Context context, Object object) {
        // This cast holds because b returns the RecordViewHolder built by createViewHolder.
        bindRecord((RecordViewHolder)viewHolder, position,
                context, object);
    }

    protected RecordViewHolder createViewHolder(ViewGroup parent, View view) {
        return new RecordViewHolder(view);
    }

    protected void bindRecord(RecordViewHolder holder, int position, Context context, Object object) {
        // The task line is "#<ticket id> - <task name>". For example, ticket 42 with task Login
        // gives "#42 - Login".
        String description = "#" + ((TimesheetEntry) c()).getTicketId() + " - " +
                ((TimesheetEntry) c()).getTaskName();
        holder.projectView.setText(((TimesheetEntry) c()).getProjectName());
        holder.taskView.setText(description);
        holder.locationView.setText(((TimesheetEntry) c()).getLocation());
        holder.reasonView.setText(((TimesheetEntry) c()).getReason());
        holder.durationView.setText(TimeConverter.secondsToDuration(((TimesheetEntry) c()).getDuration()));
        holder.commentsView.setText(((TimesheetEntry) c()).getComments());
        // Codes 0 to 10 each have a label. 1 and 2 both show Submitted, and 5 and 9 both show Auto
        // Approved. Green (#00CA00) marks 4, 5 and 9. Red marks 6 and 10.
        if (((TimesheetEntry) c()).getStatus() == 1 || ((TimesheetEntry) c()).getStatus() == 2) {
            holder.statusView.setText("Submitted");
            holder.statusView.setTextColor(context.getResources().getColor(R.color.reset_color));
        } else if (((TimesheetEntry) c()).getStatus() == 0) {
            holder.statusView.setText("Saved");
            holder.statusView.setTextColor(context.getResources().getColor(R.color.save3));
        } else if (((TimesheetEntry) c()).getStatus() == 3) {
            holder.statusView.setText("Auto submitted");
            holder.statusView.setTextColor(context.getResources().getColor(R.color.reset_color));
        } else if (((TimesheetEntry) c()).getStatus() == 4) {
            holder.statusView.setText("Approved");
            holder.statusView.setTextColor(Color.parseColor("#00CA00"));
        } else if (((TimesheetEntry) c()).getStatus() == 5 || ((TimesheetEntry) c()).getStatus() == 9) {
            holder.statusView.setText("Auto Approved");
            holder.statusView.setTextColor(Color.parseColor("#00CA00"));
        } else if (((TimesheetEntry) c()).getStatus() == 6) {
            holder.statusView.setText("Rejected");
            holder.statusView.setTextColor(Color.parseColor("#FF0000"));
        } else if (((TimesheetEntry) c()).getStatus() == 7) {
            holder.statusView.setText("Re Entered");
            holder.statusView.setTextColor(context.getResources().getColor(R.color.save3));
        } else if (((TimesheetEntry) c()).getStatus() ==8) {
            holder.statusView.setText("Re Submitted");
            holder.statusView.setTextColor(context.getResources().getColor(R.color.reset_color));
        } else if (((TimesheetEntry) c()).getStatus() == 10) {
            holder.statusView.setText("Auto rejected");
            holder.statusView.setTextColor(Color.parseColor("#FF0000"));
        } else {
            holder.statusView.setText("Hacked Entry");
            holder.statusView.setTextColor(Color.parseColor("#FF0000"));
        }
    }

    /**
     * Finds each row view once, so binding only sets text and colour.
     */
    static class RecordViewHolder extends g {

        TextView projectView;
        TextView taskView;
        TextView locationView;
        TextView reasonView;
        TextView commentsView;
        TextView durationView;
        TextView statusView;

        public RecordViewHolder(View itemView) {
            super(itemView);
            projectView = (TextView) itemView.findViewById(R.id.project_record_holder);
            taskView = (TextView) itemView.findViewById(R.id.task_record_holder);
            locationView = (TextView) itemView.findViewById(R.id.location_record_holder);
            reasonView = (TextView) itemView.findViewById(R.id.reason_record_holder);
            commentsView = (TextView) itemView.findViewById(R.id.comments_record_holder);
            durationView = (TextView) itemView.findViewById(R.id.duration_record_holder);
            statusView = (TextView) itemView.findViewById(R.id.status_record_holder);
        }
    }
}
