/*
 * Handles the OK button of the add-camera dialog. A non-blank name is trimmed and becomes a new
 * camera entry, which is saved to preferences before it is added to the list.
 */
package by.draralor.grabber.mix;

import android.content.DialogInterface;
import android.widget.EditText;

import by.draralor.grabber.mix.camera.CameraEntry;

class AddCameraDialogListener implements DialogInterface.OnClickListener {

	final CameraListActivity activity;

	private final EditText text;

	AddCameraDialogListener(CameraListActivity cameraListActivity,
			EditText text) {
		this.activity = cameraListActivity;
		this.text = text;
	}

	@Override
	public void onClick(DialogInterface dialog, int whichButton) {
		// Blank or whitespace-only input adds nothing, and the dialog simply closes.
		if (text.getText() != null && text.getText().toString().trim().length() > 0) {
			CameraEntry camera = new CameraEntry(text.getText().toString().trim());
			activity.saveCamera(camera);
			activity.adapter.addCamera(camera);
		}
	}
}
