/*
 * Shows the tapped row's item as a short toast.
 */
package by.draralor.grabber.mix;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

class CameraItemClickListener implements AdapterView.OnItemClickListener {

	final CameraListActivity activity;

	private final Context context;

	CameraItemClickListener(CameraListActivity cameraListActivity,
			Context context) {
		this.activity = cameraListActivity;
		this.context = context;
	}

	@Override
	public void onItemClick(AdapterView<?> a, View v, int position, long id) {
		try {
			// If the item is not a String, this cast throws and the catch only logs it, so no
			// toast appears.
			String data = (String) a.getItemAtPosition(position);

			Toast.makeText(context, data, Toast.LENGTH_SHORT).show();
		} catch (Exception e) {
			Log.e("CameraListActivity", e.toString());
		}
	}

}
