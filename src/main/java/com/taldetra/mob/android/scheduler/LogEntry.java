/*
 * Holds one parsed line of the scheduler log, filled by EventLog.readLog; toString renders it as
 * "<start time> : <name> #<items> <duration> ms", leaving out end time and status.
 */
package com.taldetra.mob.android.scheduler;

import java.util.Date;

public class LogEntry {

    long startTime;
    long endTime;
    long duration;
    String taskName;
    int status;
    int notificationCount;

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(EventLog.dateFormat.format(new Date(startTime)));
        sb.append(" : ");
        sb.append(taskName);
        sb.append(" #");
        sb.append(notificationCount);
        sb.append(" ");
        sb.append(duration);
        sb.append(" ms");
        return sb.toString();
    }
}
