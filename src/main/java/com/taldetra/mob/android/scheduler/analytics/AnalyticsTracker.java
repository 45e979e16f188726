/*
 * Tracks app installs, upgrades, sessions, named counters ("goals") and user parameters in the
 * default SharedPreferences, and reports them to a tracking endpoint as a key/value payload.
 * onAppStart is the entry point: it records install or upgrade state, then
 * startNewSessionIfExpired queues a background session task. That task sends data on a new day or
 * when a retry marker is set, counts the visit and calls scheduleFlush. recordGoal and
 * addUserParam update counters and name lists that buildPayload later reads. All background work
 * runs on one shared single-thread executor, so queued tasks run one at a time in submission
 * order, and lastSendTime limits flushes to one every three minutes.
 */
package com.taldetra.mob.android.scheduler.analytics;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;

import com.taldetra.mob.android.scheduler.DeviceInfo;
import com.taldetra.mob.android.scheduler.EventLog;
import com.taldetra.mob.android.scheduler.ScheduleManager;

import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AnalyticsTracker {
    private final static String LOG_TAG = "sample-analytics";

    private final static String API_URL = "http://api.tracker.example/api/json/track";

    /**
     * Single worker thread shared by session and flush tasks; tasks run in submission order, so
     * two sends never overlap, and each task's sleep delays everything queued behind it.
     */
    final static ExecutorService executor = Executors.newSingleThreadExecutor();

    static String userAgent = null;

    static {
        // Computed once when the class loads; every payload's "ua" entry reuses this value.
        userAgent = DeviceInfo.getInstance().getDescription();
    }

    /**
     * Uses the SystemClock.elapsedRealtime() time base; 0 means no successful send since the
     * process started, which both flush checks treat as "send allowed".
     */
    static volatile long lastSendTime = 0;

    /**
     * Filled lazily by getAppVersion and kept for the process lifetime; it stays null if the
     * lookup failed, so the next call tries again.
     */
    private static volatile String appVersion;

    /**
     * Holds the user parameter names joined by ';'. Each name is appended as ";" + name to an
     * initially empty string, so the stored text starts with ';' and splitting yields a leading
     * empty name, which buildPayload skips.
     */
    private final static String userParamsKey = "taldetra.analytics.userparams";

    //cache of user params
    static HashSet<String> userParams = null;

    /**
     * cache of goals
     */
    static HashSet<String> goals = null;

    /**
     * @return
     * 0 normal open
     * 1 first open
     * 2 upgrade
     * 3 open that starts a new session
     */
    public static int onAppStart(final Context context) {
        // With force false the boot reference times are written only when none are stored, so
        // later starts keep the original pair.
        saveBootTimes(context, false);

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        long now = System.currentTimeMillis();

        // An absent or empty id is treated as a first open.
        String visitCode = preferences.getString("taldetra.analytics.appid", null);
        int ret = 0;
        String appVerName = getAppVersion(context);
        if (visitCode == null || "".equals(visitCode)) {
            //first open
            visitCode = generateAppId(12);
            SharedPreferences.Editor editor = preferences.edit();
            //set visit code
            editor.putString("taldetra.analytics.appid", visitCode);

            // set app version
            if (appVerName != null) {
                // Install stays fixed, current tracks the running version, and lastopend is
                // advanced to current only after a successful send.
                editor.putString("taldetra.analytics.appversion.lastopend", appVerName);
                editor.putString("taldetra.analytics.appversion.current", appVerName);
                editor.putString("taldetra.analytics.appversion.install", appVerName);
            } else {
                // When versionName is unavailable, lastopend is left unset, so sends read it as
                // "".
                editor.putString("taldetra.analytics.appversion.current", "1.0");
                //will be sent as first open only
                editor.putString("taldetra.analytics.appversion.install", "1.0");
            }
            editor.putLong("taldetra.analytics.installts", now);
            editor.commit();

            EventLog.logEntry(context, "App Installed. Id=" + visitCode, now, now, 0, 0);
            ret = 1;
        } else {
            // Upgrade Scenario
            String lastOpenVersion = preferences.getString("taldetra.analytics.appversion.current", "1.0");
            if (!lastOpenVersion.equals(appVerName) && appVerName != null) {
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString("taldetra.analytics.appversion.current", appVerName);
                editor.commit();
                EventLog.logEntry(context, "App Upgraded. Ver=" + appVerName, now, now, 0, 0);
                ret = 2;
            }
        }

        // Open Scenario
        boolean newBatch = startNewSessionIfExpired(context, preferences);
        // Code 3 is returned only for a plain open; first open and upgrade keep 1 and 2 even
        // though a session task may also have been queued.
        if (ret == 0) {
            if (newBatch) {
                return 3;
            }
        }
        return ret;
    }

    private static String generateAppId(int len) {
        Calendar cal = Calendar.getInstance();

        // The year offset from 2010, the month (0–11) and the day (1–31) each pick one alphabet
        // character; e.g. year 2015, month index 3, day 9 use indexes 5, 3 and 9.
        int _year = cal.get(Calendar.YEAR) - 2010;
        int _month = cal.get(Calendar.MONTH);
        int _day = cal.get(Calendar.DATE);
        String _symbols = "QAa0bcLdUK2eHfJgTP8XhiFj61DOklNm9nBoI5pGqYVrs3CtSuMZvwWx4yE7zR";

        if (_year < 0 || _year > 62) _year = 1;

        StringBuilder ret = new StringBuilder();
        // Seeded with wall-clock time minus uptime; each random character is drawn from all 62
        // symbols.
        Random r = new Random(System.currentTimeMillis() - SystemClock.uptimeMillis());
        int tmpLen = len;
        // For len of three or less no date prefix is written and all len characters are random.
        if (len > 3) tmpLen -= 3;

        if (len > 3) {
            ret.append(_symbols.charAt(_year));
            ret.append(_symbols.charAt(_month));
            ret.append(_symbols.charAt(_day));
        }

        for (int k = 1; k <= tmpLen; k++)
            ret.append(_symbols.charAt(r.nextInt(62)));

        return ret.toString();
    }
    
    /**
     * Loads the name set from preferences once, then returns the same cached mutable set, which
     * addUserParam extends in place.
     */
    public static HashSet<String> getUserParams(SharedPreferences preferences) {
        if (userParams == null) {
            userParams = loadSet(preferences, userParamsKey);
        }
        return userParams;
    }

    /**
     * Returns an empty set when the key is missing; duplicate names collapse into one entry.
     */
    private static HashSet<String> loadSet(SharedPreferences preferences, String key) {
        HashSet<String> ret = new HashSet<String>();
        String userParamsString = preferences.getString(key, null);
        if (userParamsString != null) {
            String[] userParamsStringArray = userParamsString.split(";");
            for (String s : userParamsStringArray) {
                ret.add(s);
            }
        }
        return ret;
    }

    /**
     * Stores the boot reference times, unless they are already stored and force is false.
     */
    public static void saveBootTimes(Context context, boolean force) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        long bootCurrentTime = preferences.getLong("BootReceiverSchedulerManager.currentTimeMillis", -1L);
        long bootElapsedTime = preferences.getLong("BootReceiverSchedulerManager.elapsedRealtime", -1L);
        // Both values are written together, so the wall-clock and elapsed-realtime references
        // always come from the same moment.
        if ((bootCurrentTime == -1L && bootElapsedTime == -1L) || force) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putLong("BootReceiverSchedulerManager.currentTimeMillis", System.currentTimeMillis());
            editor.putLong("BootReceiverSchedulerManager.elapsedRealtime", SystemClock.elapsedRealtime());
            editor.commit();
        }
    }

    /**
     * A name is added to the cached set and the persisted list only once, while its value is
     * overwritten on every call; both updates share one editor and commit together.
     */
    public static void addUserParam(SharedPreferences preferences, String name, String value) {
        HashSet<String> userParams = getUserParams(preferences);
        
        SharedPreferences.Editor editor = preferences.edit();
        if (!userParams.contains(name)) {
            userParams.add(name);
            //update the string
            String currentUserParams = preferences.getString(userParamsKey, "");
            currentUserParams += ";" + name;
            editor.putString(userParamsKey, currentUserParams);
        }
        editor.putString("taldetra.analytics.userparam." + name, value);
        editor.commit();
    }

    /**
     * Builds a flat array of alternating key and value entries for the request body. Its size is
     * 16 for the eight fixed pairs plus two slots per stored user parameter name and per goal. At
     * most one "userParam" pair and one "goals" pair are filled, so the remaining slots stay null.
     */
    private static Object[] buildPayload(Context context, long newDay, long newLastOpenDay, String appVersionInstall, String appVersionCurrent, String appVersionLastOpend, long newVisits) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        HashSet<String> userParams = getUserParams(preferences);
        HashSet<String> goals = getGoals(preferences);

        Object[] data = new Object[16 + userParams.size() * 2 + goals.size() * 2];
        int k = 0;
        int savedK = 0;
        data[k++] = "day";
        data[k++] = newDay;
        data[k++] = "visits";
        data[k++] = newVisits;

        data[k++] = "lastOpenDay";
        data[k++] = newLastOpenDay;

        data[k++] = "appVersion";
        data[k++] = appVersionCurrent;

        data[k++] = "installVersion";
        data[k++] = appVersionInstall;

        data[k++] = "lastOpenVersion";
        data[k++] = appVersionLastOpend;

        data[k++] = "apiVer";
        data[k++] = "0.6/Milano";

        data[k++] = "ua";
        data[k++] = userAgent;

        if (userParams.size() > 0) {
            data[k++] = "userParam";
            // The value slot is reserved before the string is built and filled in afterwards.
            savedK = k++;
            StringBuilder userParamString = new StringBuilder();
            for (String paramName : userParams) {
                if (paramName != null && !"".equals(paramName.trim())) {
                    //append
                    if (userParamString.length() > 0) {
                        userParamString.append(",");
                    }
                    // Entries are name:value joined by commas, e.g. params a=1 and b=x give
                    // "a:1,b:x" in HashSet iteration order; a name with no stored value gets an
                    // empty value.
                    userParamString.append(paramName).append(":").append(preferences.getString("taldetra.analytics.userparam." + paramName, ""));
                }
            }
            data[savedK] = userParamString;
        }

        if (goals.size() > 0) {
            data[k++] = "goals";
            savedK = k;
            StringBuilder goalString = new StringBuilder();
            for (String goal : goals) {
                // Only goals with a positive count since the last reset appear, so the "goals"
                // value is an empty string when all counts are zero.
                int visits = preferences.getInt("taldetra.analytics.goal." + goal, 0);
                if (visits > 0) {
                    if (goal != null && !"".equals(goal.trim())) {
                        //append
                        if (goalString.length() > 0) {
                            goalString.append(",");
                        }
                        goalString.append(goal).append(":").append(visits);
                    }
                }
            }
            data[savedK] = goalString;
        }
        return data;
    }

    /**
     * @param context
     * @param packageName
     * @param appId
     * @param newDay
     * @param newLastOpenDay
     * @param appVersionInstall
     * @param appVersionCurrent
     * @param appVersionLastOpend
     * @param newVisits
     * @return 1 = sent
     *         0 = not sent
     *         -1 = transient
     */
    static int sendData(final Context context, final String packageName, final String appId, final long newDay, final long newLastOpenDay, final String appVersionInstall, final String appVersionCurrent, final String appVersionLastOpend, final long newVisits) {
        // For any package name not starting with one of the two listed prefixes nothing is sent.
        // The method still reports success and updates lastSendTime, so callers reset counters and
        // flushes are throttled as after a real send.
        String pack = context.getPackageName();
        if (!pack.startsWith("com.taldetra") && !pack.startsWith("com.bestappsmarket")) {
            Log.i(LOG_TAG, "WARNING: sample analytics has been discontinued. Please email contact@vendor.example for more information");
            lastSendTime = SystemClock.elapsedRealtime();
            return 1;
        }
        ApiResponse response = AnalyticsClient.execute(context, packageName, appId, true, true, API_URL, buildPayload(context, newDay, newLastOpenDay, appVersionInstall, appVersionCurrent, appVersionLastOpend, newVisits));
        // Status 200 gives 1 and records the send time. Any 4xx gives 0, which callers neither
        // retry nor mark. Every other status, and a null response, gives -1, which callers record
        // as a retry marker.
        if (response != null) {
            if (response.statusCode == 200) {
                lastSendTime = SystemClock.elapsedRealtime();
                return 1;
            } else if (response.statusCode >= 400 && response.statusCode < 500) {
                Log.e(LOG_TAG, "sendData[" + response.statusCode + "]");
                return 0;
            } else {
                return -1;
            }
        } else {
            Log.e(LOG_TAG, "sendData[response null on url[" + API_URL + "]]");
            return -1;
        }
    }

    public static String getAppVersion(Context context) {
        if (appVersion == null) {
            //get from context
            try {
                PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                appVersion = pi.versionName;
                if (appVersion != null) {
                    // Keeps only the text before the first space, e.g. "2.1 beta" becomes "2.1"; a
                    // space at index 0 leaves the name unchanged.
                    int idx = appVersion.indexOf(" ");
                    if (idx > 0) {
                        appVersion = appVersion.substring(0, idx);
                    }
                }
                Log.d(LOG_TAG, "app=" + context.getPackageName() + " version=" + appVersion);
            } catch (Throwable e) {
                Log.e(LOG_TAG, "error getting app version", e);
            }
        }
        return appVersion;
    }

    /**
     * Same lazy caching as getUserParams, under a separate key.
     */
    public static HashSet<String> getGoals(SharedPreferences preferences) {
        if (goals == null) {
            goals = loadSet(preferences, "taldetra.analytics.goals");
        }
        return goals;
    }

    //sends pending data in the background, unless data was sent less than three minutes ago
    private static void scheduleFlush(final Context context, final SharedPreferences preferences) {
        // The throttle is checked here and again inside the task after its sleep, because another
        // send may finish while this task waits in the queue or sleeps.
        long now = SystemClock.elapsedRealtime();
        if (lastSendTime != 0 && (now - lastSendTime) < 180000L) {
            Log.d(LOG_TAG, "*too early to flush [" + (now - lastSendTime) + "] ");
        } else {
            executor.submit(new Runnable() {
                public void run() {
                    SystemClock.sleep(3100L);
                    long now = SystemClock.elapsedRealtime();
                    if ((lastSendTime == 0 || (now - lastSendTime) >= 180000L)) {
                        int newVisits = preferences.getInt("taldetra.analytics.visits", 0);
                        String pack = context.getPackageName();
                        String appId = preferences.getString("taldetra.analytics.appid", "");
                        String appVersionInstall = preferences.getString("taldetra.analytics.appversion.install", "");
                        String appVersionCurrent = preferences.getString("taldetra.analytics.appversion.current", "");
                        String appVersionLastOpen = preferences.getString("taldetra.analytics.appversion.lastopend", "");

                        // A flush sends -1 for day and last-open day, unlike session sends, which
                        // carry day counts.
                        int r = sendData(context, pack, appId, -1, -1, appVersionInstall, appVersionCurrent, appVersionLastOpen, newVisits);
                        // On success the counters are zeroed and lastopend is advanced; on failure
                        // the counters stay in place for a later flush or session to send.
                        if (r == 1) {
                            resetVisits(preferences);
                            SharedPreferences.Editor editor = preferences.edit();
                            editor.remove("taldetra.analytics.lasTrack");
                            editor.putString("taldetra.analytics.appversion.lastopend", appVersionCurrent);
                            editor.commit();
                        }
                    }
                }
            });
        }
    }

    /**
     * When an editor is passed, the increment is only staged and the caller must commit it; with
     * null the method commits on its own. The old value is read from preferences, so staged but
     * uncommitted increments to the same key are not seen.
     */
    static void incrementCounter(final Context context, SharedPreferences preferences, SharedPreferences.Editor editor, String param) {
        int goalValue = preferences.getInt(param, 0);
        if (editor == null) {
            editor = preferences.edit();
            editor.putInt(param, goalValue + 1);
            editor.commit();
        } else {
            editor.putInt(param, goalValue + 1);
        }
    }

    /**
     * Counts a created notification under the goal "not-" plus the campaign id; clicks use the
     * separate "not-click-" prefix below.
     */
    public static void onNotificationCreated(Context context, String campaignId) {
        Log.i(LOG_TAG, "Notification created " + campaignId);
        recordGoal(context, "not-" + campaignId);
    }

    public static void onNotificationClick(Context context, String campaignId) {
        Log.i(LOG_TAG, "Add 1 click to " + campaignId);
        recordGoal(context, "not-click-" + campaignId);
    }

    private static boolean startNewSessionIfExpired(final Context context, final SharedPreferences preferences) {
        // Wall-clock time of the last session start; 0 means none yet, so the first call always
        // starts a session.
        long lastOpenTs = preferences.getLong("taldetra.analytics.sessionts", 0);
        final long now = System.currentTimeMillis();

        Log.i(LOG_TAG, "Last Open " + (now - lastOpenTs) + " millis ago UA=" + userAgent);
        //a new session starts after 30 minutes
        if ((now - lastOpenTs) > 1800000L) {
            //handle the session in a background thread
            executor.submit(new Runnable() {
                public void run() {
                    SystemClock.sleep(1000);

                    String pack = context.getPackageName();
                    long installTs = preferences.getLong("taldetra.analytics.installts", 0);
                    // A missing install time is backfilled with this session's start time.
                    if (installTs == 0) {
                        SharedPreferences.Editor editor = preferences.edit();
                        editor.putLong("taldetra.analytics.installts", now);
                        editor.commit();
                        installTs = now;
                    }
                    long lastOpenTs = preferences.getLong("taldetra.analytics.sessionts", 0);
                    String appId = preferences.getString("taldetra.analytics.appid", "");
                    String appVersionInstall = preferences.getString("taldetra.analytics.appversion.install", "");
                    String appVersionCurrent = preferences.getString("taldetra.analytics.appversion.current", "");
                    String appVersionLastOpen = preferences.getString("taldetra.analytics.appversion.lastopend", "");

                    long now = System.currentTimeMillis();
                    Log.d(LOG_TAG, "New Session. Last Open " + (now - lastOpenTs) + " millis ago");
                    // Rechecked after the delay because two quick opens each queue a task; the
                    // first task writes sessionts, so the second sees a recent value and does
                    // nothing.
                    if ((now - lastOpenTs) > 1800000L) {
                        int currentDay = EpochDays.daysSince2000(new Date(now));
                        int lastOpenDay = EpochDays.daysSince2000(new Date(lastOpenTs));
                        Log.e(LOG_TAG, "lastOpenDay[" + lastOpenDay + "]");

                        int installDay = EpochDays.daysSince2000(new Date(installTs));
                        // Day counts are relative to the install day; e.g. install day 100, last
                        // open day 101 and current day 103 give days 3 and lastOpenDays 1.
                        int days = currentDay - installDay;
                        int lastOpenDays = lastOpenDay - installDay;

                        SharedPreferences.Editor editor = preferences.edit();

                        //check if first open
                        if (lastOpenTs == 0 || (preferences.contains("taldetra.analytics.lasTrack") && "first".equals(preferences.getString("taldetra.analytics.lasTrack", "")))) {
                            //first visit send data and reset
                            int r = sendData(context, pack, appId, 0, 0, appVersionInstall, appVersionInstall, appVersionInstall, 0);
                            // A first session (no earlier session, or a pending "first" retry)
                            // sends zeros and the install version for all three versions, and it
                            // does not count a visit. A 4xx result leaves the marker unchanged.
                            if (r == 1) {
                                resetVisits(preferences);
                                editor.remove("taldetra.analytics.lasTrack");
                                editor.putString("taldetra.analytics.appversion.lastopend", appVersionCurrent);
                            } else if (r == -1) {
                                editor.putString("taldetra.analytics.lasTrack", "first");
                            }
                        } else {
                            Log.d(LOG_TAG, "Days after install [" + days + "] daysAfterInstallLastOpen [" + lastOpenDays + "] last open day [" + lastOpenDay + "] now day [" + currentDay + "]");
                            //later visit: send on a new day or after a failed send, then count the visit
                            if (lastOpenDay != currentDay || (preferences.contains("taldetra.analytics.lasTrack") && "next".equals(preferences.getString("taldetra.analytics.lasTrack", "")))) {
                                int newVisits = preferences.getInt("taldetra.analytics.visits", 0);
                                int r = sendData(context, pack, appId, days, lastOpenDays, appVersionInstall, appVersionCurrent, appVersionLastOpen, newVisits);
                                if (r == 1) {
                                    resetVisits(preferences);
                                    editor.remove("taldetra.analytics.lasTrack");
                                    editor.putString("taldetra.analytics.appversion.lastopend", appVersionCurrent);
                                } else if (r == -1) {
                                    editor.putString("taldetra.analytics.lasTrack", "next");
                                }
                            }
                            // Runs after any send. A successful send has already committed visits
                            // as 0 via resetVisits, so this stages 1, and the current visit starts
                            // the next count.
                            incrementCounter(context, preferences, editor, "taldetra.analytics.visits");
                        }

                        // The new session time is committed together with the retry marker and
                        // visit count, so they are stored as one set.
                        editor.putLong("taldetra.analytics.sessionts", now);

                        editor.commit();

                        // Queues a flush behind this task; it sends only if no send succeeded in
                        // the last three minutes.
                        scheduleFlush(context, preferences);
                        Log.d(LOG_TAG, "new visits [" + preferences.getInt("taldetra.analytics.visits", 0) + "] ");

                        // Reached only when the recheck confirms a new session.
                        ScheduleManager.getInstance().onNewSession(context);
                    }
                }
            });
            // True means a session task was queued, not that its recheck will pass.
            return true;
        } else {
            return false;
        }
    }

    /**
     * Zeroes the visit count and every known goal count in one commit, keeping the goal names.
     */
    static void resetVisits(SharedPreferences preferences) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("taldetra.analytics.visits", 0);
        for (String goal : getGoals(preferences)) {
            editor.putInt("taldetra.analytics.goal." + goal, 0);
        }
        editor.commit();
    }

    /**
     * On first use the goal name is added to the cache and the persisted list. Its increment is
     * staged in the same editor, both changes are committed, and then a throttled flush is
     * requested.
     */
    public static void recordGoal(Context context, String goal) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        SharedPreferences.Editor editor = preferences.edit();

        HashSet<String> goals = getGoals(preferences);
        if (!goals.contains(goal)) {
            goals.add(goal);
            //update the string
            String currentGoals = preferences.getString("taldetra.analytics.goals", "");
            currentGoals += ";" + goal;
            //Persist goals
            editor.putString("taldetra.analytics.goals", currentGoals);
        }

        incrementCounter(context, preferences, editor, "taldetra.analytics.goal." + goal);

        editor.commit();
        // The flush is requested after the commit so the background send reads the new count.
        scheduleFlush(context, preferences);
    }

}
