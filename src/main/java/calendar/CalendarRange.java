/*
 * Holds a date range, a selected day and a week or month mode. Every date is reduced to the start
 * of its day by dayOf before it is stored or compared, so equality and before/after work on whole
 * days, and clamp keeps the selection inside the range.
 */
package calendar;

import app.util.AppUtils;

import java.util.Calendar;
import java.util.Date;

/**
 * What a CollapseCalendarView shows: the selectable days from minDate to maxDate, the selected
 * day, and whether one week or the whole month is open. Days are kept as the midnight that starts
 * them. The getters are for the view.
 */
public class CalendarRange {

    public enum Mode { WEEK, MONTH }

    private final Date minDate;
    private final Date maxDate;
    private Mode mode;
    private Date selectedDay;

    public CalendarRange(Date selected, Mode mode, Date minDate, Date maxDate) {
        this.minDate = dayOf(minDate);
        this.maxDate = dayOf(maxDate);
        this.mode = mode;
        this.selectedDay = clamp(dayOf(selected));
    }

    /**
     * Selects the day of date, moved into the range if it lies outside. Returns whether the
     * selection changed.
     */
    public boolean setSelectedDay(Date date) {
        Date day = clamp(dayOf(date));
        // Both sides are day starts, so two times of the same day count as no change.
        if (day.equals(selectedDay)) {
            return false;
        }
        selectedDay = day;
        return true;
    }

    public Date getSelectedDay() {
        return selectedDay;
    }

    public Mode getMode() {
        return mode;
    }

    public Date getMinDate() {
        return minDate;
    }

    public Date getMaxDate() {
        return maxDate;
    }

    /**
     * With a range from the 5th to the 20th of a month, for example, the 1st becomes the 5th and
     * the 25th becomes the 20th.
     */
    private Date clamp(Date day) {
        if (day.before(minDate)) {
            return minDate;
        }
        return day.after(maxDate) ? maxDate : day;
    }

    private static Date dayOf(Date date) {
        return new Date(AppUtils.getDayStart(Calendar.getInstance(), date.getTime()));
    }
}
