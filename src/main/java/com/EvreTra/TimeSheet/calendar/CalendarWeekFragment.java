/*
 * Shows one Sunday-to-Saturday week of a timesheet calendar as seven tappable day cards, one page
 * of a pager whose "position" argument picks the week: 0 to 3 are four to one weeks before the
 * current week, and 4 or any other value is the current week. onAttach keeps the host as context
 * and listener. onViewCreated runs initViews to bind views, clear the selection and attach click
 * handlers, then moves a Calendar to the right Sunday and calls populateWeek to build and label
 * the seven dates. Taps go through onDaySelected, which acts only when this page equals
 * AppConstants.currentPage; it writes the shared statics TimesheetViewClass.selectedDate and
 * AppConstants.selectedDays, restyles the cards, toggles the swipe-duration panel and notifies the
 * listener. onResume finds the highlighted card by its white day-label colour, re-clicks it, and
 * recolours labels from the stored per-page index.
 */
package com.EvreTra.TimeSheet.calendar;

import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.EvreTra.R;
import com.EvreTra.TimeSheet.ConstantValues.AppConstants;
import com.EvreTra.TimeSheet.b.DateFormatter;
import com.EvreTra.TimeSheet.swipe.DurationFormatter;
import com.EvreTra.TimesheetViewClass;
import com.EvreTra.callbacks.TimesheetViewCallback;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class CalendarWeekFragment extends Fragment {

    /**
     * Inflated in onCreateView. The card, day-label and date-label views are looked up inside it,
     * so each page binds its own copies.
     */
    private View rootView;
    private TimesheetViewClass timesheetView;
    /**
     * Slot n of each seven-field group belongs to the nth day of the week, Sunday first, which is
     * index n-1 in dates. The worked-duration views are looked up through the host activity rather
     * than rootView.
     */
    private TextView workedDuration1, workedDuration2, workedDuration3, workedDuration4, workedDuration5, workedDuration6, workedDuration7;
    private LinearLayout dayCard1, dayCard2, dayCard3, dayCard4, dayCard5, dayCard6, dayCard7;
    private TextView dateLabel1, dateLabel2, dateLabel3, dateLabel4, dateLabel5, dateLabel6, dateLabel7;
    private TextView dayLabel1, dayLabel2, dayLabel3, dayLabel4, dayLabel5, dayLabel6, dayLabel7;
    /**
     * Moved to the week's Sunday by onViewCreated and then stepped a day at a time by
     * populateWeek, so its final position is not the week's start.
     */
    private Calendar calendar;
    /**
     * Seven Dates at midnight, index 0 is Sunday. onDaySelected reads it by card index and
     * disableFutureDays compares every entry with the current time, so both need populateWeek to
     * have filled it.
     */
    private ArrayList<Date> dates;
    /**
     * Found through the activity. Repeated taps on the same card switch it between GONE and
     * VISIBLE, and selecting a different card hides it.
     */
    private ConstraintLayout swipeDurationContainer;

    /**
     * The host activity. It is cast to Activity wherever views outside this page, such as the
     * toolbar icons and swipe panel, are looked up.
     */
    private Context context;
    /**
     * Receives onDayChanged for every card tap and onDateSelected after each accepted selection.
     */
    public TimesheetViewCallback listener;
    /**
     * The previously selected card's views, kept so the next selection can restore their default
     * colours. initViews sets all four to null, meaning nothing is selected on this page yet.
     */
    private TextView selectedDurationView, selectedDateView;
    private LinearLayout selectedCard;
    private TextView selectedDayView;

    @Override
    public void onAttach(Context context) {

        // Stored before super.onAttach so it is available as soon as the fragment is attached.
        this.context = context;
        super.onAttach(context);
        // The listener is assigned only when the host is a TimesheetViewClass, and that class must
        // implement TimesheetViewCallback or this cast throws ClassCastException.
        if (context instanceof TimesheetViewClass) {
            listener = (TimesheetViewCallback) context;
        }
    }

    /**
     * Animates the given label's text size from 15 down to 12 over 500 ms.
     * TextView.setTextSize(float) treats the value as sp, so the label finishes at 12 sp. Each
     * call starts a new animator, even when the same card is tapped again.
     */
    private void shrinkTextSize(final TextView selectedDayView) {
        ValueAnimator valueAnimator = ValueAnimator.ofFloat(15f, 12f);
        valueAnimator.setDuration(500);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // getAnimatedValue returns an Object boxing a Float for an ofFloat animator, so
                // the cast unboxes it.
                float textSize = (float) animation.getAnimatedValue();
                selectedDayView.setTextSize(textSize);
            }
        });
        valueAnimator.start();
    }

    /**
     * Selects the day at a 0-based index (0 = Sunday) on this page. Only the page whose "position"
     * equals AppConstants.currentPage reacts; on any other page the call does nothing.
     * Tapping the already-selected card toggles the swipe-duration panel. Tapping a different card
     * hides the panel and moves the highlight.
     */
    @SuppressLint("SimpleDateFormat")
    private void onDaySelected(int position, TextView dayView, LinearLayout card, TextView durationView, TextView dateView) {

        assert getArguments() != null;
        // Programmatic clicks reach every page's cards, but this check makes only the visible page
        // react. For example, a page at position 2 clicked while currentPage is 4 leaves
        // selectedDate, selectedDays and all styling untouched.
        if (AppConstants.currentPage == getArguments().getInt("position")) {

            // Removes a snackbar still on screen so it does not stay over the new day's content.
            if (TimesheetViewClass.pendingSnackbar != null && TimesheetViewClass.pendingSnackbar.isShown())
                TimesheetViewClass.pendingSnackbar.dismiss();

            // The formatted string is stored in the shared static and later passed to
            // listener.onDateSelected, so both carry the same value.
            TimesheetViewClass.selectedDate = DateFormatter.formatDate(dates.get(position));
            // Remembers this page's 0-based choice. onResume adds one to it to pick which day's
            // duration and date labels get the selected colour.
            AppConstants.selectedDays.set(AppConstants.currentPage, position);

            // When selectedCard is null, this is the first selection since initViews. No old card
            // needs restyling and the panel keeps whatever visibility it had.
            if (selectedCard != null) {

                if (selectedCard == card) {

                    // Same card tapped again: the panel opens if hidden and closes if shown. For
                    // example, tapping card 3 three times highlights it, then opens the panel,
                    // then closes it.
                    if (swipeDurationContainer.getVisibility() == View.GONE) {

                        // The panel's three texts are refetched from the DurationFormatter
                        // singleton for this card's date each time it opens, so they are filled
                        // before the panel becomes visible.
                        DurationFormatter durationFormatter = DurationFormatter.getInstance();

                        TextView in = ((Activity) context).findViewById(R.id.swipe_in_duration);
                        TextView out = ((Activity) context).findViewById(R.id.swipe_out_duration);
                        TextView total = ((Activity) context).findViewById(R.id.swipe_total_duration);

                        in.setText(durationFormatter.getSwipeInDuration(DateFormatter.formatDate(dates.get(position)), context));
                        out.setText(durationFormatter.getSwipeOutDuration(DateFormatter.formatDate(dates.get(position)), context));
                        total.setText(durationFormatter.getTotalDuration(DateFormatter.formatDate(dates.get(position)), context));
                        swipeDurationContainer.setVisibility(View.VISIBLE);
                    } else {
                        // A repeat tap while the panel is open only hides it. The highlight and
                        // the steps below still run.
                        swipeDurationContainer.setVisibility(View.GONE);
                    }
                } else {

                    // A different card was tapped. The panel is hidden, the old card's day-label
                    // background is reset to white, and its three labels go back to the default
                    // text colour.
                    swipeDurationContainer.setVisibility(View.GONE);
                    selectedDayView.setBackgroundResource(R.color.md_white_1000);
                    selectedDayView.setTextColor(context.getResources().getColor(R.color.calendar_text_color));
                    selectedDurationView.setTextColor(context.getResources().getColor(R.color.calendar_text_color));
                    selectedDateView.setTextColor(context.getResources().getColor(R.color.calendar_text_color));
                }
            }
            // Recording the new card here is what the next call compares against, so a second tap
            // on this card is recognised as a repeat.
            selectedCard = card;
            this.selectedDayView = dayView;
            this.selectedDurationView = durationView;
            this.selectedDateView = dateView;

            // The shrink animation runs on every accepted selection, including repeat taps on the
            // same card.
            shrinkTextSize(this.selectedDayView);

            this.selectedDayView.setBackgroundResource(R.drawable.calendar_selected_background);
            // The new card's duration label is not recoloured here. onResume's colour switch gives
            // it the selected colour.
            selectedDateView.setTextColor(getResources().getColor(R.color.calendar_text_color_selected));
            // The white day-label color marks the selected card, and onResume() searches for that color
            // to find it. Changing this color breaks that lookup.
            dayView.setTextColor(context.getResources().getColor(R.color.md_white_1000));

            ((Activity) context).findViewById(R.id.timesheet_view_notification).setVisibility(View.VISIBLE);
            ((Activity) context).findViewById(R.id.badge_view_page).setVisibility(View.VISIBLE);
            ((Activity) context).findViewById(R.id.submit_all_icon).setVisibility(View.GONE);
            // Selecting a single day clears and hides the select-all box and hides the submit-all
            // icon, while the notification and badge views are shown.
            CheckBox selectAllCheckBox = ((Activity) context).findViewById(R.id.select_all);
            selectAllCheckBox.setChecked(false);
            selectAllCheckBox.setVisibility(View.GONE);

            // Page 4 is the current week, so the go-to-today control is hidden there and shown on
            // every other page.
            if (AppConstants.currentPage == 4)
                ((Activity) context).findViewById(R.id.goToToday).setVisibility(View.GONE);
            else
                ((Activity) context).findViewById(R.id.goToToday).setVisibility(View.VISIBLE);

            // Called last, after all shared state and views are updated, with the same formatted
            // date stored above.
            listener.onDateSelected(TimesheetViewClass.selectedDate);
        }
    }

    /**
     * Binds this page's views, clears the selection fields and attaches the click handlers. It
     * runs from onViewCreated before calendar is created and does not use it.
     */
    private void initViews() {
        // An empty list is set here, and populateWeek replaces it with the seven dates.
        dates = new ArrayList<>();
        dates.clear();
        dayCard1 = rootView.findViewById(R.id.card1);
        dayCard2 = rootView.findViewById(R.id.card2);
        dayCard3 = rootView.findViewById(R.id.card3);
        dayCard4 = rootView.findViewById(R.id.card4);
        dayCard5 = rootView.findViewById(R.id.card5);
        dayCard6 = rootView.findViewById(R.id.card6);
        dayCard7 = rootView.findViewById(R.id.card7);

        dayLabel1 = rootView.findViewById(R.id.day1);
        dayLabel2 = rootView.findViewById(R.id.day2);
        dayLabel3 = rootView.findViewById(R.id.day3);
        dayLabel4 = rootView.findViewById(R.id.day4);
        dayLabel5 = rootView.findViewById(R.id.day5);
        dayLabel6 = rootView.findViewById(R.id.day6);
        dayLabel7 = rootView.findViewById(R.id.day7);

        dateLabel1 = rootView.findViewById(R.id.date1);
        dateLabel2 = rootView.findViewById(R.id.date2);
        dateLabel3 = rootView.findViewById(R.id.date3);
        dateLabel4 = rootView.findViewById(R.id.date4);
        dateLabel5 = rootView.findViewById(R.id.date5);
        dateLabel6 = rootView.findViewById(R.id.date6);
        dateLabel7 = rootView.findViewById(R.id.date7);

        // Looked up in the whole activity instead of rootView, unlike the card and label views
        // above.
        workedDuration1 = ((Activity) context).findViewById(R.id.workedDuration_1);
        workedDuration2 = ((Activity) context).findViewById(R.id.workedDuration_2);
        workedDuration3 = ((Activity) context).findViewById(R.id.workedDuration_3);
        workedDuration4 = ((Activity) context).findViewById(R.id.workedDuration_4);
        workedDuration5 = ((Activity) context).findViewById(R.id.workedDuration_5);
        workedDuration6 = ((Activity) context).findViewById(R.id.workedDuration_6);
        workedDuration7 = ((Activity) context).findViewById(R.id.workedDuration_7);

        swipeDurationContainer = ((Activity) context).findViewById(R.id.swipe_duration_container);

        // Clearing these makes the next onDaySelected take the first-selection path, with no old
        // card restyled and the panel not toggled.
        selectedDurationView = null;
        selectedDateView = null;
        selectedCard = null;
        selectedDayView = null;

        timesheetView = new TimesheetViewClass();

        // Handlers are attached only after every view they use has been bound above.
        setCardClickListeners();
    }

    /**
     * Card n reports n to onDayChanged (1 to 7) and index n-1 to onDaySelected (0 to 6).
     * onDayChanged fires before the page check inside onDaySelected, so it is sent even from a
     * page that is not current.
     */
    private void setCardClickListeners() {

        dayCard1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 1-based number for the listener, 0-based index for dates and
                // AppConstants.selectedDays.
                listener.onDayChanged(1);
                onDaySelected(0, dayLabel1, dayCard1, workedDuration1, dateLabel1);
            }
        });

        dayCard2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onDayChanged(2);
                onDaySelected(1, dayLabel2, dayCard2, workedDuration2, dateLabel2);
            }
        });
        dayCard3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onDayChanged(3);
                onDaySelected(2, dayLabel3, dayCard3, workedDuration3, dateLabel3);
            }
        });
        dayCard4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onDayChanged(4);
                onDaySelected(3, dayLabel4, dayCard4, workedDuration4, dateLabel4);
            }
        });
        dayCard5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onDayChanged(5);
                onDaySelected(4, dayLabel5, dayCard5, workedDuration5, dateLabel5);
            }
        });

        dayCard6.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onDayChanged(6);
                onDaySelected(5, dayLabel6, dayCard6, workedDuration6, dateLabel6);
            }
        });
        dayCard7.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onDayChanged(7);
                onDaySelected(6, dayLabel7, dayCard7, workedDuration7, dateLabel7);
            }

        });
    }

    /**
     * Requires calendar to sit on the week's Sunday. It collects seven consecutive days, writes
     * their day-of-month numbers into the date labels, and on the current-week page disables
     * future days and selects today.
     */
    private void populateWeek() {
        int day = 0;
        dates = new ArrayList<>();
        dates.clear();

        while (day < 7) {
            // Each date is taken at 00:00:00, so a day compares as later than now only from its
            // own midnight. This keeps today enabled in disableFutureDays.
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);

            // TimeZone.setDefault changes the default zone for the whole process, so Date.getDate
            // below and any other default-zone date handling in the app use Asia/Kolkata from here
            // on. The calendar is switched to the same zone.
            TimeZone timeZone = TimeZone.getTimeZone("Asia/Kolkata");
            TimeZone.setDefault(timeZone);
            calendar.setTimeZone(TimeZone.getDefault());
            dates.add(calendar.getTime());
            // After seven steps calendar has moved past Saturday to the following Sunday.
            calendar.add(Calendar.DATE, 1);
            day++;
        }

        // Each label shows the day of the month in the default zone. For example, a week starting
        // on the 28th of a 30-day month is labelled 28, 29, 30, 1, 2, 3, 4. The setTime calls
        // leave calendar on Saturday.
        calendar.setTime(dates.get(0));
        dateLabel1.setText(String.valueOf(dates.get(0).getDate()));
        calendar.setTime(dates.get(1));
        dateLabel2.setText(String.valueOf(dates.get(1).getDate()));
        calendar.setTime(dates.get(2));
        dateLabel3.setText(String.valueOf(dates.get(2).getDate()));
        calendar.setTime(dates.get(3));
        dateLabel4.setText(String.valueOf(dates.get(3).getDate()));
        calendar.setTime(dates.get(4));
        dateLabel5.setText(String.valueOf(dates.get(4).getDate()));
        calendar.setTime(dates.get(5));
        dateLabel6.setText(String.valueOf(dates.get(5).getDate()));
        calendar.setTime(dates.get(6));
        dateLabel7.setText(String.valueOf(dates.get(6).getDate()));

        // Only the current-week page greys future days and preselects today.
        if (getArguments().getInt("position") == 4) {
            disableFutureDays();

            // Today's weekday picks the card: Sunday is card 1 and Saturday is card 7.
            // onDaySelected applies it only if AppConstants.currentPage is also 4.
            switch (Calendar.getInstance().get(Calendar.DAY_OF_WEEK)) {
                case Calendar.SUNDAY:
                    onDaySelected(0, dayLabel1, dayCard1, workedDuration1, dateLabel1);
                    break;
                case Calendar.MONDAY:
                    onDaySelected(1, dayLabel2, dayCard2, workedDuration2, dateLabel2);
                    break;
                case Calendar.TUESDAY:
                    onDaySelected(2, dayLabel3, dayCard3, workedDuration3, dateLabel3);
                    break;
                case Calendar.WEDNESDAY:
                    onDaySelected(3, dayLabel4, dayCard4, workedDuration4, dateLabel4);
                    break;
                case Calendar.THURSDAY:
                    onDaySelected(4, dayLabel5, dayCard5, workedDuration5, dateLabel5);
                    break;
                case Calendar.FRIDAY:
                    onDaySelected(5, dayLabel6, dayCard6, workedDuration6, dateLabel6);
                    break;
                case Calendar.SATURDAY:
                    onDaySelected(6, dayLabel7, dayCard7, workedDuration7, dateLabel7);
                    break;
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is inflated without attaching it to the container, and the views are bound
        // later in onViewCreated.
        rootView = inflater.inflate(R.layout.calendar_view_horizontal, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Views are bound and the selection is cleared before populateWeek, because populateWeek
        // may call onDaySelected.
        initViews();
        calendar = Calendar.getInstance();
        // With Sunday as the first day, setting DAY_OF_WEEK to it moves to the Sunday of the
        // current week. For example, on Wednesday the 10th it moves to Sunday the 7th.
        calendar.setFirstDayOfWeek(Calendar.SUNDAY);
        calendar.set(Calendar.DAY_OF_WEEK, calendar.getFirstDayOfWeek());
        if (getArguments() != null) {
            // Each position below 4 goes back a multiple of seven days. For example, position 2
            // subtracts 14 and lands on the Sunday two weeks before the current one. Position 4
            // and any other value keep the current week.
            switch (getArguments().getInt("position")) {
                case 0:
                    calendar.add(Calendar.DATE, -28);
                    break;
                case 1:
                    calendar.add(Calendar.DATE, -21);
                    break;
                case 2:
                    calendar.add(Calendar.DATE, -14);
                    break;
                case 3:
                    calendar.add(Calendar.DATE, -7);
                    break;
            }

            // populateWeek runs only when arguments were supplied. Without them dates stays empty
            // and no date labels are set.
            populateWeek();
        }

    }

    /**
     * Disables every card whose stored date is later than the current moment and greys its day
     * label and duration. Date labels are greyed separately in onResume().
     */
    public void disableFutureDays() {
        // Because every date is at midnight, today's date is never after this moment, so the first
        // day that can be disabled is tomorrow.
        Date currentDate = Calendar.getInstance().getTime();

        // For example, on a Wednesday, indices 4, 5 and 6 are in the future. i = 4 enters case 5
        // and falls through to disable Thursday, Friday and Saturday, and i = 5 and i = 6 repeat
        // part of that work.
        for (int i = 0; i < 7; i++) {
            if (dates.get(i).after(currentDate)) {
                // Cases fall through so every later day of the week is disabled too
                switch (i + 1) {
                    case 1:

                        dayCard1.setEnabled(false);
                        dayLabel1.setTextColor(getResources().getColor(R.color.md_blue_grey_100));
                        workedDuration1.setTextColor(getResources().getColor(R.color.md_blue_grey_100));

                    case 2:
                        dayCard2.setEnabled(false);
                        dayLabel2.setTextColor(getResources().getColor(R.color.md_blue_grey_100));
                        workedDuration2.setTextColor(getResources().getColor(R.color.md_blue_grey_100));

                    case 3:

                        dayCard3.setEnabled(false);
                        dayLabel3.setTextColor(getResources().getColor(R.color.md_blue_grey_100));
                        workedDuration3.setTextColor(getResources().getColor(R.color.md_blue_grey_100));

                    case 4:
                        dayCard4.setEnabled(false);
                        dayLabel4.setTextColor(getResources().getColor(R.color.md_blue_grey_100));
                        workedDuration4.setTextColor(getResources().getColor(R.color.md_blue_grey_100));

                    case 5:
                        dayCard5.setEnabled(false);
                        dayLabel5.setTextColor(getResources().getColor(R.color.md_blue_grey_100));
                        workedDuration5.setTextColor(getResources().getColor(R.color.md_blue_grey_100));

                    case 6:
                        dayCard6.setEnabled(false);
                        dayLabel6.setTextColor(getResources().getColor(R.color.md_blue_grey_100));
                        workedDuration6.setTextColor(getResources().getColor(R.color.md_blue_grey_100));
                    case 7:
                        dayCard7.setEnabled(false);
                        dayLabel7.setTextColor(getResources().getColor(R.color.md_blue_grey_100));
                        workedDuration7.setTextColor(getResources().getColor(R.color.md_blue_grey_100));
                }
            }
        }
    }

    /**
     * Re-applies this page's selection and day colours, then always ends with super.onResume(), even when
     * a step throws.
     */
    @Override
    public void onResume() {
        // Every step below is inside the try, so a failure part way leaves the remaining steps
        // unrun but still reaches super.onResume.
        try {
            // Clicking the selected card twice reselects it and leaves the duration panel as it was
            if (dayLabel1.getCurrentTextColor() == getResources().getColor(R.color.md_white_1000)) {
                dayCard1.performClick();
                dayCard1.performClick();
                // The two performClick calls already send onDayChanged through the card handlers,
                // and this call sends it once more for the same day.
                listener.onDayChanged(1);
            } else if (dayLabel2.getCurrentTextColor() == getResources().getColor(R.color.md_white_1000)) {
                dayCard2.performClick();
                dayCard2.performClick();
                listener.onDayChanged(2);
            } else if (dayLabel3.getCurrentTextColor() == getResources().getColor(R.color.md_white_1000)) {
                dayCard3.performClick();
                dayCard3.performClick();
                listener.onDayChanged(3);
            } else if (dayLabel4.getCurrentTextColor() == getResources().getColor(R.color.md_white_1000)) {
                dayCard4.performClick();
                dayCard4.performClick();
                listener.onDayChanged(4);
            } else if (dayLabel5.getCurrentTextColor() == getResources().getColor(R.color.md_white_1000)) {
                dayCard5.performClick();
                dayCard5.performClick();
                listener.onDayChanged(5);
            } else if (dayLabel6.getCurrentTextColor() == getResources().getColor(R.color.md_white_1000)) {
                dayCard6.performClick();
                dayCard6.performClick();
                listener.onDayChanged(6);
            } else if (dayLabel7.getCurrentTextColor() == getResources().getColor(R.color.md_white_1000)) {
                dayCard7.performClick();
                dayCard7.performClick();
                listener.onDayChanged(7);
            } else {
                // No card is highlighted. On the current-week page, today's card is clicked.
                if (AppConstants.currentPage == 4) {
                    // Same weekday-to-card mapping as populateWeek. A card clicked here is reached
                    // only if no day label is white, so this is the first selection since
                    // initViews.
                    switch (Calendar.getInstance().get(Calendar.DAY_OF_WEEK)) {
                        case Calendar.SUNDAY:
                            dayCard1.performClick();
                            break;
                        case Calendar.MONDAY:
                            dayCard2.performClick();
                            break;
                        case Calendar.TUESDAY:
                            dayCard3.performClick();
                            break;
                        case Calendar.WEDNESDAY:
                            dayCard4.performClick();
                            break;
                        case Calendar.THURSDAY:
                            dayCard5.performClick();
                            break;
                        case Calendar.FRIDAY:
                            dayCard6.performClick();
                            break;
                        case Calendar.SATURDAY:
                            dayCard7.performClick();
                            break;
                    }
                } else {
                    // On any other page card 2 is clicked before card 1 so that card 1's click
                    // always takes the different-card branch. Card 1 ends up selected and the
                    // swipe panel ends up hidden.
                    dayCard2.performClick();
                    dayCard1.performClick();
                }
            }

            // Reads the stored index of the currently shown page, AppConstants.currentPage, not
            // necessarily this fragment's own position. For example, a stored 2 gives case 3, so
            // the third day's duration and date labels get the selected colour and the other six
            // get the default. A value outside 0 to 6 matches no case and leaves the colours
            // unchanged.
            switch (AppConstants.selectedDays.get(AppConstants.currentPage) + 1) {
                case 1:
                    workedDuration1.setTextColor(getResources().getColor(R.color.calendar_text_color_selected));
                    workedDuration2.setTextColor(getResources().getColor(R.color.calendar_text_color));
                    workedDuration3.setTextColor(getResources().getColor(R.color.calendar_text_color));
                    workedDuration4.setTextColor(getResources().getColor(R.color.calendar_text_color));
                    workedDuration5.setTextColor(getResources().getColor(R.color.calendar_text_color));
                    workedDuration6.setTextColor(getResources().getColor(R.color.calendar_text_color));
                    workedDuration7.setTextColor(getResources().getColor(R.color.calendar_text_color));
                    dateLabel1.setTextColor(getResources().getColor(R.color.calendar_text_color_selected));
                    dateLabel2.setTextColor(getResources().getColor(R.color.calendar_text_color));
                    dateLabel3.setTextColor(getResources().getColor(R.color.calendar_text_color));
                    dateLabel4.setTextColor(getResources().getColor(R.color.calendar_text_color));
                    dateLabel5.setTextColor(getResources().getColor(R.color.calendar_text_color));
                    dateLabel6.setTextColor(getResources().getColor(R.color.calendar_text_color));
                    dateLabel7.setTextColor(getResources().getColor(R.color.calendar_text_color));
                    break;
                case 2:
                    workedDuration1.setTextColor(getResources().getColor(R.color.calendar_text_color));
                    workedDuration2.setTextColor(getResources().getColor(R.color.calendar_text_color_selected));
                    workedDuration3.setTextColor(getResources().getColor(R.color.calendar_text_color));
                    workedDuration4.setTextColor(getResources().getColor(R.color.calendar_text_color));
                    workedDuration5.setTextColor(getResources().getColor(R.color.calendar_text_color));
                    workedDuration6.setTextColor(getResources().getColor(R.color.calendar_text_color));
                    workedDuration7.setTextColor(getResources().getColor(R.color.calendar_text_color));
                    dateLabel1.setTextColor(getResources().getColor(R.color.calendar_text_color));
                    dateLabel2.setTextColor(getResources().getColor(R.color.calendar_text_color_selected));
                    dateLabel3.setTextColor(getResources().getColor(R.color.calendar_text_color));
                    dateLabel4.setTextColor(getResources().getColor(R.color.calendar_text_color));
                    dateLabel5.setTextColor(getResources().getColor(R.color.calendar_text_color));
                    dateLabel6.setTextColor(getResources().getColor(R.color.calendar_text_color));
                    dateLabel7.setTextColor(getResources().getColor(R.color.calendar_text_color));
                    break;
                case 3:
                    workedDuration1.setTextColor(getResources().getColor(R.color.calendar_text_color));
                    workedDuration2.setTextColor(getResources().getColor(R.color.calendar_text_color));
                    workedDuration3.setTextColor(getResources().getColor(R.color.calendar_text_color_selected));
                    workedDuration4.setTextColor(getResources().getColor(R.color.calendar_text_color));
                    workedDuration5.setTextColor(getResources().getColor(R.color.calendar_text_color));
                    workedDuration6.setTextColor(getResources().getColor(R.color.calendar_text_color));
                    workedDuration7.setTextColor(getResources().getColor(R.color.calendar_text_color));
                    dateLabel1.setTextColor(getResources().getColor(R.color.calendar_text_color));
                    dateLabel2.setTextColor(getResources().getColor(R.color.calendar_text_color));
                    dateLabel3.setTextColor(getResources().getColor(R.color.calendar_text_color_selected));
                    dateLabel4.setTextColor(getResources().getColor(R.color.calendar_text_color));
                    dateLabel5.setTextColor(getResources().getColor(R.color.calendar_text_color));
                    dateLabel6.setTextColor(getResources().getColor(R.color.calendar_text_color));
                    dateLabel7.setTextColor(getResources().getColor(R.color.calendar_text_color));
                    break;
                case 4:
                    workedDuration1.setTextColor(getResources().getColor(R.color.calendar_text_color));
                    workedDuration2.setTextColor(getResources().getColor(R.color.calendar_text_color));
                    workedDuration3.setTextColor(getResources().getColor(R.color.calendar_text_color));
                    workedDuration4.setTextColor(getResources().getColor(R.color.calendar_text_color_selected));
                    workedDuration5.setTextColor(getResources().getColor(R.color.calendar_text_color));
                    workedDuration6.setTextColor(getResources().getColor(R.color.calendar_text_color));
                    workedDuration7.setTextColor(getResources().getColor(R.color.calendar_text_color));
                    dateLabel1.setTextColor(getResources().getColor(R.color.calendar_text_color));
                    dateLabel2.setTextColor(getResources().getColor(R.color.calendar_text_color));
                    dateLabel3.setTextColor(getResources().getColor(R.color.calendar_text_color));
                    dateLabel4.setTextColor(getResources().getColor(R.color.calendar_text_color_selected));
                    dateLabel5.setTextColor(getResources().getColor(R.color.calendar_text_color));
                    dateLabel6.setTextColor(getResources().getColor(R.color.calendar_text_color));
                    dateLabel7.setTextColor(getResources().getColor(R.color.calendar_text_color));
                    break;
                case 5:
                    workedDuration1.setTextColor(getResources().getColor(R.color.calendar_text_color));
                    workedDuration2.setTextColor(getResources().getColor(R.color.calendar_text_color));
                    workedDuration3.setTextColor(getResources().getColor(R.color.calendar_text_color));
                    workedDuration4.setTextColor(getResources().getColor(R.color.calendar_text_color));
                    workedDuration5.setTextColor(getResources().getColor(R.color.calendar_text_color_selected));
                    workedDuration6.setTextColor(getResources().getColor(R.color.calendar_text_color));
                    workedDuration7.setTextColor(getResources().getColor(R.color.calendar_text_color));
                    dateLabel1.setTextColor(getResources().getColor(R.color.calendar_text_color));
                    dateLabel2.setTextColor(getResources().getColor(R.color.calendar_text_color));
                    dateLabel3.setTextColor(getResources().getColor(R.color.calendar_text_color));
                    dateLabel4.setTextColor(getResources().getColor(R.color.calendar_text_color));
                    dateLabel5.setTextColor(getResources().getColor(R.color.calendar_text_color_selected));
                    dateLabel6.setTextColor(getResources().getColor(R.color.calendar_text_color));
                    dateLabel7.setTextColor(getResources().getColor(R.color.calendar_text_color));
                    break;
                case 6:
                    workedDuration1.setTextColor(getResources().getColor(R.color.calendar_text_color));
                    workedDuration2.setTextColor(getResources().getColor(R.color.calendar_text_color));
                    workedDuration3.setTextColor(getResources().getColor(R.color.calendar_text_color));
                    workedDuration4.setTextColor(getResources().getColor(R.color.calendar_text_color));
                    workedDuration5.setTextColor(getResources().getColor(R.color.calendar_text_color));
                    workedDuration6.setTextColor(getResources().getColor(R.color.calendar_text_color_selected));
                    workedDuration7.setTextColor(getResources().getColor(R.color.calendar_text_color));
                    dateLabel1.setTextColor(getResources().getColor(R.color.calendar_text_color));
                    dateLabel2.setTextColor(getResources().getColor(R.color.calendar_text_color));
                    dateLabel3.setTextColor(getResources().getColor(R.color.calendar_text_color));
                    dateLabel4.setTextColor(getResources().getColor(R.color.calendar_text_color));
                    dateLabel5.setTextColor(getResources().getColor(R.color.calendar_text_color));
                    dateLabel6.setTextColor(getResources().getColor(R.color.calendar_text_color_selected));
                    dateLabel7.setTextColor(getResources().getColor(R.color.calendar_text_color));
                    break;
                case 7:
                    workedDuration1.setTextColor(getResources().getColor(R.color.calendar_text_color));
                    workedDuration2.setTextColor(getResources().getColor(R.color.calendar_text_color));
                    workedDuration3.setTextColor(getResources().getColor(R.color.calendar_text_color));
                    workedDuration4.setTextColor(getResources().getColor(R.color.calendar_text_color));
                    workedDuration5.setTextColor(getResources().getColor(R.color.calendar_text_color));
                    workedDuration6.setTextColor(getResources().getColor(R.color.calendar_text_color));
                    workedDuration7.setTextColor(getResources().getColor(R.color.calendar_text_color_selected));
                    dateLabel1.setTextColor(getResources().getColor(R.color.calendar_text_color));
                    dateLabel2.setTextColor(getResources().getColor(R.color.calendar_text_color));
                    dateLabel3.setTextColor(getResources().getColor(R.color.calendar_text_color));
                    dateLabel4.setTextColor(getResources().getColor(R.color.calendar_text_color));
                    dateLabel5.setTextColor(getResources().getColor(R.color.calendar_text_color));
                    dateLabel6.setTextColor(getResources().getColor(R.color.calendar_text_color));
                    dateLabel7.setTextColor(getResources().getColor(R.color.calendar_text_color_selected));
                    break;
            }

            // On the current-week page, the duration and date labels after today are greyed,
            // overriding the colours just set. For example, on Thursday only slots 6 and 7 are
            // greyed. Saturday has no case because no day follows it.
            if (AppConstants.currentPage == 4) {
                Calendar now = Calendar.getInstance();
                now.setFirstDayOfWeek(Calendar.SUNDAY);
                switch (now.get(Calendar.DAY_OF_WEEK)) {
                    case Calendar.SUNDAY:
                        workedDuration2.setTextColor(getResources().getColor(R.color.md_blue_grey_100));
                        workedDuration3.setTextColor(getResources().getColor(R.color.md_blue_grey_100));
                        workedDuration4.setTextColor(getResources().getColor(R.color.md_blue_grey_100));
                        workedDuration5.setTextColor(getResources().getColor(R.color.md_blue_grey_100));
                        workedDuration6.setTextColor(getResources().getColor(R.color.md_blue_grey_100));
                        workedDuration7.setTextColor(getResources().getColor(R.color.md_blue_grey_100));
                        dateLabel2.setTextColor(getResources().getColor(R.color.md_blue_grey_100));
                        dateLabel3.setTextColor(getResources().getColor(R.color.md_blue_grey_100));
                        dateLabel4.setTextColor(getResources().getColor(R.color.md_blue_grey_100));
                        dateLabel5.setTextColor(getResources().getColor(R.color.md_blue_grey_100));
                        dateLabel6.setTextColor(getResources().getColor(R.color.md_blue_grey_100));
                        dateLabel7.setTextColor(getResources().getColor(R.color.md_blue_grey_100));
                        break;
                    case Calendar.MONDAY:
                        workedDuration3.setTextColor(getResources().getColor(R.color.md_blue_grey_100));
                        workedDuration4.setTextColor(getResources().getColor(R.color.md_blue_grey_100));
                        workedDuration5.setTextColor(getResources().getColor(R.color.md_blue_grey_100));
                        workedDuration6.setTextColor(getResources().getColor(R.color.md_blue_grey_100));
                        workedDuration7.setTextColor(getResources().getColor(R.color.md_blue_grey_100));
                        dateLabel3.setTextColor(getResources().getColor(R.color.md_blue_grey_100));
                        dateLabel4.setTextColor(getResources().getColor(R.color.md_blue_grey_100));
                        dateLabel5.setTextColor(getResources().getColor(R.color.md_blue_grey_100));
                        dateLabel6.setTextColor(getResources().getColor(R.color.md_blue_grey_100));
                        dateLabel7.setTextColor(getResources().getColor(R.color.md_blue_grey_100));
                        break;
                    case Calendar.TUESDAY:
                        workedDuration4.setTextColor(getResources().getColor(R.color.md_blue_grey_100));
                        workedDuration5.setTextColor(getResources().getColor(R.color.md_blue_grey_100));
                        workedDuration6.setTextColor(getResources().getColor(R.color.md_blue_grey_100));
                        workedDuration7.setTextColor(getResources().getColor(R.color.md_blue_grey_100));
                        dateLabel4.setTextColor(getResources().getColor(R.color.md_blue_grey_100));
                        dateLabel5.setTextColor(getResources().getColor(R.color.md_blue_grey_100));
                        dateLabel6.setTextColor(getResources().getColor(R.color.md_blue_grey_100));
                        dateLabel7.setTextColor(getResources().getColor(R.color.md_blue_grey_100));
                        break;
                    case Calendar.WEDNESDAY:
                        workedDuration5.setTextColor(getResources().getColor(R.color.md_blue_grey_100));
                        workedDuration6.setTextColor(getResources().getColor(R.color.md_blue_grey_100));
                        workedDuration7.setTextColor(getResources().getColor(R.color.md_blue_grey_100));
                        dateLabel5.setTextColor(getResources().getColor(R.color.md_blue_grey_100));
                        dateLabel6.setTextColor(getResources().getColor(R.color.md_blue_grey_100));
                        dateLabel7.setTextColor(getResources().getColor(R.color.md_blue_grey_100));
                        break;
                    case Calendar.THURSDAY:
                        workedDuration6.setTextColor(getResources().getColor(R.color.md_blue_grey_100));
                        workedDuration7.setTextColor(getResources().getColor(R.color.md_blue_grey_100));
                        dateLabel6.setTextColor(getResources().getColor(R.color.md_blue_grey_100));
                        dateLabel7.setTextColor(getResources().getColor(R.color.md_blue_grey_100));
                        break;
                    case Calendar.FRIDAY:
                        workedDuration7.setTextColor(getResources().getColor(R.color.md_blue_grey_100));
                        dateLabel7.setTextColor(getResources().getColor(R.color.md_blue_grey_100));
                        break;
                }
            }

            // Set elsewhere when the user asks to jump to today. It selects today's card on this
            // page, and onDaySelected ignores the click unless this page is current.
            if (TimesheetViewClass.isGoingToToday) {
                switch (Calendar.getInstance().get(Calendar.DAY_OF_WEEK)) {
                    case Calendar.SUNDAY:
                        // The click is skipped when today is already selected, because a click on
                        // the selected card would toggle the swipe panel instead of selecting.
                        if (selectedCard != dayCard1)
                            dayCard1.performClick();
                        break;
                    case Calendar.MONDAY:
                        if (selectedCard != dayCard2)
                            dayCard2.performClick();
                        break;
                    case Calendar.TUESDAY:
                        if (selectedCard != dayCard3)
                            dayCard3.performClick();
                        break;
                    case Calendar.WEDNESDAY:
                        if (selectedCard != dayCard4)
                            dayCard4.performClick();
                        break;
                    case Calendar.THURSDAY:
                        if (selectedCard != dayCard5)
                            dayCard5.performClick();
                        break;
                    case Calendar.FRIDAY:
                        if (selectedCard != dayCard6)
                            dayCard6.performClick();
                        break;
                    case Calendar.SATURDAY:
                        if (selectedCard != dayCard7)
                            dayCard7.performClick();
                        break;
                }
                // Cleared right after use, so the jump happens on one resume only.
                TimesheetViewClass.isGoingToToday = false;

            }
            // Android requires super.onResume from every override, so it is called at the end of
            // the normal path.
            super.onResume();


        } catch (Exception e) {

            // The exception is discarded without logging. super.onResume is still called so the
            // framework's requirement holds on this path too.
            super.onResume();
        }
    }
}
