/*
 * Robolectric tests of the camera list screen, driven through its buttons, name field, menu and
 * dialogs. Each test checks the adapter's names, the shared preferences, the started intent or the
 * shown dialog. A second start() acts as a reload, so its list shows what was stored. Stored names
 * come back in the order the asserts show, with "bob" before "Zed".
 */
package by.draralor.grabber.mix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import by.draralor.grabber.mix.camera.CameraEntry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The main screen's own jobs: add, remove, About and What's New. */
@RunWith(RobolectricTestRunner.class)
public class CameraListScreenTest {

    private static CameraListActivity start() {
        // setup() runs the activity through create, start and resume, so its views and dialogs can
        // be used.
        return Robolectric.buildActivity(CameraListActivity.class).setup().get();
    }

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    private static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Idling the main looper runs whatever the click posted before the asserts run.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static List<String> names(CameraListActivity a) {
        List<String> names = new ArrayList<>();
        for (CameraEntry camera : a.adapter.getCameras())
            names.add(camera.getName());
        return names;
    }

    private static void addByDialog(CameraListActivity a, String name, int button) {
        a.findViewById(R.id.addCameraBtn).performClick();
        // The most recently shown dialog is the add dialog, and its custom view is the name field.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(name);
        press(dialog, button);
    }

    @Test
    public void addByDialogStoresTrimmedNameAndIgnoresBlankAndCancel() {
        CameraListActivity a = start();
        addByDialog(a, "  Zed  ", DialogInterface.BUTTON_POSITIVE);
        addByDialog(a, "   ", DialogInterface.BUTTON_POSITIVE);
        addByDialog(a, "Cancelled", DialogInterface.BUTTON_NEGATIVE);
        addByDialog(a, "bob", DialogInterface.BUTTON_POSITIVE);
        // The current screen keeps insertion order. The blank and cancelled entries are absent,
        // and the spaces around the first name are trimmed.
        assertEquals(Arrays.asList("Zed", "bob"), names(a));
        // A fresh start reads the stored cameras, which come back in a different order.
        assertEquals(Arrays.asList("bob", "Zed"), names(start()));
    }

    @Test
    public void keyboardActionOrEnterInNameFieldAddsCamera() {
        CameraListActivity a = start();
        addByDialog(a, "Zed", DialogInterface.BUTTON_POSITIVE);
        EditText field = (EditText) a.findViewById(R.id.editName);
        field.setText("Alpha");
        // the on-screen keyboard's "Save" key: its action, with no key event
        field.onEditorAction(KeyEvent.KEYCODE_ENTER);
        // After a successful save the field is emptied and hidden.
        assertEquals("", field.getText().toString());
        assertEquals(View.GONE, field.getVisibility());
        field.setText("  ");
        // A blank name sent by action saves nothing; the final list has no such entry.
        field.onEditorAction(KeyEvent.KEYCODE_ENTER);
        field.setText("Bravo");
        // A hardware Enter key-down also saves.
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        assertEquals(Arrays.asList("Alpha", "Bravo", "Zed"), names(start()));
    }

    @Test
    public void removeAsksFirstThenDropsCameraAndItsSettings() {
        CameraListActivity a = start();
        addByDialog(a, "Door", DialogInterface.BUTTON_POSITIVE);
        String id = a.adapter.getCamera(0).getUuid().toString();
        // A per-camera setting, stored under its key with the camera's UUID appended, proves that
        // removal clears it.
        prefs().edit().putString("dlink.host" + id, "door.example").commit();
        ListView list = (ListView) a.findViewById(R.id.cameras);
        // Idles so the list lays out its rows before getChildAt is called.
        shadowOf(Looper.getMainLooper()).idle();

        list.getChildAt(0).findViewById(R.id.camDel).performClick();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(ask).getMessage().toString().contains("Door"));
        press(ask, DialogInterface.BUTTON_NEGATIVE);
        // Answering No keeps the camera.
        assertEquals(1, a.adapter.getCount());

        list.getChildAt(0).findViewById(R.id.camDel).performClick();
        press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, a.adapter.getCount());
        // Both the seeded host setting and the name setting under this id are gone.
        assertNull(prefs().getString("dlink.host" + id, null));
        assertNull(prefs().getString("dlink.came_name" + id, null));
        assertEquals(0, names(start()).size());
    }

    @Test
    public void aboutFromMenuShowsVersionAndRateOpensStorePage() {
        CameraListActivity a = start();
        shadowOf(a).clickMenuItem(R.id.aboutItem);
        AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
        String text = ((TextView) shadowOf(about).getView()).getText().toString();
        // The message contains the version label followed by " 1.1".
        assertTrue(text, text.contains(a.getString(R.string.version) + " 1.1"));
        press(about, DialogInterface.BUTTON_NEUTRAL);
        Intent rate = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        // The neutral button opens the app's store page by its package id.
        assertEquals("market://details?id=by.draralor.grabber.mix", rate.getDataString());
    }

    @Test
    public void whatsNewOnlyAfterUpgrade() {
        start();
        // Two starts on fresh preferences show no dialog.
        start();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // Storing an older version under this key makes the next start count as an upgrade, so it
        // shows What's New for 1.1.
        prefs().edit().putString("taldetra.analytics.appversion.current", "1.0").commit();
        CameraListActivity a = start();
        AlertDialog news = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(a.getString(R.string.whats_new_title), shadowOf(news).getTitle());
        assertTrue(shadowOf(news).getMessage().toString().contains("1.1"));
    }
}
