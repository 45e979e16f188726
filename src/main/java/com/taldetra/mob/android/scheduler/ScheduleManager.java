/*
 * Stores all task state in the default preferences under keys prefixed "taldetra-scheduler." and
 * turns each task's cron into its next alarm time. schedule adds the task name to a ";"-terminated
 * list, then either cancels a disabled or cancelled task's alarm or arms its next cron match.
 * onBoot, onNewSession and onNetworkAvailable walk that list to re-arm or rerun tasks.
 * openSettings and handleResult pass a task's cron and flags through SchedulerPreferenceActivity
 * into saveTask, which reschedules.
 */
package com.taldetra.mob.android.scheduler;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.taldetra.mob.android.scheduler.cron.CronExpression;
import com.taldetra.mob.android.scheduler.ui.SchedulerPreferenceActivity;

/**
 * Keeps the saved tasks (their cron, enabled flag, last success and failure) in the default
 * preferences and arms one AlarmManager alarm per task. The alarm is a broadcast to
 * SchedulerReceiver, which starts ScheduledService.
 */
public class ScheduleManager {

    /**
     * The schedule SchedulerPreferenceActivity shows for a task with none saved.
     */
    private static final String DEFAULT_CRON = "0 8-20/2 * * *";

    /**
     * Notification switches copied by saveTask; when notification types are given, each is stored
     * per type as flag + "." + type instead.
     */
    private static final String[] FLAGS = {"cron.statusBar", "cron.vibrate", "cron.led", "cron.sound"};

    private static final ScheduleManager instance = new ScheduleManager();

    public static ScheduleManager getInstance() {
        return instance;
    }

    private static SharedPreferences prefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * The saved task classes, each followed by ";".
     */
    private static String[] getTaskClasses(Context context) {
        String tasks = prefs(context).getString("taldetra-scheduler.tasks", "");
        // split drops the trailing empty item after the last ";", so "a;b;" gives [a, b].
        return tasks.length() == 0 ? new String[0] : tasks.split(";");
    }

    private static String getCron(Context context, String taskClass) {
        return prefs(context).getString("taldetra-scheduler.cron." + taskClass, DEFAULT_CRON);
    }

    private static PendingIntent getAlarmIntent(Context context, String taskClass, String cron, int retryCount, int flags) {
        Intent intent = new Intent(context, SchedulerReceiver.class);
        intent.putExtra("taskClass", taskClass);
        intent.putExtra("cron", cron);
        intent.putExtra("retryCount", retryCount);
        // The request code is the name's hash and extras take no part in matching, so each task
        // has one PendingIntent whatever cron or retry count is passed, and FLAG_NO_CREATE lookups
        // find it.
        return PendingIntent.getBroadcast(context, taskClass.hashCode(), intent, flags);
    }

    /**
     * Arms the task's one alarm at the given time, replacing the one armed before.
     */
    private static void arm(Context context, String taskClass, String cron, long time, int retryCount) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // The alarm is one-shot: nothing fires again unless arm runs again.
        am.set(AlarmManager.RTC_WAKEUP, time, getAlarmIntent(context, taskClass, cron, retryCount, PendingIntent.FLAG_UPDATE_CURRENT));
        // onNewSession compares this stored time with the clock to tell a passed alarm from a
        // pending one.
        prefs(context).edit().putLong("taldetra-scheduler.next." + taskClass, time).commit();
        Log.i("taldetra-scheduler", "Task [" + taskClass + "] armed at [" + time + "]");
    }

    public void schedule(Context context, WorkRequest request, long delay) {
        SharedPreferences prefs = prefs(context);
        String tasks = prefs.getString("taldetra-scheduler.tasks", "");
        // The leading ";" makes only whole names match: with tasks "x.Foo;", name "Foo" is not
        // found inside "x.Foo" and is appended as its own entry.
        if (!(";" + tasks).contains(";" + request.name + ";")) {
            prefs.edit().putString("taldetra-scheduler.tasks", tasks + request.name + ";").commit();
        }
        String cron = getCron(context, request.name);
        if (!request.isEnabled() || request.cancelled) {
            // FLAG_NO_CREATE returns the existing PendingIntent or null, so nothing is created
            // just to cancel it; cancelling the PendingIntent too makes later lookups return null.
            PendingIntent pi = getAlarmIntent(context, request.name, cron, 0, PendingIntent.FLAG_NO_CREATE);
            if (pi != null) {
                ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).cancel(pi);
                pi.cancel();
            }
            prefs.edit().remove("taldetra-scheduler.next." + request.name).commit();
            return;
        }
        // With DEFAULT_CRON, delay 0 at 09:30 gives 10:00. A result of -1 arms nothing and leaves
        // any earlier alarm in place.
        long next = new CronExpression(cron).getNextTime(System.currentTimeMillis() + delay);
        if (next != -1) {
            arm(context, request.name, cron, next, 0);
        }
    }

    public WorkRequest getWorkRequest(Context context, String taskClass) {
        WorkRequest request = new WorkRequest(taskClass, taskClass, true);
        request.setEnabled(prefs(context).getBoolean("taldetra-scheduler.enabled." + taskClass, true));
        return request;
    }

    public void saveTask(Context context, Intent intent) {
        String taskClass = intent.getStringExtra("task.class");
        SharedPreferences.Editor editor = prefs(context).edit();
        // A missing cron extra puts null, which SharedPreferences treats as a removal, so getCron
        // falls back to DEFAULT_CRON.
        editor.putString("taldetra-scheduler.cron." + taskClass, intent.getStringExtra("cron"));
        editor.putBoolean("taldetra-scheduler.enabled." + taskClass, intent.getBooleanExtra("cron.enabled", true));
        String[] types = intent.getStringArrayExtra("notificationTypes");
        for (String flag : FLAGS) {
            // Only switches present as extras are written, so absent ones keep their stored
            // values.
            if (types == null && intent.hasExtra(flag)) {
                editor.putBoolean(flag, intent.getBooleanExtra(flag, false));
            }
            for (int i = 0; types != null && i < types.length; i++) {
                String key = flag + "." + types[i];
                if (intent.hasExtra(key)) {
                    editor.putBoolean(key, intent.getBooleanExtra(key, false));
                }
            }
        }
        editor.commit();
        // Delay 0 applies the new cron, or the cancellation, at once.
        schedule(context, getWorkRequest(context, taskClass), 0L);
    }

    public void runTask(Context context, Class<? extends TaskProvider> taskClass, long delay) {
        runTask(context, taskClass.getName(), delay);
    }

    private void runTask(Context context, String taskClass, long delay) {
        // A positive delay replaces the task's cron alarm with a one-off at now + delay; otherwise
        // the receiver gets the broadcast at once, with no retryCount extra.
        if (delay > 0) {
            arm(context, taskClass, getCron(context, taskClass), System.currentTimeMillis() + delay, 0);
        } else {
            Intent intent = new Intent(context, SchedulerReceiver.class);
            intent.putExtra("taskClass", taskClass);
            intent.putExtra("cron", getCron(context, taskClass));
            context.sendBroadcast(intent);
        }
    }

    public void scheduleRetry(Context context, String taskClass, String cron, long delay, int retryCount) {
        arm(context, taskClass, cron, System.currentTimeMillis() + delay, retryCount);
    }

    public void recordSuccess(Context context, String taskClass, long time) {
        prefs(context).edit().putLong("taldetra-scheduler.success." + taskClass, time).commit();
    }

    public void recordFailure(Context context, String taskClass, long time) {
        prefs(context).edit().putLong("taldetra-scheduler.failure." + taskClass, time).commit();
    }

    public void onBoot(Context context) {
        for (String taskClass : getTaskClasses(context)) {
            WorkRequest request = getWorkRequest(context, taskClass);
            // AlarmManager alarms do not survive a reboot, so each enabled task is re-armed from
            // now.
            if (request.isEnabled()) {
                schedule(context, request, 0L);
            }
        }
    }

    /**
     * Arms the enabled tasks whose alarm is gone (its intent cancelled, as a force stop does) or
     * has passed without arming the next.
     */
    public void onNewSession(Context context) {
        for (String taskClass : getTaskClasses(context)) {
            WorkRequest request = getWorkRequest(context, taskClass);
            // Pending needs both the PendingIntent and a stored next time still ahead; a missing
            // next key reads as 0, which never is.
            boolean pending = getAlarmIntent(context, taskClass, getCron(context, taskClass), 0, PendingIntent.FLAG_NO_CREATE) != null
                    && prefs(context).getLong("taldetra-scheduler.next." + taskClass, 0L) > System.currentTimeMillis();
            if (request.isEnabled() && !pending) {
                schedule(context, request, 0L);
            }
        }
    }

    public void onNetworkAvailable(Context context) {
        SharedPreferences prefs = prefs(context);
        for (String taskClass : getTaskClasses(context)) {
            // Both times default to 0, so a task with no recorded failure is not rerun.
            if (prefs.getLong("taldetra-scheduler.failure." + taskClass, 0L) > prefs.getLong("taldetra-scheduler.success." + taskClass, 0L)) {
                runTask(context, taskClass, 0L);
            }
        }
    }

    public void openSettings(Activity activity, Class<? extends TaskProvider> taskClass) {
        String name = taskClass.getSimpleName();
        try {
            // If the TaskProvider cannot be instantiated, the simple class name stays as the
            // display name.
            name = taskClass.newInstance().getName();
        } catch (Exception e) {
            Log.w("taldetra-scheduler", "Cannot make [" + taskClass + "] for its name", e);
        }
        Intent intent = new Intent(activity, SchedulerPreferenceActivity.class);
        intent.putExtra("cron", getCron(activity, taskClass.getName()));
        intent.putExtra("cron.enabled", getWorkRequest(activity, taskClass.getName()).isEnabled());
        intent.putExtra("task.class", taskClass.getName());
        intent.putExtra("task.name", name);
        // NotificationHistoryActivity.onActivityResult hands this request code's result back
        activity.startActivityForResult(intent, 919817235);
    }

    /**
     * data needs a task.class extra, since it keys every value saveTask stores.
     */
    public void handleResult(Activity activity, Intent data) {
        saveTask(activity, data);
    }
}
