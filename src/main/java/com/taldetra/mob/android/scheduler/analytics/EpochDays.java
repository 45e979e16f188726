package com.taldetra.mob.android.scheduler.analytics;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Counts whole calendar days since 2000-01-01, taking the date as seen in the default time zone,
 * so a new local day always gives the next number.
 */
public class EpochDays {

    public static int daysSince2000(Date date) {
        Calendar local = Calendar.getInstance();
        local.setTime(date);
        // The local calendar date is placed at UTC midnight, where every day has 86400000 ms.
        Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        utc.clear();
        utc.set(2000, Calendar.JANUARY, 1);
        long base = utc.getTimeInMillis();
        utc.set(local.get(Calendar.YEAR), local.get(Calendar.MONTH), local.get(Calendar.DATE));
        return (int) ((utc.getTimeInMillis() - base) / 86400000L);
    }
}
