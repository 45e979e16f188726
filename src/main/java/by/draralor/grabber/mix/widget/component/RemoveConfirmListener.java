/*
 * Yes button of the remove dialog: removes the camera at the position captured when the dialog was
 * built, not at click time.
 */
package by.draralor.grabber.mix.widget.component;

import android.content.DialogInterface;

class RemoveConfirmListener implements DialogInterface.OnClickListener {

    final CameraAdapter adapter;

    private final int deletePosition;

    RemoveConfirmListener(CameraAdapter adapter, int deletePosition) {
        this.adapter = adapter;
        this.deletePosition = deletePosition;
    }

    @Override
    public void onClick(DialogInterface dialog, int id) {
        adapter.removeCamera(deletePosition);
    }
}
