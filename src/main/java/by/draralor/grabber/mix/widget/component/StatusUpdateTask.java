/*
 * A DlinkControlTask tied to one list row. After the base class handles the result, it stores the
 * returned state on the camera, asks the adapter to redraw its rows, and hides the row's progress
 * bar.
 */
package by.draralor.grabber.mix.widget.component;

import android.content.Context;
import android.util.Log;
import android.widget.ProgressBar;

import by.draralor.grabber.mix.camera.CameraEntry;
import by.draralor.grabber.mix.dlink.DlinkControlTask;

class StatusUpdateTask extends DlinkControlTask {

    final CameraAdapter adapter;
    private final ProgressBar progressBar;
    private final CameraEntry camera;

    StatusUpdateTask(CameraAdapter adapter, Context context, Boolean requestState, ProgressBar pb, CameraEntry camera) {
        super(context, requestState);
        this.adapter = adapter;
        this.progressBar = pb;
        this.camera = camera;
    }

    @Override
    protected void updateWidgets(Boolean[] result) {
        super.updateWidgets(result);
        try {
            // Only a one-element result is applied. Boolean.TRUE sets the camera enabled, while
            // false or a null element sets it disabled. The finally block hides the bar even when
            // the result is skipped or applying it fails.
            if (result != null && result.length == 1) {
                Boolean newState = result[0];
                if (newState != null && newState) {
                    camera.setEnabled(true);
                } else {
                    camera.setEnabled(false);
                }
                adapter.notifyDataSetChanged();
            }
        } catch (Exception e) {
            Log.e(CameraAdapter.TAG, e.getMessage());
        } finally {
            if (progressBar != null)
                progressBar.setVisibility(ProgressBar.GONE);
        }
    }
}
