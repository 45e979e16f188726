/*
 * Launches the app's launcher activity under Robolectric, turns its main screen into lines of
 * text, and checks that text. launch finds the activity class through the manifest's launch intent
 * and runs it through setup. describe reads the title, four image buttons, the name field, each
 * entry in the camera adapter and the ad view. The second test writes saved cameras into default
 * shared preferences before launching, so the list is built from them.
 */
package by.draralor.grabber.mix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;

import by.draralor.grabber.mix.camera.CameraEntry;
import by.draralor.grabber.mix.widget.component.CameraAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: opens the app as a phone's launcher does (the manifest's launcher activity) and
 * prints what the main screen shows. The README's start command runs startsFromLauncher.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenStartTest {

	/**
	 * The class name comes from the launch intent's component and is loaded by reflection;
	 * asSubclass throws ClassCastException if it is not an Activity, and setup() drives the
	 * activity through create, start and resume.
	 */
	static Activity launch() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		Class<? extends Activity> type = Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
		return Robolectric.buildActivity(type, launcher).setup().get();
	}

	static String describe(Activity activity) {
		StringBuilder screen = new StringBuilder(activity.getTitle() + "\n");
		// Each button gives one line, with " (off)" added when it is disabled; a disabled button
		// described as Refresh prints "[button Refresh (off)]".
		for (int id : new int[] { R.id.addCameraBtn, R.id.enableBtn, R.id.disableBtn, R.id.refreshBtn }) {
			ImageButton button = (ImageButton) activity.findViewById(id);
			screen.append("[button ").append(button.getContentDescription())
					.append(button.isEnabled() ? "" : " (off)").append("]\n");
		}
		EditText name = (EditText) activity.findViewById(R.id.editName);
		screen.append("[name field: ").append(name.getHint()).append("] ").append(name.getText()).append("\n");
		// The cast assumes the list's adapter is a CameraAdapter.
		CameraAdapter adapter = (CameraAdapter) ((ListView) activity.findViewById(R.id.cameras)).getAdapter();
		for (CameraEntry camera : adapter.getCameras()) {
			// The state is a Boolean, so null is printed as "unknown" rather than being unboxed.
			Boolean state = camera.getEnabled();
			screen.append("camera ").append(camera.getName()).append(": ")
					.append(state == null ? "unknown" : state ? "enabled" : "disabled").append("\n");
		}
		// The ad line is always written last, which the endsWith check in startsFromLauncher
		// relies on.
		boolean adShown = activity.findViewById(R.id.adView).getVisibility() == View.VISIBLE;
		return screen.append("[ad view ").append(adShown ? "visible" : "hidden").append("]").toString();
	}

	@Test
	public void startsFromLauncher() throws Exception {
		Activity activity = launch();
		String screen = describe(activity);
		System.out.println(screen);

		assertTrue(activity instanceof CameraListActivity);
		// With no saved cameras Refresh is expected to be disabled; listsSavedCamerasSortedByName
		// expects it enabled once cameras exist.
		assertTrue(screen.contains("[button Add]") && screen.contains("[button Refresh (off)]"));
		assertTrue(screen.endsWith("[ad view visible]"));
	}

	@Test
	public void listsSavedCamerasSortedByName() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// commit() writes synchronously, so the activity sees both cameras when it starts; each
		// id's display name sits under "dlink.came_name" followed by that id.
		PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putString("dlink.cams", "22222222-0000-0000-0000-000000000000OV=I=XseparatorX=I=VO"
						+ "11111111-0000-0000-0000-000000000000OV=I=XseparatorX=I=VO")
				.putString("dlink.came_name22222222-0000-0000-0000-000000000000", "garage")
				.putString("dlink.came_name11111111-0000-0000-0000-000000000000", "Yard").commit();

		String screen = describe(launch());

		// (?s) lets .* cross newlines, and the pattern needs garage's line directly before Yard's,
		// although id 2 is stored first; a case-sensitive comparison would put "Yard" first.
		assertTrue(screen, screen.matches("(?s).*\ncamera garage: [a-z]+\ncamera Yard: [a-z]+\n.*"));
		assertTrue(screen.contains("[button Refresh]"));
	}
}
