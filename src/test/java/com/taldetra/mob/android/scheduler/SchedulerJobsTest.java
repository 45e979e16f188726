/*
 * Runs the scheduler's whole cycle under Robolectric. A task class is saved through
 * ScheduledService's save intent, an alarm is fired by hand in the shadow AlarmManager,
 * SchedulerReceiver starts ScheduledService, and the service runs the task, posts and stores its
 * notification and arms the next alarm. The scheduler only gets the task as a class name, so the
 * test steers each run through Task's static fields. runNextAlarm keeps the needed order: fire,
 * idle the main looper so the receiver runs, then handle the started service.
 */
package com.taldetra.mob.android.scheduler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;

import com.taldetra.mob.android.scheduler.cron.CronExpression;
import com.taldetra.mob.android.scheduler.database.SchedulerDatabase;
import com.taldetra.mob.android.scheduler.database.notification.NotificationRecord;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The scheduler's tasks scheduled, run, retried, clicked and re-armed, run through its receiver
 * and service as the alarms run them.
 */
@RunWith(RobolectricTestRunner.class)
public class SchedulerJobsTest {

    /** The caller's part: a task that reports one camera. */
    public static class Task implements TaskProvider {
        /**
         * These are static because the scheduler makes its own Task from the class name, out of
         * the test's reach; setUp resets failures and extras but not policy.
         */
        static int failures;
        static RetryPolicy policy;
        static Bundle extras;

        public String getName() { return "Cameras"; }

        public String getTag() { return "cameras"; }

        /**
         * Returns one notification item; retryDelay of 60000 and interval of 1000 are what
         * failedRunsRetryByPolicy measures its waits against.
         */
        public ScheduleResult perform(ContextWrapper context) {
            NotificationTask n = new NotificationTask();
            n.setTitle("Door camera");
            n.setText("Motion detection off");
            n.setTicker("Door camera off");
            n.setActivityClass(Activity.class);
            n.setExtras(extras);
            List<NotificationTask> items = new ArrayList<NotificationTask>();
            items.add(n);
            ScheduleResult r = new ScheduleResult();
            r.setItems(items);
            r.setFailures(failures);
            r.setRetryPolicy(policy);
            r.retryDelay = 60000;
            r.interval = 1000;
            return r;
        }
    }

    /**
     * Same behaviour under a second class name, so two distinct tasks can be saved.
     */
    public static class OtherTask extends Task {
    }

    static final String TASK = Task.class.getName();

    Application app;
    ShadowAlarmManager alarms;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        Task.failures = 0;
        Task.extras = new Bundle();
        Task.extras.putString("camera", "door");
    }

    /** The settings screen's save, as ScheduledService gets it. */
    private void save(String taskClass, String cron, boolean enabled) {
        Intent i = new Intent(app, ScheduledService.class);
        i.putExtra("save", true);
        i.putExtra("task.class", taskClass);
        i.putExtra("cron", cron);
        i.putExtra("cron.enabled", enabled);
        // All notification options are ticked, which the vibrate, sound and light checks in
        // alarmRunsTaskNotifiesAndArmsNextRun depend on.
        i.putExtra("cron.statusBar", true);
        i.putExtra("cron.vibrate", true);
        i.putExtra("cron.led", true);
        i.putExtra("cron.sound", true);
        // handleIntent runs the service's work on the test thread, so the save is done when this
        // returns.
        Robolectric.buildIntentService(ScheduledService.class, i).create().handleIntent();
    }

    private void broadcast(Intent intent) {
        app.sendBroadcast(intent);
        // Broadcasts are delivered on the main looper, so it must be idled before the receivers
        // have run.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Fires the next alarm and runs the service SchedulerReceiver starts for it. */
    private Intent runNextAlarm() {
        // The receiver only queues the service start; runStartedService then runs it.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        shadowOf(Looper.getMainLooper()).idle();
        return runStartedService();
    }

    private Intent runStartedService() {
        // getNextStartedService takes the start off the queue, so each start is handled once and a
        // later call sees only new ones.
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(ScheduledService.class.getName(), service.getComponent().getClassName());
        Robolectric.buildIntentService(ScheduledService.class, service).create().handleIntent();
        return service;
    }

    /**
     * Both bounds are inclusive, so a trigger time computed from either edge of the window passes.
     */
    private static void assertAt(ScheduledAlarm alarm, long earliest, long latest) {
        assertTrue(alarm.triggerAtTime >= earliest && alarm.triggerAtTime <= latest);
    }

    @Test
    public void scheduleArmsAlarmAtCronsNextTime() {
        long before = System.currentTimeMillis();
        // Nothing was saved, so the default cron is used; computing the next time from before and
        // after brackets whatever instant schedule used.
        ScheduleManager.getInstance().schedule(app, new WorkRequest(TASK, "Cameras", true), 0L);
        long after = System.currentTimeMillis();

        ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        // no cron saved: the settings screen's default
        CronExpression cron = new CronExpression("0 8-20/2 * * *");
        assertAt(alarm, cron.getNextTime(before), cron.getNextTime(after));
        Intent sent = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(SchedulerReceiver.class.getName(), sent.getComponent().getClassName());
        assertEquals(TASK, sent.getStringExtra("taskClass"));
        assertEquals("0 8-20/2 * * *", sent.getStringExtra("cron"));
    }

    @Test
    public void alarmRunsTaskNotifiesAndArmsNextRun() {
        save(TASK, "30 9 * * *", true);
        long before = System.currentTimeMillis();
        runNextAlarm();

        assertEquals("Cameras", EventLog.readLog(app).get(1).taskName);
        boolean stored = false;
        for (NotificationRecord row : NotificationRecord.loadAll(SchedulerDatabase.getInstance(app))) {
            // The created time at or after before tells this run's row apart from any earlier one.
            stored |= "Door camera".equals(row.getTitle()) && row.getCreated() >= before;
        }
        assertTrue(stored);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification posted = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("Door camera off", posted.tickerText);
        assertTrue((posted.defaults & Notification.DEFAULT_VIBRATE) != 0);
        // Sound and LED ticked, and the task names neither sound nor colour
        assertEquals(Settings.System.DEFAULT_NOTIFICATION_URI, posted.sound);
        // The mask drops the alpha byte, so the LED colour must be non-black.
        assertTrue((posted.flags & Notification.FLAG_SHOW_LIGHTS) != 0 && (posted.ledARGB & 0xffffff) != 0);
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getLong("taldetra-scheduler.success." + TASK, 0L) > 0L);
        ScheduledAlarm next = alarms.getNextScheduledAlarm();
        // The expected time is computed after the run, from the same daily 09:30 rule, so both
        // give the same instant unless 09:30 passes in between.
        assertEquals(new CronExpression("30 9 * * *").getNextTime(System.currentTimeMillis()), next.triggerAtTime);
    }

    @Test
    public void failedRunsRetryByPolicy() {
        save(TASK, "30 9 * * *", true);
        Task.failures = 1;
        Task.policy = RetryPolicy.WAIT_FIX;
        long before = System.currentTimeMillis();
        // One failure under WAIT_FIX arms a retry retryDelay later: 60000 ms after the run.
        runNextAlarm();
        ScheduledAlarm retry = alarms.peekNextScheduledAlarm();
        assertAt(retry, before + 60000, System.currentTimeMillis() + 60000);

        Task.policy = RetryPolicy.WAIT_EXPONENTIAL;
        // This run is the first retry under WAIT_EXPONENTIAL; before is reset after it so the
        // window measures only the next run.
        runNextAlarm();
        before = System.currentTimeMillis();
        runNextAlarm();
        retry = alarms.peekNextScheduledAlarm();
        // the second retry in a row waits twice the interval
        assertAt(retry, before + 2000, System.currentTimeMillis() + 2000);
        assertEquals(2, shadowOf(retry.operation).getSavedIntent().getIntExtra("retryCount", 0));

        Task.policy = RetryPolicy.ABORT;
        runNextAlarm();
        // Under ABORT the failed run leaves no alarm at all.
        assertNull(alarms.peekNextScheduledAlarm());
    }

    @Test
    public void networkBackRerunsFailedTask() {
        save(TASK, "30 9 * * *", true);
        save(OtherTask.class.getName(), "30 9 * * *", true);
        // Only TASK is marked as failed, so the connectivity broadcast must start the service for
        // it alone, which the null check below confirms.
        ScheduleManager.getInstance().recordFailure(app, TASK, System.currentTimeMillis());

        broadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertEquals(TASK, runStartedService().getStringExtra("taskClass"));
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void notificationClickOpensTaskActivity() {
        save(TASK, "30 9 * * *", true);
        runNextAlarm();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification posted = shadowOf(nm).getAllNotifications().get(0);

        // The content intent is a broadcast; its receiver opens the item's activity with its
        // extras and counts the click under the task's name.
        broadcast(shadowOf(posted.contentIntent).getSavedIntent());
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(Activity.class.getName(), opened.getComponent().getClassName());
        assertEquals("door", opened.getStringExtra("camera"));
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(app).getInt("taldetra.analytics.goal.not-click-Cameras", 0));

        // an item that names an activity but no extras
        Task.extras = null;
        runNextAlarm();
        broadcast(shadowOf(shadowOf(nm).getAllNotifications().get(0).contentIntent).getSavedIntent());
        opened = shadowOf(app).getNextStartedActivity();
        assertEquals(Activity.class.getName(), opened.getComponent().getClassName());
        assertNull(opened.getStringExtra("camera"));
    }

    @Test
    public void bootArmsEverySavedEnabledTask() {
        save(TASK, "30 9 * * *", true);
        save(OtherTask.class.getName(), "0 12 * * *", true);
        // Saved disabled, so boot must not arm it, even though this class is not a task.
        save(SchedulerJobsTest.class.getName(), "0 12 * * *", false);
        // a reboot drops the alarms
        alarms.getNextScheduledAlarm();
        alarms.getNextScheduledAlarm();
        assertNull(alarms.peekNextScheduledAlarm());

        // Boot must re-arm exactly the two enabled tasks, each identified by the taskClass extra
        // in its alarm intent.
        broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        Set<String> armed = new HashSet<String>();
        for (ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            armed.add(shadowOf(alarm.operation).getSavedIntent().getStringExtra("taskClass"));
        }
        assertEquals(new HashSet<String>(Arrays.asList(TASK, OtherTask.class.getName())), armed);
    }
}
