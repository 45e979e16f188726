package com.taldetra.mob.android.scheduler.cron;

/**
 * The day-of-week field: 0 and 7 are Sunday, 1 is Monday ... 6 is Saturday.
 */
public class DayOfWeekField extends CronField {

    DayOfWeekField(String value) {
        super(value, 0, 7);
        if (set[7]) {
            set[0] = true;
        }
    }

    @Override
    public boolean isSet(int day) {
        return super.isSet(day == 7 ? 0 : day);
    }
}
