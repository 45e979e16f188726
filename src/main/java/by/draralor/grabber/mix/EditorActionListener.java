package by.draralor.grabber.mix;

import android.content.Context;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import by.draralor.grabber.mix.camera.CameraEntry;

/**
 * Enter or the keyboard's action key in the inline name field adds a camera, clears the field,
 * then hides the keyboard and the field.
 */
class EditorActionListener implements TextView.OnEditorActionListener {

	final CameraListActivity activity;

	EditorActionListener(CameraListActivity cameraListActivity) {
		this.activity = cameraListActivity;
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		try {
			// The on-screen keyboard's action key comes with no key event.
			if (event == null || (event.getAction() == KeyEvent.ACTION_DOWN)
					&& ((event.getKeyCode() == KeyEvent.KEYCODE_ENTER))) {

				// A blank name adds nothing, but the field is still hidden. Unlike the dialog, the
				// name is kept untrimmed.
				if (v.getText() != null && v.getText().toString().trim().length() > 0) {
					CameraEntry camera = new CameraEntry(v.getText().toString());
					activity.adapter.addCamera(camera);
					activity.nameEditText.setText("");
					activity.saveCamera(camera);
				}

				InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(activity.nameEditText
						.getWindowToken(), 0);

				activity.nameEditText.setVisibility(View.GONE);
			}
		} catch (Exception e) {
			Log.e("CameraListActivity", e.toString());
		}

		// Returning true consumes every editor action, not just Enter.
		return true;
	}
}
