package com.taldetra.mob.android.scheduler.cron;

/**
 * One field of a cron expression: a comma list of "*", "a" or "a-b", each optionally followed
 * by a step "/n". getValue() gives the field's text back.
 */
public class CronField {

    private final String value;

    final boolean any;

    final boolean[] set;

    CronField(String value, int min, int max) {
        this.value = value;
        this.any = "*".equals(value);
        this.set = new boolean[max + 1];
        for (String item : value.split(",")) {
            int step = 1;
            int slash = item.indexOf('/');
            if (slash >= 0) {
                step = Integer.parseInt(item.substring(slash + 1));
                item = item.substring(0, slash);
            }
            int from;
            int to;
            if ("*".equals(item)) {
                from = min;
                to = max;
            } else if (item.indexOf('-') > 0) {
                from = Integer.parseInt(item.substring(0, item.indexOf('-')));
                to = Integer.parseInt(item.substring(item.indexOf('-') + 1));
            } else {
                from = Integer.parseInt(item);
                // "a/n" runs from a to the field's end
                to = slash >= 0 ? max : from;
            }
            for (int i = from; i <= to; i += step) {
                set[i] = true;
            }
        }
    }

    public String getValue() {
        return value;
    }

    public boolean isSet(int n) {
        return n >= 0 && n < set.length && set[n];
    }
}
