/*
 * Runs one scheduled TaskProvider in the background and turns its result into notifications. A
 * "save" intent is handed to ScheduleManager.saveTask; any other intent names a provider class and
 * a cron. The provider is loaded by name and run, and its timing goes to EventLog. Each returned
 * NotificationTask is saved as a history record and, unless disabled, posted with settings taken
 * from preferences or from the task. Old history is pruned, success or failure is recorded with
 * ScheduleManager, and a retry or the next regular run is scheduled. Start and end broadcasts
 * bracket every run.
 */
package com.taldetra.mob.android.scheduler;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.taldetra.mob.android.scheduler.analytics.AnalyticsTracker;
import com.taldetra.mob.android.scheduler.database.SchedulerDatabase;
import com.taldetra.mob.android.scheduler.database.notification.NotificationRecord;
import com.taldetra.mob.android.scheduler.ui.ActivityChecker;
import com.taldetra.mob.android.scheduler.ui.TimeFormatter;

/**
 * A @ScheduledService is the actual process that calls the TaskProvider implementations and
 * handles errors / retries. It's called by the alarm manager, runs in background and then shows the
 * notifications - see WakeFulIntentService for more about background processing.
 */
public class ScheduledService extends WakefulIntentService {

    /**
     * Set in doWork before any task is saved, and read by saveTask to decide whether records are
     * written.
     */
    private boolean historyActivityAvailable = false;

    public ScheduledService() {
        super(ScheduledService.class.getName());
    }

    public ScheduledService(String name) {
        super(name);
    }

    /**
     * The parent is saved first so its recordId exists before the children use it as their group
     * id; only the parent's click intent is returned.
     */
    private Intent saveTree(SQLiteDatabase db, NotificationTask task) {
        Intent i = saveTask(db, task, null);
        if (task.getSubTasks() != null) {
            // the parent notification's action is prevailing
            for (NotificationTask subTask : task.getSubTasks()) {
                saveTask(db, subTask, task.recordId);
            }
        }
        return i;
    }

    /**
     * Builds the history record and the click intent for one task. The intent comes from the
     * payload bytes when present, otherwise from activityClass with its flags and extras,
     * otherwise from the placeholder action "taldetra-scheduler.nothing" that SchedulerReceiver
     * ignores on click. The intent is returned even when history is off and nothing is saved.
     */
    private Intent saveTask(SQLiteDatabase db, NotificationTask task, Long parentId) {
        Intent i = null;
        NotificationRecord n = new NotificationRecord();
        n.setTitle(task.getTitle());
        n.setText(task.getText());
        n.setNotificationType(task.getType());
        n.setBgColor(task.color);
        n.setCreated(task.getTime());

        // Resource ids are stored as names, and only when positive.
        if (task.getIconResId() > 0) {

            String iconPath = getResources().getResourceName(task.getIconResId());
            n.setMainIconPath(iconPath);
        }

        if (task.getFlagResId() > 0) {
            String flagPath = getResources().getResourceName(task.getFlagResId());
            n.setSmallIconPath(flagPath);
        }

        // Payload bytes are stored as they are and also decoded to serve as the click intent.
        if (task.getPayload() != null && task.getPayload().length > 0) {
            n.setIntent(task.getPayload());
            i = NotificationRecord.bytesToIntent(task.getPayload());
        }
        else {
            if (task.activityClass != null) {
                i = new Intent(this, task.activityClass);
                i.addFlags(task.intentFlags);
                if (task.extras != null) {
                    i.putExtras(task.extras);
                }
            }
            else {
                i = new Intent("taldetra-scheduler.nothing");
            }
            n.setIntent(NotificationRecord.intentToBytes(i));
        }


        if (parentId != null) {
            n.setGroupId(parentId);
        }

        // Without the history activity no record is written and recordId stays as it was.
        if (historyActivityAvailable) {
            task.recordId = n.save(db);
        }
        return i;
    }

    /**
     * Returns early without scheduling the next run on a null result and on the WAIT_FIX,
     * WAIT_EXPONENTIAL and ABORT policies. It does schedule the next run after success, after
     * CONTINUE_NO_RETRY, and after an exception caught below.
     */
    @Override
    protected void doWork(Intent intent) {

        if (intent.getBooleanExtra("save", false)) {
            // re-saving the tasks carried by the intent
            ScheduleManager.getInstance().saveTask(this, intent);
        } else {
            // notifying

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            // The extras also carry retryCount, which the exponential retry reads later.
            String taskClass = intent.getExtras().getString("taskClass");
            String cron = intent.getExtras().getString("cron");

            Log.i("taldetra-scheduler", "Ready to run [" + taskClass + "] with cron [" + cron + "]");
            try {

                // opening the shared handle does not create the file
                SchedulerDatabase.createDatabaseIfMissing(this);
                SQLiteDatabase db = SchedulerDatabase.getInstance(this);
                // Listeners can follow a specific task or any task; the matching end broadcasts
                // are sent in finally, so they go out even on early return or exception.
                sendBroadcast(new Intent("taldetra.start." + taskClass));
                sendBroadcast(new Intent("taldetra.start.ANY"));

                long start = System.currentTimeMillis();

                // Loaded without running static initializers and checked against TaskProvider; the
                // class needs an accessible no-argument constructor. A missing class has its own
                // catch, while a wrong type or a failed construction lands in the generic catch.
                TaskProvider provider = Class.forName(taskClass, false, ScheduledService.class.getClassLoader())
                        .asSubclass(TaskProvider.class).newInstance();
                ScheduleResult result = provider.perform(this);
                long end = System.currentTimeMillis();

                EventLog.logTask(this, provider, start, end, result);
                if (result == null) {
                    Log.e("taldetra-scheduler", "null result on task [" + taskClass + "] - aborted");
                    return;
                }

                // Global defaults: lights and status bar on, sound and vibration off.
                boolean ledDefault = prefs.getBoolean("cron.led", true);
                boolean soundDefault = prefs.getBoolean("cron.sound", false);
                boolean vibrateDefault = prefs.getBoolean("cron.vibrate", false);
                boolean statusBarDefault = prefs.getBoolean("cron.statusBar", true);

                Log.d("taldetra-scheduler", "Task [" + taskClass + "] done. Result [" + result.failures + "] Messages [" + result.getItems().size() + "]");

                // The database and the history-activity check are set up only when there is
                // something to save.
                if (result.getItems() != null && result.getItems().size() > 0) {
                    SchedulerDatabase.createDatabaseIfMissing(this);
                    historyActivityAvailable = ActivityChecker.isActivityAvailable(this,"com.taldetra.mob.android.scheduler.ui.NotificationHistoryActivity");
                }

                for (NotificationTask task : result.getItems()) {

                    // A parent with exactly one child is replaced by that child, so the child's
                    // own fields drive the notification and only it is saved.
                    if (task.getSubTasks() != null && task.getSubTasks().size() == 1) {
                        task = task.getSubTasks().get(0);
                    }

                    boolean led;
                    boolean sound;
                    boolean vibrate;
                    boolean statusBar;

                    // A non-blank type looks up per-type keys that fall back to the globals; for
                    // type "news", sound reads "cron.sound.news" and defaults to the "cron.sound"
                    // value.
                    if (task.getType() != null && !"".equals(task.getType().trim())) {

                        led = prefs.getBoolean("cron.led." + task.getType(), ledDefault);
                        sound = prefs.getBoolean("cron.sound." + task.getType(), soundDefault);
                        vibrate = prefs.getBoolean("cron.vibrate." + task.getType(), vibrateDefault);
                        statusBar = prefs.getBoolean("cron.statusBar." + task.getType(), statusBarDefault);
                    } else {
                        statusBar = statusBarDefault;
                        vibrate = vibrateDefault;
                        sound = soundDefault;
                        led = ledDefault;

                    }

                    // Saved before the status-bar check, so disabled or hidden tasks still reach
                    // history.
                    Intent clickIntent = saveTree(db, task);

                    if (statusBar && !task.isDisabled()) {

                        // When the task has no icon, the system drawable "stat_notify_error" is
                        // used, as the notification icon and in the custom layout.
                        int large = Resources.getSystem().getIdentifier("stat_notify_error", "drawable", "android");
                        if (task.getIconResId() != 0) {
                            large = task.getIconResId();
                        }
                        // The notification is stamped with the current time, not the task's time.
                        Notification notification = new Notification(large, task.getTicker(), System.currentTimeMillis());

                        // settings mode 1: the task's own settings override the preferences
                        if (task.getSettingsMode() == 1 ?
                                task.isVibrate() : vibrate) {
                            // Pattern: wait 100 ms, then vibrate 200 ms.
                            notification.defaults |= Notification.DEFAULT_VIBRATE;
                            notification.vibrate = new long[]{100L, 200L};
                        }

                        if (task.getSettingsMode() == 1 ?
                                task.isLed(): led) {
                            // The light blinks 300 ms on and 2000 ms off in the task's ledColor.
                            notification.ledOnMS = 300;
                            notification.ledOffMS = 2000;
                            notification.ledARGB = task.ledColor;
                            notification.flags = notification.flags | Notification.FLAG_SHOW_LIGHTS;
                        }

                        if (task.getSettingsMode() == 1 ?
                                task.isSound() : sound) {
                            notification.sound = Uri.parse(task.soundUri);
                        }

                        // Auto-cancel removes the notification once it is clicked.
                        notification.flags = notification.flags | Notification.FLAG_AUTO_CANCEL;
                        // A count is shown only when it is positive.
                        if (task.number > 0) {
                            notification.number = task.number;
                        }
                        int code;
                        if (task.getNotificationId() != 0) {
                            // using user's provided id
                            code = task.getNotificationId();
                        } else {
                            // building key based on task name and notification text -- so the same
                            // notification won't be created anyways
                            code = (taskClass + task.getTicker()).hashCode();
                        }

                        // A click goes to SchedulerReceiver as a broadcast; the presence of
                        // "message.task.id" is what marks it as a click there, and
                        // "message.intent" is the intent it opens.
                        Intent clickReceiverIntent = new Intent(this, SchedulerReceiver.class);
                        clickReceiverIntent.putExtra("message.intent", clickIntent);
                        clickReceiverIntent.putExtra("message.code", code);
                        clickReceiverIntent.putExtra("message.title",task.getTitle());

                        // Example: provider name "Foo" and type "news" give "Foo-news"; with no
                        // type it stays "Foo".
                        String taskId = provider.getName();
                        if( task.getType() != null ) {
                            taskId += "-" + task.getType();
                        }
                        clickReceiverIntent.putExtra("message.task.id", taskId);

                        if (task.extras != null) {
                            clickReceiverIntent.putExtras(task.extras);
                        }

                        // The notification id doubles as the request code, and FLAG_CANCEL_CURRENT
                        // replaces any earlier pending intent with the same code, so each click
                        // carries the newest extras.
                        PendingIntent contentIntent = PendingIntent.getBroadcast(this, code, clickReceiverIntent, PendingIntent.FLAG_CANCEL_CURRENT);
                        notification.contentIntent = contentIntent;

                        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                        
                        //check the usage of taldetra custom notifcation layout - taldetra_notification.xml
                        int id = getResources().getIdentifier("taldetra_notification", "layout", getPackageName());
                        // getIdentifier returns 0 when the app has no taldetra_notification
                        // layout, which selects the plain layout below.
                        if (id > 0) {
                            RemoteViews contentView = new RemoteViews(getPackageName(), id);

                            // Views are looked up by the id names icon, title, text, time,
                            // notification_container and notification_flag in the app's own
                            // package.
                            int ic_id = getResources().getIdentifier("icon", "id", getPackageName());
                            contentView.setImageViewResource(ic_id, large);

                            int title_id = getResources().getIdentifier("title", "id", getPackageName());
                            contentView.setTextViewText(title_id, task.getTitle());

                            int text_id = getResources().getIdentifier("text", "id", getPackageName());
                            contentView.setTextViewText(text_id, task.getText());
                            
                            int time_id = getResources().getIdentifier("time", "id", getPackageName());
                            contentView.setTextViewText(time_id,  TimeFormatter.format(task.getTime(), this));

                            // Colour is applied only at SDK level 8 and up. A missing "#" is
                            // added, so "ff0000" becomes "#ff0000". An unparseable string throws,
                            // the generic catch ends the run, and later tasks in this result are
                            // not posted.
                            if (task.color != null && DeviceInfo.getInstance().getSdkLevel() > 7 ) {
                                if(!task.color.startsWith("#")) {
                                    task.color = "#" + task.color;
                                }

                                int color = Color.parseColor(task.color);

                                // A parsed value of 0, such as "#00000000", leaves the background
                                // unchanged.
                                if (color != 0) {


                                    int container_id = getResources().getIdentifier("notification_container", "id", getPackageName());
                                    contentView.setInt(container_id, "setBackgroundColor", color);
                                }
                            }

                            int icon_flag = getResources().getIdentifier("notification_flag", "id", getPackageName());
                            if (task.flagResId > 0) {
                                contentView.setImageViewResource(icon_flag, task.flagResId);
                            }
                            else {
                                contentView.setViewVisibility(icon_flag, View.GONE);
                            }

                            notification.contentView = contentView;
                        }
                        else {
                            Log.w("taldetra-scheduler", "Layout taldetra_notification.xml not found. Add it to your resources " +
                                    "to use the advanced notification layout.");
                            
                            notification.setLatestEventInfo(this, task.getTitle(), task.getText(), contentIntent);
                        }

                        // Each posted notification is logged as a zero-duration entry.
                        EventLog.logEntry(this, "Notify " + taskId + " (" + code +"," + task.getTicker() + ")", System.currentTimeMillis(), System.currentTimeMillis(), 0, 0);
                        // Posting with an id already in use replaces that notification, which is
                        // why ids derived from class and ticker do not duplicate.
                        nm.notify(code, notification);
                        AnalyticsTracker.onNotificationCreated(this, taskId);
                    } else {
                        Log.d("taldetra-scheduler", "Notification disabled. Type [" + task.getType() + "] Msg [" + task.getTitle() + "]");
                    }
                }

                // The limit comes from preferences and defaults to -1, and pruning runs even when
                // no items were saved.
                int notificationLimit = prefs.getInt(
                        "notificationHistoryActivity.notificationLimit", -1);
                NotificationRecord.deleteOlderThanDays(db, notificationLimit);

                if (!result.hasFailures()) {

                    // great - task executed ok
                    ScheduleManager.getInstance().recordSuccess(this, taskClass, System.currentTimeMillis());
                } else {

                    EventLog.logEntry(this, "Scheduler got error result. Retry? [" + result.getRetryPolicy() + "]", System.currentTimeMillis(), System.currentTimeMillis(), result.failures, 0);

                    Log.e("taldetra-scheduler", "error on task [" + taskClass + "] status [" + result.failures + "]");
                    ScheduleManager.getInstance().recordFailure(this, taskClass, System.currentTimeMillis());
                    // WAIT_FIX retries after the result's fixed retryDelay and restarts the retry
                    // count at 0.
                    if (result.getRetryPolicy().equals(RetryPolicy.WAIT_FIX)) {
                        // reschedule due to error condition
                        ScheduleManager.getInstance().scheduleRetry(this, taskClass, cron, result.retryDelay, 0);
                        return;
                    } else if (result.getRetryPolicy().equals(RetryPolicy.WAIT_EXPONENTIAL)) {
                        // A missing retryCount reads as 0, so the first retry waits exactly the
                        // base interval.
                        int count = intent.getExtras().getInt("retryCount");
                        // the interval here acts as a base
                        long delay = (long) (result.interval * Math.pow(2, count));
                        // 1 day as the max delay
                        if (delay > 86400000L) {
                            // Example: interval 60000 ms with count 3 gives 480000 ms; with count
                            // 11 it gives 122880000 ms, which is capped to one day (86400000 ms).
                            delay = 86400000L;
                        }
                        ScheduleManager.getInstance().scheduleRetry(this, taskClass, cron, delay, count + 1);
                        return;
                    }
                    else if (result.getRetryPolicy().equals(RetryPolicy.CONTINUE_NO_RETRY)) {
                        // flag and continue
                        Log.i("taldetra-scheduler", "continue...");
                    }
                    else if (result.getRetryPolicy() == RetryPolicy.ABORT) {
                        Log.i("taldetra-scheduler", "aborting task [" + taskClass + "]");
                        return;
                    }
                }
            } catch (ClassNotFoundException e) {
                Log.e("taldetra-scheduler", "Class not found [" + taskClass + "]", e);
                EventLog.logEntry(this, "* EXCEPTION [" + taskClass + "] " + e.getMessage(), System.currentTimeMillis(), System.currentTimeMillis(), 0, 0);

            } catch (Exception e) {
                Log.e("taldetra-scheduler", "Exception running [" + taskClass + "]", e);
                EventLog.logEntry(this, "* EXCEPTION [" + taskClass + "] " + e.getMessage(), System.currentTimeMillis(), System.currentTimeMillis(), 0, 0);
            } finally {
                // After these broadcasts, runs that did not return early fall through to look up
                // this task's next WorkRequest and schedule it with no delay.
                sendBroadcast(new Intent("taldetra.end." + taskClass)); // dispatch an intent to broadcast listeners
                sendBroadcast(new Intent("taldetra.end.ANY"));
            }

            // looking up the next run of this task
            WorkRequest nextTask = ScheduleManager.getInstance().getWorkRequest(this, taskClass);

            // rescheduling it
            ScheduleManager.getInstance().schedule(this, nextTask, 0L);
        }
    }

}
