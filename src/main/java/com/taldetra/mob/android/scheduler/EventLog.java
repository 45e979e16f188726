/*
 * Keeps a tab-separated text log of scheduler runs in the app's private file
 * "taldetra-scheduler.log" and reads it back as LogEntry objects. Each line holds six fields:
 * name, start, end, duration, failure count and item count. logEntry appends one line, but first
 * calls resetLog when the creation time stored in default preferences is more than 14 days old.
 * resetLog truncates the file to a single marker line and stores a new creation time. readLog
 * parses the lines in file order and returns them newest first.
 */
package com.taldetra.mob.android.scheduler;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.LinkedList;
import java.util.List;

public class EventLog {

    /**
     * Shared with LogEntry.toString to format start times, using the default pattern and locale.
     */
    static DateFormat dateFormat = new SimpleDateFormat();

    public static void resetLog(Context context) {

        // The marker line keeps the six-field layout so readLog parses it like any other entry:
        // start and end are both the reset time, and duration, failures and items are 0.
        long time = System.currentTimeMillis();
        StringBuffer sb = new StringBuffer();
        sb.append("Log Reset");
        sb.append("\t");
        sb.append(time);
        sb.append("\t");

        sb.append(time);
        sb.append("\t");

        sb.append(0);
        sb.append("\t");
        sb.append(0);
        sb.append("\t");
        sb.append(0);
        sb.append("\n");

        try {
            // MODE_PRIVATE replaces any existing content, which is what empties the log.
            FileOutputStream fos = context.openFileOutput("taldetra-scheduler.log", Context.MODE_PRIVATE);
            fos.write(sb.toString().getBytes());
            fos.close();
        } catch (Exception e) {
            Log.e("taldetra-scheduler", "Error writing to log file [taldetra-scheduler.log]", e);
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        // Starts the next 14-day window from now.
        editor.putLong("taldetra-scheduler.created", System.currentTimeMillis());
        editor.commit();
    }

    public static void logTask(Context context, TaskProvider provider, long start, long end, ScheduleResult result) {
        logEntry(context, provider.getName(), start, end, result.failures, result.items.size());
    }

    public static void logEntry(Context context, String name, long start, long end, int failures, int items) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // A missing creation time reads as 0, so the age check passes and the very first entry is
        // preceded by a reset.
        long created = prefs.getLong("taldetra-scheduler.created", 0L);

        // the log is reset every 14 days
        if (System.currentTimeMillis() - created > 1209600000L) {
            // 1209600000 ms is 14 × 24 × 3600 × 1000; the reset runs before the append, so the new
            // line is kept.
            resetLog(context);
        }

        Log.d("scheduler-log", name + " took [" + (end - start) + "] notif=" + items + " status=" + failures);
        StringBuffer sb = new StringBuffer();
        sb.append(name);
        sb.append("\t");
        sb.append(start);
        sb.append("\t");
        sb.append(end);
        sb.append("\t");
        sb.append(end - start);
        sb.append("\t");
        sb.append(failures);
        sb.append("\t");
        sb.append(items);
        sb.append("\n");

        try {
            // MODE_APPEND adds to the end of the file and creates the file if it is absent.
            FileOutputStream fos = context.openFileOutput("taldetra-scheduler.log", Context.MODE_APPEND);
            fos.write(sb.toString().getBytes());
            fos.close();
        } catch (Exception e) {
            Log.e("taldetra-scheduler", "Error writing to log file [taldetra-scheduler.log]", e);
        }

    }

    public static List<LogEntry> readLog(Context context) {

        List<LogEntry> list = new LinkedList<LogEntry>();
        try {
            FileInputStream fis = context.openFileInput("taldetra-scheduler.log");
            BufferedReader br = new BufferedReader(new InputStreamReader(fis));
            String line;
            while ((line = br.readLine()) != null) {
                String[] values = line.split("\t");
                LogEntry e = new LogEntry();
                e.taskName = values[0];
                e.startTime = Long.parseLong(values[1]);
                e.endTime = Long.parseLong(values[2]);
                e.duration = Long.parseLong(values[3]);
                e.status = Integer.parseInt(values[4]);
                e.notificationCount = Integer.parseInt(values[5]);
                // Inserting at index 0 reverses the file order, so the most recent line comes
                // first.
                list.add(0, e);
            }
            br.close();

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return list;
    }
}
