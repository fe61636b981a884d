package com.EvreTra.TimeSheet.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;

/**
 * Suggestion list of the entry screen's fields, one spinner_layout_time_sheet row per value.
 */
public class SpinnerArrayAdapter<T> extends ArrayAdapter<T> {

    public SpinnerArrayAdapter(Context context, int resource, int textViewResourceId, T[] objects) {
        super(context, resource, textViewResourceId, objects);
    }
}
