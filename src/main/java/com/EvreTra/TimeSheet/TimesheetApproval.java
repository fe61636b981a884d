/*
 * Shows a Sunday-to-Saturday week range under a toolbar and lets the user step back from the
 * current week by up to four weeks, then forward again to it. setUpViews prints the current week
 * and wires both buttons to formatWeekRange. That method moves the static weekOffset by one, hides
 * the button at whichever end of the range is reached, and builds the label from a fresh calendar.
 * Because onCreate always ends with the call for step 0, the static offset is reset whenever the
 * screen is built.
 */
package com.EvreTra.TimeSheet;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.EvreTra.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class TimesheetApproval extends AppCompatActivity {

    // Initialize constant values that will be used when calculating week difference
    final int backwardStep = -1;
    final int forwardStep = 1;

    // Initialize global variables
    private static int weekOffset = 0;
    String weekLabel;
    SimpleDateFormat dateFormat;
    Calendar calendar;

    // Global views
    TextView selectedWeekText;
    Button previousWeekButton, nextWeekButton;
    Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        // The layout must be set before any findViewById call, or the lookups return null.
        setContentView(R.layout.activity_timesheet_approval);

        toolbar = findViewById(R.id.timesheet_approval_toolbar);
        toolbar.setTitle("Timesheet Approval");
        toolbar.setTitleTextColor(getResources().getColor(R.color.md_white_1000));
        toolbar.setBackgroundColor(getResources().getColor(R.color.md_light_blue_500));
        toolbar.setNavigationIcon(R.drawable.ic_hamburger);
        setSupportActionBar(toolbar);

        setUpViews();

    }

    private void setUpViews(){
        selectedWeekText = findViewById(R.id.timesheet_approval_selectedWeek);
        previousWeekButton = findViewById(R.id.timesheet_approval_previousWeekButton);
        nextWeekButton = findViewById(R.id.timesheet_approval_nextWeekButton);

        // The pattern gives a two-digit day, a short month name and a two-digit year, in the
        // default locale.
        dateFormat = new SimpleDateFormat("dd MMM yy");

        selectedWeekText.setText(formatWeekRange(0));

        previousWeekButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedWeekText.setText(formatWeekRange(backwardStep));
            }
        });

        nextWeekButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedWeekText.setText(formatWeekRange(forwardStep));
            }
        });
    }

    private String formatWeekRange(int currentWeekStep){

        // A step other than -1, 0 or 1 reaches the default case and returns this empty label.
        weekLabel = "";
        calendar = Calendar.getInstance();
        calendar.setFirstDayOfWeek(Calendar.SUNDAY);
        // With Sunday as the first day, this moves the calendar back to this week's Sunday; from a
        // Wednesday it goes back three days.
        calendar.set(Calendar.DAY_OF_WEEK,
                calendar.getFirstDayOfWeek());

        switch (currentWeekStep){
            case backwardStep:
                // The offset stays between -4 and 0. From -3, a backward step sets -4 and hides
                // this button; from -2, it goes to -3 and shows the next button again.
                if (weekOffset <= -3) {
                    weekOffset = -4;
                    previousWeekButton.setEnabled(false);
                    previousWeekButton.setVisibility(View.INVISIBLE);
                } else {
                    weekOffset--;
                    nextWeekButton.setEnabled(true);
                    nextWeekButton.setVisibility(View.VISIBLE);
                }

                // Each offset unit is seven days, so an offset of -2 moves the Sunday back 14
                // days.
                calendar.add(Calendar.DATE, weekOffset * 7);

                weekLabel = dateFormat.format(calendar.getTime());
                // Six days after the Sunday is the Saturday that ends the range.
                calendar.add(Calendar.DATE, 6);

                weekLabel += " - " + dateFormat.format(calendar.getTime());
                break;

            case forwardStep:
                // From -1, a forward step lands on 0, the current week, and hides the next button.
                if (weekOffset >= -1) {
                    weekOffset = 0;
                    nextWeekButton.setEnabled(false);
                    nextWeekButton.setVisibility(View.INVISIBLE);
                } else {
                    weekOffset++;
                    previousWeekButton.setEnabled(true);
                    previousWeekButton.setVisibility(View.VISIBLE);
                }

                calendar.add(Calendar.DATE, weekOffset * 7);

                weekLabel = dateFormat.format(calendar.getTime());
                calendar.add(Calendar.DATE, 6);

                weekLabel += " - " + dateFormat.format(calendar.getTime());
                break;

            case 0:// this case must be 0, see setUpViews( )
                // the current week is shown, so the stored offset starts again from it
                weekOffset = 0;

                weekLabel = dateFormat.format(calendar.getTime());
                nextWeekButton.setEnabled(false);

                calendar.add(Calendar.DATE, 6);

                weekLabel += " - " + dateFormat.format(calendar.getTime());
                nextWeekButton.setEnabled(false);
                nextWeekButton.setVisibility(View.INVISIBLE);
                break;
            default:
                break;
        }
        return weekLabel;
    }
}
