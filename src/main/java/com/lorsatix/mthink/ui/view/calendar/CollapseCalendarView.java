/*
 * Builds its whole UI in code: a header, a row of weekday names, and a container whose week rows
 * are thrown away and rebuilt on every render. Two paths feed render: refresh re-anchors the shown
 * period on the range's selected day, while move steps it by one week or month without touching
 * the selection. The range owns the selected day and the min and max limits; this view reads them
 * and writes only the selection, when a day is tapped.
 */
package com.lorsatix.mthink.ui.view.calendar;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorsatix.mthink.ui.view.calendar.widget.DayView;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import app.util.AppUtils;
import calendar.CalendarRange;

/**
 * A calendar that shows either the week (collapsed) or the month (expanded) around the selected
 * day of its {@link CalendarRange}. A header holds the month title, which toggles between the two,
 * and buttons to the previous and next week or month within the range's first and last day.
 * Weeks start on Sunday. A tap on a day in range selects it in the range and tells the listener;
 * the listener also says which days have events, which get a dot.
 */
public class CollapseCalendarView extends LinearLayout {

    public interface Listener {
        boolean hasEvents(Date date);

        void onDateSelected(Date date);
    }

    private static final int DAYS_PER_WEEK = 7;

    private final TextView titleText;
    private final TextView prevButton;
    private final TextView nextButton;
    private final LinearLayout weeksLayout;
    /**
     * Year and month number only, formatted with the default locale.
     */
    private final SimpleDateFormat titleFormat = new SimpleDateFormat("yyyy.MM", Locale.getDefault());

    private CalendarRange range;
    private Listener listener;
    /**
     * True shows the whole month (expanded), false a single week (collapsed).
     */
    private boolean monthMode;
    /** First day of the week or month shown. */
    private final Calendar shown = Calendar.getInstance();

    public CollapseCalendarView(Context context) {
        this(context, null);
    }

    public CollapseCalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);

        LinearLayout header = new LinearLayout(context);
        header.setGravity(Gravity.CENTER_VERTICAL);
        prevButton = headerText(context, "\u2039");
        titleText = headerText(context, "");
        titleText.setTypeface(Typeface.DEFAULT_BOLD);
        nextButton = headerText(context, "\u203A");
        header.addView(prevButton, new LayoutParams(dp(48), dp(48)));
        header.addView(titleText, new LayoutParams(0, dp(48), 1f));
        header.addView(nextButton, new LayoutParams(dp(48), dp(48)));
        addView(header, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        prevButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                move(-1);
            }
        });
        nextButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                move(1);
            }
        });
        titleText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // refresh re-anchors on the selected day, so toggling also drops any prev/next
                // browsing.
                monthMode = !monthMode;
                refresh();
            }
        });

        LinearLayout names = new LinearLayout(context);
        // The returned array is indexed by Calendar's weekday constants, so SUNDAY..SATURDAY serve
        // as indices, in the same Sunday-first order as the grid.
        String[] weekdays = new DateFormatSymbols().getShortWeekdays();
        for (int day = Calendar.SUNDAY; day <= Calendar.SATURDAY; day++) {
            TextView name = new TextView(context);
            name.setGravity(Gravity.CENTER);
            name.setText(weekdays[day]);
            names.addView(name, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        }
        addView(names, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        weeksLayout = new LinearLayout(context);
        weeksLayout.setOrientation(VERTICAL);
        addView(weeksLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void setListener(Listener listener) {
        this.listener = listener;
        // Redraws so event dots come from the new listener.
        refresh();
    }

    /** Shows the range around its selected day, in the range's mode. */
    public void setRange(CalendarRange range) {
        this.range = range;
        // A null range leaves week mode set and makes refresh draw nothing.
        this.monthMode = range != null && range.getMode() == CalendarRange.Mode.MONTH;
        refresh();
    }

    public Date getSelectedDate() {
        return range != null ? range.getSelectedDay() : null;
    }

    /** Shows the week or month of the range's selected day again, with its selection and event dots. */
    public void refresh() {
        if (range == null) {
            return;
        }
        Date selected = range.getSelectedDay();
        // Without a selected day, the previously shown date is re-aligned instead; at first that
        // is the time the view was created.
        if (selected != null) {
            shown.setTime(selected);
        }
        alignShown();
        render();
    }

    private void alignShown() {
        startOfDay(shown);
        if (monthMode) {
            shown.set(Calendar.DAY_OF_MONTH, 1);
        } else {
            // E.g. a Wednesday (DAY_OF_WEEK 4) moves back 3 days to Sunday (1).
            shown.add(Calendar.DAY_OF_MONTH, Calendar.SUNDAY - shown.get(Calendar.DAY_OF_WEEK));
        }
    }

    /** Shows the previous (-1) or next (+1) week or month, unless it lies wholly outside the range. */
    private void move(int step) {
        if (range == null) {
            return;
        }
        Calendar next = (Calendar) shown.clone();
        // shown is already a Sunday or a 1st, so adding one unit keeps it aligned.
        next.add(monthMode ? Calendar.MONTH : Calendar.WEEK_OF_YEAR, step);
        Calendar end = (Calendar) next.clone();
        end.add(monthMode ? Calendar.MONTH : Calendar.WEEK_OF_YEAR, 1);
        Date min = range.getMinDate();
        Date max = range.getMaxDate();
        // The step is refused only when the new period starts after max or ends on or before min;
        // a period that merely overlaps the range is shown, with its outside days disabled.
        if ((max != null && next.getTime().after(max)) || (min != null && !end.getTime().after(min))) {
            return;
        }
        // The selection is unchanged, so the next refresh jumps back to it.
        shown.setTime(next.getTime());
        render();
    }

    private void render() {
        // In week mode the title follows the Wednesday: its month holds at least four of the
        // week's seven days, so a week spanning two months takes the majority month.
        titleText.setText(titleFormat.format(monthMode ? shown.getTime() : middleOfWeek()));
        weeksLayout.removeAllViews();

        Calendar day = (Calendar) shown.clone();
        // Month mode backs up from the 1st to the Sunday on or before it; in week mode shown is
        // already a Sunday and this adds 0.
        day.add(Calendar.DAY_OF_MONTH, Calendar.SUNDAY - day.get(Calendar.DAY_OF_WEEK));
        int month = shown.get(Calendar.MONTH);
        Calendar today = Calendar.getInstance();
        startOfDay(today);
        Calendar selected = null;
        if (range.getSelectedDay() != null) {
            selected = Calendar.getInstance();
            selected.setTime(range.getSelectedDay());
            startOfDay(selected);
        }

        // Week mode draws one row. Month mode adds rows until the day after a row's Saturday
        // leaves the month: a 31-day month starting on Saturday needs 6 rows, a 28-day one
        // starting on Sunday needs 4, and a month ending on Saturday gets no trailing row.
        do {
            LinearLayout week = new LinearLayout(getContext());
            for (int i = 0; i < DAYS_PER_WEEK; i++) {
                week.addView(dayCell(day, month, today, selected), new LayoutParams(0, dp(48), 1f));
                day.add(Calendar.DAY_OF_MONTH, 1);
            }
            weeksLayout.addView(week, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        } while (monthMode && day.get(Calendar.MONTH) == month);
    }

    private View dayCell(Calendar day, int month, Calendar today, Calendar selected) {
        final Date date = day.getTime();
        Cell cell = new Cell(getContext());
        cell.setText(String.valueOf(day.get(Calendar.DAY_OF_MONTH)));
        cell.setDayOfWeek(day.get(Calendar.DAY_OF_WEEK));
        // Exact millisecond equality works only because day, today and selected were all
        // normalised the same way.
        cell.setCurrent(day.getTimeInMillis() == today.getTimeInMillis());
        cell.setSelected(selected != null && day.getTimeInMillis() == selected.getTimeInMillis());
        // In month mode, leading and trailing days of neighbouring months are shown but disabled.
        boolean enabled = inRange(date) && (!monthMode || day.get(Calendar.MONTH) == month);
        cell.setEnabled(enabled);
        // hasEvents is asked for every cell on every render, in range or not: 7 calls a week, 28
        // to 42 a month.
        cell.setEvent(listener != null && listener.hasEvents(date));
        if (enabled) {
            cell.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The selection is stored in the range first, so refresh re-renders around it
                    // before the listener hears of it; the tapped cell itself is replaced by that
                    // render.
                    range.setSelectedDay(date);
                    refresh();
                    if (listener != null) {
                        listener.onDateSelected(date);
                    }
                }
            });
        }
        return cell;
    }

    private boolean inRange(Date date) {
        Calendar min = null;
        // Only min is moved to its day start, so a min with a time of day still admits its own
        // day; a day passes max when its start is not after max, so max's own day counts too.
        if (range.getMinDate() != null) {
            min = Calendar.getInstance();
            min.setTime(range.getMinDate());
            startOfDay(min);
        }
        return (min == null || !date.before(min.getTime())) && (range.getMaxDate() == null || !date.after(range.getMaxDate()));
    }

    private Date middleOfWeek() {
        Calendar middle = (Calendar) shown.clone();
        // shown is a Sunday here, so adding 3 gives the Wednesday.
        middle.add(Calendar.DAY_OF_MONTH, 3);
        return middle.getTime();
    }

    private static void startOfDay(Calendar calendar) {
        AppUtils.getDayStart(calendar, calendar.getTimeInMillis());
    }

    private TextView headerText(Context context, String text) {
        TextView view = new TextView(context);
        view.setGravity(Gravity.CENTER);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        view.setText(text);
        return view;
    }

    private int dp(int value) {
        // E.g. density 2.625 turns 48 into 126 pixels.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /** A day cell built in code: DayView sets itself up when inflation finishes, so that is done here. */
    private static class Cell extends DayView {
        Cell(Context context) {
            super(context, null);
            onFinishInflate();
        }
    }
}
