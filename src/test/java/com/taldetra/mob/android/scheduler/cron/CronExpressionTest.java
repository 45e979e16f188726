/*
 * Checks CronExpression.getNextTime on fixed local times in January 2024. The cases cover rolling
 * over to the next day or the next matching weekday, a "|"-joined list in which the earliest next
 * time wins, and 7 and 0 both meaning Sunday in day-of-week fields, including ranges and steps.
 * They also read the parsed hour, minute and day-of-week fields directly.
 */
package com.taldetra.mob.android.scheduler.cron;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;

/** The next-run rules ScheduleManager arms its alarms by. 2024-01-01 was a Monday. */
@RunWith(RobolectricTestRunner.class)
public class CronExpressionTest {

    /**
     * Local time in the default zone, with seconds and milliseconds cleared, so expected values
     * line up with whole minutes.
     */
    private static long at(int day, int hour, int minute) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(2024, Calendar.JANUARY, day, hour, minute);
        return c.getTimeInMillis();
    }

    @Test
    public void nextRunCrossesDayBoundary() {
        CronExpression cron = new CronExpression("*/15 8-20 * * *");
        assertEquals(at(2, 20, 15), cron.getNextTime(at(2, 20, 10)));
        // 20:50 is past the last 15-minute slot in hour 20 (20:45), so the next run is 08:00 the
        // following day.
        assertEquals(at(3, 8, 0), cron.getNextTime(at(2, 20, 50)));
    }

    @Test
    public void nextRunCrossesWeekBoundary() {
        CronExpression cron = new CronExpression("0 8-20/2 * * 1,3");
        assertEquals(at(3, 20, 0), cron.getNextTime(at(3, 18, 0)));
        // Jan 3 is a Wednesday; 20:30 is past its last slot at 20:00, so the next run is Monday
        // Jan 8 at 08:00.
        assertEquals(at(8, 8, 0), cron.getNextTime(at(3, 20, 30)));
    }

    @Test
    public void earliestExpressionOfListWins() {
        // as the settings screen writes time slots, its spacing included
        CronExpression cron = new CronExpression("30 18 * * 1|0  9 * * 1");
        // At Monday 08:00 the 09:00 expression comes before 18:30; at 19:00 both have passed, so
        // the next run is Monday Jan 15 at 09:00.
        assertEquals(at(8, 9, 0), cron.getNextTime(at(8, 8, 0)));
        assertEquals(at(15, 9, 0), cron.getNextTime(at(8, 19, 0)));
        assertEquals("9", cron.hours.get(1).getValue());
        assertEquals("30", cron.minutes.get(0).getValue());
    }

    @Test
    public void sevenIsSunday() {
        assertEquals(at(7, 9, 0), new CronExpression("0 9 * * 7").getNextTime(at(5, 10, 0)));
        DayOfWeekField weekend = new CronExpression("0 9 * * 5-7").daysOfWeek.get(0);
        // The range 5-7 covers Friday to Sunday, and Sunday is set as both 7 and 0.
        assertTrue(weekend.isSet(0) && weekend.isSet(7) && weekend.isSet(6));
        assertFalse(weekend.isSet(4));
        DayOfWeekField even = new CronExpression("0 9 * * */2").daysOfWeek.get(0);
        assertTrue(even.isSet(7) && even.isSet(2));
        assertFalse(even.isSet(1));
    }
}
