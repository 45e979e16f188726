/*
 * Robolectric tests of one camera's settings screen, opened with a camera name and id in the
 * intent. Settings are shown and stored under their key with the camera id appended, so another id
 * sees only its own values. The schedule switch stays off while the times are not valid, including
 * equal start and end. Days chosen in the list are pushed to a local CameraStandIn only on OK, and
 * a cancelled pick is discarded.
 */
package by.draralor.grabber.mix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.widget.ListAdapter;
import android.widget.TimePicker;

import dlink.CameraStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Date;

/** One camera's settings and its schedule, as a user edits them. */
@RunWith(RobolectricTestRunner.class)
public class CameraSettingsTest {

    /**
     * A fixed UUID string, used as the suffix of every setting key.
     */
    private static final String ID = "1b4e28ba-2fa1-11d2-883f-0016d3cca427";

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    private static DlinkWidgetActivity open(String id) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DlinkWidgetActivity.class)
                .putExtra("dlink.came_name", "Door").putExtra("dlink.came_id", id);
        // The extras give the screen the camera's name and id; setup() shows the screen.
        return Robolectric.buildActivity(DlinkWidgetActivity.class, intent).setup().get();
    }

    /** Taps the preference's row in its screen. */
    private static void tap(PreferenceScreen screen, Preference preference) {
        // PreferenceScreen.onItemClick with the row's index is how a tap reaches a preference, so
        // the root adapter is searched for that row.
        ListAdapter rows = screen.getRootAdapter();
        for (int i = 0; i < rows.getCount(); i++)
            if (rows.getItem(i) == preference)
                screen.onItemClick(null, null, i, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void ok() {
        // Presses the latest dialog's positive button, then idles so posted work such as saving
        // runs.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void cancel() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void settingsShownAndStoredUnderCameraId() {
        prefs().edit().putString("dlink.password" + ID, "secret").commit();
        DlinkWidgetActivity a = open(ID);
        // Default summaries are port 80 and 90 with a percent sign, and the stored password shows
        // only as asterisks.
        assertEquals("80", a.findPreference("dlink.port").getSummary());
        assertEquals("90 %", a.findPreference("dlink.sensitivity").getSummary());
        assertEquals("*******", a.findPreference("dlink.password").getSummary());

        EditTextPreference host = (EditTextPreference) a.findPreference("dlink.host");
        tap(a.getPreferenceScreen(), host);
        host.getEditText().setText("door.example");
        ok();
        assertEquals("door.example", host.getSummary());
        // Stored under the key with the id appended.
        assertEquals("door.example", prefs().getString("dlink.host" + ID, null));
        assertEquals("door.example", open(ID).findPreference("dlink.host").getSummary());
        // Another id has no host value, so its summary is empty.
        assertEquals("", open("other").findPreference("dlink.host").getSummary());
    }

    @Test
    public void scheduleNeedsTwoTimesAndDaysChangeSendsChosenDays() throws Exception {
        // The instance's port() is written into the preferences, so the screen talks to this
        // instance on the local host.
        CameraStandIn camera = new CameraStandIn(0, "admin", "pw");
        prefs().edit().putString("dlink.host" + ID, "127.0.0.1").putString("dlink.port" + ID, "" + camera.port())
                .putString("dlink.user" + ID, "admin").putString("dlink.password" + ID, "pw").commit();
        // a push runs as soon as it starts, so it reads the preferences as they are at that moment
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        DlinkWidgetActivity a = open(ID);
        PreferenceScreen schedule = (PreferenceScreen) a.findPreference("scheduler_screen");
        tap(a.getPreferenceScreen(), schedule);
        CheckBoxPreference on = (CheckBoxPreference) a.findPreference("enable_scheduler");
        tap(schedule, on);
        // Before an end time is set, the switch will not turn on, and the valid_date text is
        // toasted.
        assertFalse(on.isChecked());
        assertEquals(a.getString(R.string.valid_date), ShadowToast.getTextOfLatestToast());

        Preference to = a.findPreference("time_to");
        tap(schedule, to);
        TimePicker picker = (TimePicker) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        picker.setCurrentHour(8);
        picker.setCurrentMinute(15);
        ok();
        // Picking 08:15 shows it as HH:mm and stores a long whose local time of day is 08:15:00.
        assertEquals("08:15", to.getSummary());
        assertEquals("08:15:00",
                new SimpleDateFormat("HH:mm:ss").format(new Date(prefs().getLong("time_to", 0))));
        tap(schedule, on);
        assertTrue(on.isChecked());

        Preference days = a.findPreference("sc_cron_days");
        tap(schedule, days);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Ticking items 1 and 2 gives the summary "Mon,Tue" and sends 6 as
        // MotionDetectionScheduleDay.
        shadowOf(dialog).clickOnItem(1);
        shadowOf(dialog).clickOnItem(2);
        // Nothing reaches the camera before OK.
        assertTrue(camera.settings().isEmpty());
        ok();
        camera.stop();
        assertEquals("Mon,Tue", days.getSummary());
        assertEquals("6", camera.settings().get("MotionDetectionScheduleDay"));
        // The push carries the end time as HH:mm:ss along with the days.
        assertEquals("08:15:00", camera.settings().get("MotionDetectionScheduleTimeStop"));

        // a day checked and then cancelled is not shown checked when the list opens again
        tap(schedule, days);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
        cancel();
        tap(schedule, days);
        // The reopened list starts from the saved days, not from the cancelled tick.
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().getListView().isItemChecked(3));
        cancel();

        // the switch turns off even when both times are the same
        tap(schedule, a.findPreference("time_from"));
        picker = (TimePicker) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        picker.setCurrentHour(8);
        picker.setCurrentMinute(15);
        ok();
        tap(schedule, on);
        // With the start now equal to the end, the tap leaves the switch off and stores false. The
        // read defaults to true, so a missing value would fail.
        assertFalse(on.isChecked());
        assertFalse(prefs().getBoolean("enable_scheduler", true));
    }
}
