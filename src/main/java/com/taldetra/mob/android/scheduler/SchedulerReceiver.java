/*
 * Handles every broadcast the scheduler registers: boot, clock and time-zone changes, connectivity
 * changes, notification clicks and alarms. The branch is chosen by action, and unmatched actions
 * are split by extras. An intent with "message.task.id" is a click from a notification built by
 * ScheduledService; one with "taskClass" is an alarm that starts ScheduledService.
 */
package com.taldetra.mob.android.scheduler;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;

import com.taldetra.mob.android.scheduler.analytics.AnalyticsTracker;

/**
 * The @SchedulerReceiver is the entry point for the alarm manager
 *
 */
public class SchedulerReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
            // restart/scheduler
            Log.i("taldetra-scheduler", "starting OnBootReceiver " + intent.getAction());
            AnalyticsTracker.saveBootTimes(context, true);
            // Boot is reported to analytics and handed to ScheduleManager.onBoot.
            ScheduleManager.getInstance().onBoot(context);
        } else if (Intent.ACTION_TIME_CHANGED.equals(action)
                || Intent.ACTION_TIMEZONE_CHANGED.equals(action)
                || Intent.ACTION_DATE_CHANGED.equals(action)) {
            long currentTimeMillis = System.currentTimeMillis();
            long elapsedRealtime = SystemClock.elapsedRealtime();
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            // The reference pair is read into locals before saveBootTimes runs below, so the shift
            // is computed from the previous reference.
            long prefCurrentTimeMillis = prefs.getLong("BootReceiverSchedulerManager.currentTimeMillis", 0L);
            long prefElapsedRealtime = prefs.getLong("BootReceiverSchedulerManager.elapsedRealtime", 0L);
            // Without a stored reference nothing is adjusted.
            if (prefCurrentTimeMillis != 0L) {
                // ok.  We have a reference.
                long diffElapsedRealtime = prefElapsedRealtime - elapsedRealtime;
                // Stored timestamps are shifted only when the elapsed-time difference is at least
                // 10 seconds; smaller differences leave them as they are.
                if (Math.abs(diffElapsedRealtime) >= 10000L) {
                    // ok.  That's strange.  The time has changed and elapsedRealtime has not changed according to it.
                    AnalyticsTracker.saveBootTimes(context, true);
                    // shift it.
                    long expectedCurrentTimeMillis = elapsedRealtime - prefElapsedRealtime + prefCurrentTimeMillis;
                    // Example: stored wall time 1000000 with elapsed 50000; now elapsed 80000 and
                    // wall time 4630000. The expected time is 1030000, so the shift is 3600000,
                    // and both analytics timestamps move forward one hour.
                    long timeshift = currentTimeMillis - expectedCurrentTimeMillis;

                    long installtime = prefs.getLong("taldetra.analytics.installts", 0L);
                    long sessionstartts = prefs.getLong("taldetra.analytics.sessionts", 0L);
                    // Shifting happens only when an install timestamp exists; the session
                    // timestamp is shifted alongside it even if it is 0.
                    if (installtime != 0L) {
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putLong("taldetra.analytics.installts", installtime + timeshift);
                        editor.putLong("taldetra.analytics.sessionts", sessionstartts + timeshift);
                        editor.commit();
                    }
                }
            }
        } else if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            String oldNetworkState = prefs.getString("app_network_state", "unknown");
            // Same comparison as NetworkChangeReceiver.onReceive: the changed label is saved, and
            // only a move out of unknown calls onNetworkAvailable.
            String currentNetworkState = NetworkChangeReceiver.getNetworkState(context);
            if (!currentNetworkState.equals(oldNetworkState)) {
                // change network state
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("app_network_state", currentNetworkState);
                editor.commit();

                Log.i("taldetra", "Network changed from '" + oldNetworkState + "' to '" + currentNetworkState + "'");

                if (!"unknown".equals(currentNetworkState) && "unknown".equals(oldNetworkState)) {
                    // we got signal back
                    ScheduleManager.getInstance().onNetworkAvailable(context);
                }
            }
        } else {
            String taskId = intent.getStringExtra("message.task.id");
            if ( taskId != null ) {
                // The click is counted before the intent is checked, so it is counted even when
                // nothing opens.
                AnalyticsTracker.onNotificationClick(context, taskId);
                
                Intent clickIntent = (Intent) intent.getParcelableExtra("message.intent");
                if (clickIntent != null) {
                    // user clicked the notification; the receiver is not exported, so only this
                    // app (its notification) and the system reach here
                    if (!"taldetra-scheduler.nothing".equals(clickIntent.getAction())) {
                        // not nothing.  Open the activity in the context set
                        clickIntent.setFlags(clickIntent.getFlags()
                                & ~(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
                        // Starting an activity from a receiver's context needs
                        // FLAG_ACTIVITY_NEW_TASK.
                        clickIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(clickIntent);
                    }
                } else {
                    Log.i("taldetra-scheduler", "Nothing to do with this notification");
                }
            }
            else {
                // its the alarm manager calling - lets run the service!
                String taskClass = intent.getStringExtra("taskClass");
                // An intent with neither a task id nor a task class is ignored.
                if (taskClass != null) {
                    Log.i("taldetra-scheduler", "Time to run the Scheduler Service:" + taskClass);
                    // The static lock is taken before startService, and all extras are copied so
                    // the service receives taskClass, cron and retryCount.
                    WakefulIntentService.acquireStaticLock(context);
                    Intent service = new Intent(context, ScheduledService.class);
                    service.putExtras(intent.getExtras());
                    context.startService(service);
                }
            }

        }

    }
}
