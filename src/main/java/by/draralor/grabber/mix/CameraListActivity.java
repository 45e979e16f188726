/*
 * Main screen that lists the cameras stored in the default SharedPreferences. There, "dlink.cams"
 * holds the joined set of camera ids, and "dlink.came_name" plus an id holds each camera's name.
 * onCreate sets the layout and finds the ad view. loadCameras then wires the buttons and builds a
 * name-sorted CameraAdapter, and loadAds requests an ad. The small listener classes call back into
 * saveCamera, setAllEnabled, updateAllStates and showAddCameraDialog, and they reach the shared
 * adapter and name field directly, so loadCameras must set both before any listener fires.
 */
package by.draralor.grabber.mix;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Toast;

import by.draralor.grabber.mix.camera.CameraEntry;
import by.draralor.grabber.mix.widget.component.AboutHelper;
import by.draralor.grabber.mix.widget.component.CameraAdapter;
import by.draralor.grabber.mix.widget.component.MultiSelectListPreference;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class CameraListActivity extends Activity {

	/**
	 * Set by loadCameras. setAllEnabled and updateAllStates use its first visible position to map
	 * an adapter index to an on-screen row.
	 */
	private ListView cameraList;
	private ImageButton addCameraButton;
	private ImageButton refreshButton;
	private ImageButton enableButton;
	private ImageButton disableButton;
	/**
	 * Package-visible so the add-camera listeners can append to it. It stays null if loadCameras
	 * throws before creating it.
	 */
	CameraAdapter adapter;
	/**
	 * Inline name field that EditorActionListener reads, clears and hides after adding a camera.
	 */
	EditText nameEditText;
	/**
	 * Must be found in onCreate before loadAds runs. CameraAdListener makes it visible once an ad
	 * arrives.
	 */
	AdView adView;

	private void loadAds() {
		try {
			// The listener is attached before the request, so the loaded callback cannot be
			// missed.
			adView.setAdListener(new CameraAdListener(this));
			adView.loadAd(new AdRequest.Builder().build());
		} catch (Exception e) {
			Log.e("CameraListActivity", "showAds error", e);
		}
	}

	/**
	 * Appends the camera's UUID to the stored id set and stores its name under the id-suffixed
	 * key, with both writes in one commit. Adding a UUID that is already present leaves the set
	 * unchanged but rewrites the name.
	 */
	void saveCamera(CameraEntry camera) {
		try {
			SharedPreferences p = PreferenceManager
					.getDefaultSharedPreferences(this);
			Set<String> cams = MultiSelectListPreference
					.splitValues(p.getString("dlink.cams", null));
			// When no set is stored, an insertion-ordered one is started, so ids keep the order in
			// which they were added.
			if (cams == null)
				cams = new LinkedHashSet<String>();

			cams.add(camera.getUuid().toString());

			SharedPreferences.Editor editor = p.edit();
			editor.putString("dlink.cams",
					MultiSelectListPreference.joinValues(cams));
			// The id follows the prefix with no separator; loadCameras builds the same key to read
			// the name back.
			editor.putString("dlink.came_name" + camera.getUuid().toString(),
					camera.getName());
			editor.commit();

		} catch (Exception e) {
			Log.e("CameraListActivity", e.toString());
		}
	}

	private void setRefreshEnabled(boolean enable) {
		refreshButton.setEnabled(enable);
		refreshButton.setClickable(enable);
	}

	private void loadCameras() {
		try {
			
			int counter = com.taldetra.mob.android.scheduler.analytics.AnalyticsTracker.onAppStart(this);
			com.taldetra.mob.android.scheduler.ScheduleManager.getInstance().onNewSession(this);
			SharedPreferences p = PreferenceManager
					.getDefaultSharedPreferences(this);

			// The what's-new dialog and the scheduler's onBoot run only when the launch counter
			// returned by onAppStart equals 2.
			if (counter == 2) {
				AboutHelper.showWhatsNew(this);
				com.taldetra.mob.android.scheduler.ScheduleManager.getInstance().onBoot(this);
			}
			
			addCameraButton = (ImageButton) findViewById(R.id.addCameraBtn);
			enableButton = (ImageButton) findViewById(R.id.enableBtn);
			disableButton = (ImageButton) findViewById(R.id.disableBtn);
			refreshButton = (ImageButton) findViewById(R.id.refreshBtn);
			// Refresh stays disabled unless a stored id set is found below.
			setRefreshEnabled(false);

			nameEditText = (EditText) findViewById(R.id.editName);
			nameEditText.setImeActionLabel("Save", KeyEvent.KEYCODE_ENTER);

			cameraList = (ListView) findViewById(R.id.cameras);

			nameEditText
					.setOnEditorActionListener(new EditorActionListener(this));

			refreshButton.setOnClickListener(new RefreshClickListener(this));

			enableButton.setOnClickListener(new EnableClickListener(this));

			disableButton.setOnClickListener(new DisableClickListener(this));

			addCameraButton.setOnClickListener(new AddCameraClickListener(this));

			Set<String> cams = MultiSelectListPreference.splitValues(p
					.getString("dlink.cams", null));

			ListView cameraList = (ListView) findViewById(R.id.cameras);

			List<CameraEntry> cam = new ArrayList<CameraEntry>();

			if (cams != null) {
				for (String id : cams) {
					String name = p.getString(
							"dlink.came_name" + id, null);
					// Ids without a stored name are skipped. A malformed id makes UUID.fromString
					// throw, and the catch then ends setup before the adapter is made.
					if (name != null) {
						CameraEntry camera = new CameraEntry(name, UUID.fromString(id));
						cam.add(camera);
					}
				}

				setRefreshEnabled(true);
			}

			// The list is sorted before the adapter gets it, so adapter indexes follow
			// case-insensitive name order.
			Collections.sort(cam, new CameraNameComparator(this));

			adapter = new CameraAdapter(this, cam);
			cameraList.setAdapter(adapter);
			cameraList
					.setOnItemClickListener(new CameraItemClickListener(this, this));

		} catch (Exception e) {
			Log.e("CameraListActivity", e.toString());
		}
	}

	/**
	 * The i-th camera is paired with its row among the list's visible children, or with null when
	 * its row is not on screen.
	 */
	final void setAllEnabled(boolean enabled) {
		try {
			
			String text = !enabled ? "Disabling" : "Enabling";
			Toast t = Toast.makeText(this, text
				+ " the motion detectors", Toast.LENGTH_LONG);
			t.show();
			int i = 0;
			for (CameraEntry camera : adapter.getCameras()) {
				// Example: with row 3 first on screen, camera 5 maps to child 2 and camera 1 maps
				// to child -2.
				View view = cameraList.getChildAt(i - cameraList.getFirstVisiblePosition());
				adapter.updateStatus(camera, view, enabled);
				i++;
			}
		} catch (Exception e) {
			Log.e("CameraListActivity", e.getMessage());
		}
	}

	final void updateAllStates() {
		try {
			// Refuses with a toast when there is no adapter or it holds no cameras.
			if (adapter == null || adapter.getCameras() == null
					|| adapter.getCameras().size() <= 0) {
				Toast t = Toast
						.makeText(
								this,
								"There are no cameras for updating the motion detectors states",
								Toast.LENGTH_LONG);
				t.show();
				return;
			}

			Toast t = Toast.makeText(this,
					"Updating the motion detectors states", Toast.LENGTH_LONG);
			t.show();

			int i = 0;
			for (CameraEntry camera : adapter.getCameras()) {
				View view = cameraList.getChildAt(i - cameraList.getFirstVisiblePosition());
				// Passes null where setAllEnabled passes true or false.
				adapter.updateStatus(camera, view, null);
				i++;
			}
		} catch (Exception e) {
			Log.e("CameraListActivity", e.getMessage());
		}
	}

	final void showAddCameraDialog() {
		// A fresh input field is made each time; AddCameraDialogListener reads it when OK is
		// pressed.
		final EditText input = new EditText(this);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.add_camera);

		builder.setView(input)
				.setCancelable(true)
				.setPositiveButton(R.string.ok,
						new AddCameraDialogListener(this, input))
				.setNegativeButton(R.string.cancel,
						new CancelDialogListener(this));
		AlertDialog alert = builder.create();
		alert.show();
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.main);
		
		adView = (AdView)findViewById(R.id.adView);
		
		// Runs after setContentView, since it looks up views in the inflated layout.
		loadCameras();
		loadAds();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.app_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		switch (item.getItemId()) {
		case R.id.aboutItem:
			AboutHelper.showAbout(this);
			result = true;
			break;
		default:
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}
}
