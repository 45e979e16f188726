package com.taldetra.mob.android.scheduler.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import com.taldetra.mob.android.scheduler.SchedulerReceiver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsTrackerTest {
    private Context context;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        freshProcess();
        context = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /** Static caches outlive a test; clear them before and after, as a new process would. */
    @After
    public void freshProcess() throws Exception {
        drain();
        AnalyticsTracker.goals = null;
        AnalyticsTracker.userParams = null;
        AnalyticsTracker.lastSendTime = 0;
        forgetAppVersion();
    }

    /** Waits for the session and flush tasks queued so far (one thread, in order). */
    private static void drain() throws Exception {
        AnalyticsTracker.executor.submit(() -> { }).get(30, TimeUnit.SECONDS);
    }

    private static void forgetAppVersion() throws Exception {
        Field f = AnalyticsTracker.class.getDeclaredField("appVersion");
        f.setAccessible(true);
        f.set(null, null);
    }

    private void setSessionAgo(long millis) {
        prefs.edit().putLong("taldetra.analytics.sessionts", System.currentTimeMillis() - millis).commit();
    }

    @Test
    public void onAppStartTellsFirstOpenNormalOpenUpgradeAndNewSession() throws Exception {
        assertEquals(1, AnalyticsTracker.onAppStart(context));
        drain();
        assertEquals(0, AnalyticsTracker.onAppStart(context));

        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).versionName = "1.2 beta";
        forgetAppVersion(); // the upgraded app starts in a new process
        assertEquals(2, AnalyticsTracker.onAppStart(context));
        assertEquals("1.2", prefs.getString("taldetra.analytics.appversion.current", null));

        setSessionAgo(31 * 60000L);
        assertEquals(3, AnalyticsTracker.onAppStart(context));
    }

    @Test
    public void newSessionOnALaterDayReportsWithoutContactAndCountsTheVisit() throws Exception {
        AnalyticsTracker.onAppStart(context);
        drain();
        prefs.edit().putInt("taldetra.analytics.visits", 5).commit();
        setSessionAgo(86400000L);

        assertEquals(3, AnalyticsTracker.onAppStart(context));
        drain();

        // this package never contacts the server: the report counts as sent, so the 5 pending
        // visits are cleared before this one is counted, and no retry is marked
        assertEquals(1, prefs.getInt("taldetra.analytics.visits", 0));
        assertFalse(prefs.contains("taldetra.analytics.lasTrack"));
    }

    @Test
    public void recordGoalCountsEachGoal() {
        AnalyticsTracker.lastSendTime = SystemClock.elapsedRealtime(); // just sent: no flush yet
        AnalyticsTracker.recordGoal(context, "share");
        AnalyticsTracker.recordGoal(context, "share");
        AnalyticsTracker.recordGoal(context, "rate");

        assertEquals(2, prefs.getInt("taldetra.analytics.goal.share", 0));
        assertEquals(1, prefs.getInt("taldetra.analytics.goal.rate", 0));
        assertEquals(";share;rate", prefs.getString("taldetra.analytics.goals", null));
    }

    @Test
    public void clockChangeShiftsStoredInstallAndSessionTimes() throws Exception {
        AnalyticsTracker.onAppStart(context);
        drain();
        long install = prefs.getLong("taldetra.analytics.installts", 0);
        long session = prefs.getLong("taldetra.analytics.sessionts", 0);

        // an hour passes since boot while the wall clock stays: the clock was set back an hour
        ShadowSystemClock.advanceBy(Duration.ofHours(1));
        new SchedulerReceiver().onReceive(context, new Intent(Intent.ACTION_TIME_CHANGED));

        assertEquals(install - 3600000L, prefs.getLong("taldetra.analytics.installts", 0), 5000);
        assertEquals(session - 3600000L, prefs.getLong("taldetra.analytics.sessionts", 0), 5000);
    }
}
