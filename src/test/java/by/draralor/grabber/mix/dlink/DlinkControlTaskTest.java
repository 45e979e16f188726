/*
 * Runs DlinkControlTask against a local camera server and checks what it sends and stores. Before
 * each test a CameraStandIn is started and its host, port, user and password are written to
 * default preferences, where the task reads them. Results come back through the task's get as a
 * Boolean array whose first element is the outcome. The tests cover scheduled motion-detection
 * settings, a host given with an https scheme, and a rejected password.
 */
package by.draralor.grabber.mix.dlink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import by.draralor.grabber.mix.widget.component.MultiSelectListPreference;

import dlink.CameraStandIn;

import java.net.ServerSocket;
import java.util.Arrays;
import java.util.Calendar;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Change requests and state queries against a camera stand-in on this machine. */
@RunWith(RobolectricTestRunner.class)
public class DlinkControlTaskTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    /**
     * A new instance is created before each test and stopped after it.
     */
    private CameraStandIn camera;

    @Before
    public void startCamera() throws Exception {
        // Port 0 lets the server pick a free port, which port() then reports for the preferences.
        camera = new CameraStandIn(0, "admin", "pw");
        prefs.edit().putString("dlink.hostcam", "127.0.0.1").putString("dlink.portcam", "" + camera.port())
                .putString("dlink.usercam", "admin").putString("dlink.passwordcam", "pw").commit();
    }

    @After
    public void stopCamera() {
        camera.stop();
    }

    /**
     * Builds a time of day as milliseconds on 1970-01-01 in the default time zone; clear() zeroes
     * seconds and milliseconds, so 8 and 30 reach the camera as "08:30:00".
     */
    private static long timeOfDay(int hour, int minute) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(1970, Calendar.JANUARY, 1, hour, minute);
        return c.getTimeInMillis();
    }

    @Test
    public void enableWithSchedulerSendsTimesAndDays() throws Exception {
        prefs.edit().putBoolean("enable_scheduler", true).putLong("time_from", timeOfDay(8, 30))
                .putLong("time_to", timeOfDay(17, 45)).putString("sc_cron_days",
                        MultiSelectListPreference.joinValues(new LinkedHashSet<String>(Arrays.asList("1", "3"))))
                .commit();
        // The flag true is the enable request, as the MotionDetectionEnable value of "1" shows;
        // the tests below pass null.
        Boolean[] result = new DlinkControlTask(context, true).execute("cam").get(20, TimeUnit.SECONDS);
        assertEquals(Boolean.TRUE, result[0]);
        Map<String, String> sent = camera.settings();
        assertEquals("1", sent.get("MotionDetectionEnable"));
        assertEquals("1", sent.get("MotionDetectionScheduleMode"));
        assertEquals("08:30:00", sent.get("MotionDetectionScheduleTimeStart"));
        assertEquals("17:45:00", sent.get("MotionDetectionScheduleTimeStop"));
        assertEquals("10", sent.get("MotionDetectionScheduleDay"));
    }

    @Test
    public void hostWithSecureSchemeIsAskedAtItsAddress() throws Exception {
        // Any client connection is enough here, as the socket speaks no TLS; accept fails with
        // SocketTimeoutException after 10 seconds if nothing connects to the given port.
        try (ServerSocket secure = new ServerSocket(0)) {
            secure.setSoTimeout(10000);
            prefs.edit().putString("dlink.hostcam", "https://127.0.0.1")
                    .putString("dlink.portcam", "" + secure.getLocalPort()).commit();
            new DlinkControlTask(context, null).execute("cam");
            secure.accept().close();
        }
    }

    @Test
    public void wrongPasswordLeavesStateUnknown() throws Exception {
        camera.setEnabled(true);
        prefs.edit().putString("dlink.passwordcam", "wrong").commit();
        Boolean[] result = new DlinkControlTask(context, null).execute("cam").get(20, TimeUnit.SECONDS);
        // Idling the main looper runs work the task posts back to it, so any preference write
        // happens before the checks below.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(result[0]);
        assertFalse(prefs.contains("dlink.statecam"));
    }
}
