package calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.junit.Test;

public class CalendarRangeTest {

  private static Date at(int year, int month, int dayOfMonth, int hour) {
    return new GregorianCalendar(year, month, dayOfMonth, hour, 0).getTime();
  }

  @Test
  public void selectionIsADayInsideTheRange() {
    CalendarRange range = new CalendarRange(at(2024, Calendar.MAY, 3, 15), CalendarRange.Mode.WEEK,
        at(2024, Calendar.JANUARY, 1, 10), at(2024, Calendar.DECEMBER, 31, 10));
    assertEquals(at(2024, Calendar.MAY, 3, 0), range.getSelectedDay());

    assertFalse(range.setSelectedDay(at(2024, Calendar.MAY, 3, 20)));   // same day
    assertTrue(range.setSelectedDay(at(2024, Calendar.JUNE, 9, 8)));
    assertEquals(at(2024, Calendar.JUNE, 9, 0), range.getSelectedDay());

    assertTrue(range.setSelectedDay(at(2025, Calendar.MARCH, 1, 0)));
    assertEquals(at(2024, Calendar.DECEMBER, 31, 0), range.getSelectedDay());
    assertTrue(range.setSelectedDay(at(2023, Calendar.MARCH, 1, 0)));
    assertEquals(at(2024, Calendar.JANUARY, 1, 0), range.getSelectedDay());
  }
}
