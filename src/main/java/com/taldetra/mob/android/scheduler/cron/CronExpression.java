package com.taldetra.mob.android.scheduler.cron;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * One or more five-field cron expressions (minute, hour, day of month, month, day of week) joined
 * by "|". Each list holds one field per expression, in order.
 */
public class CronExpression {

    private final String text;

    public final List<CronField> minutes = new ArrayList<CronField>();

    public final List<CronField> hours = new ArrayList<CronField>();

    final List<CronField> daysOfMonth = new ArrayList<CronField>();

    final List<CronField> months = new ArrayList<CronField>();

    public final List<DayOfWeekField> daysOfWeek = new ArrayList<DayOfWeekField>();

    public CronExpression(String text) {
        this.text = text;
        for (String expression : text.split("\\|")) {
            String[] f = expression.trim().split("\\s+");
            minutes.add(new CronField(f[0], 0, 59));
            hours.add(new CronField(f[1], 0, 23));
            daysOfMonth.add(new CronField(f[2], 1, 31));
            months.add(new CronField(f[3], 1, 12));
            daysOfWeek.add(new DayOfWeekField(f[4]));
        }
    }

    /**
     * The first whole minute after the given time that any of the expressions matches, in the
     * default time zone; -1 when none matches within five years.
     */
    public long getNextTime(long after) {
        long next = -1;
        for (int i = 0; i < minutes.size(); i++) {
            long t = getNextTime(i, after);
            if (t != -1 && (next == -1 || t < next)) {
                next = t;
            }
        }
        return next;
    }

    private long getNextTime(int i, long after) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(after);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        c.add(Calendar.MINUTE, 1);
        int lastYear = c.get(Calendar.YEAR) + 5;
        while (c.get(Calendar.YEAR) <= lastYear) {
            CronField dom = daysOfMonth.get(i);
            DayOfWeekField dow = daysOfWeek.get(i);
            boolean domSet = dom.isSet(c.get(Calendar.DAY_OF_MONTH));
            boolean dowSet = dow.isSet(c.get(Calendar.DAY_OF_WEEK) - 1);
            // as in cron, a day matches either field when both are restricted
            boolean day = dom.any || dow.any ? domSet && dowSet : domSet || dowSet;
            if (!months.get(i).isSet(c.get(Calendar.MONTH) + 1)) {
                c.set(Calendar.DAY_OF_MONTH, 1);
                c.set(Calendar.HOUR_OF_DAY, 0);
                c.set(Calendar.MINUTE, 0);
                c.add(Calendar.MONTH, 1);
            } else if (!day) {
                c.set(Calendar.HOUR_OF_DAY, 0);
                c.set(Calendar.MINUTE, 0);
                c.add(Calendar.DAY_OF_MONTH, 1);
            } else if (!hours.get(i).isSet(c.get(Calendar.HOUR_OF_DAY))) {
                c.set(Calendar.MINUTE, 0);
                c.add(Calendar.HOUR_OF_DAY, 1);
            } else if (!minutes.get(i).isSet(c.get(Calendar.MINUTE))) {
                c.add(Calendar.MINUTE, 1);
            } else {
                return c.getTimeInMillis();
            }
        }
        return -1;
    }

    @Override
    public String toString() {
        return text;
    }
}
