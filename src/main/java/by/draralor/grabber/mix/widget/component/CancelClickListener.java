/*
 * Negative button of the remove dialog: it just cancels the dialog, so the camera list is left
 * unchanged.
 */
package by.draralor.grabber.mix.widget.component;

import android.content.DialogInterface;

class CancelClickListener implements DialogInterface.OnClickListener {

    final CameraAdapter adapter;

    CancelClickListener(CameraAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public void onClick(DialogInterface dialog, int id) {
        dialog.cancel();
    }
}
