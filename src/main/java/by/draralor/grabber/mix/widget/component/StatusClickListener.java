/*
 * Status icon handler for camera rows: finds the row's camera and asks the adapter to change its
 * state or read it.
 */
package by.draralor.grabber.mix.widget.component;

import android.util.Log;
import android.view.View;
import android.widget.ListView;

import by.draralor.grabber.mix.camera.CameraEntry;

class StatusClickListener implements View.OnClickListener {

    final CameraAdapter adapter;

    StatusClickListener(CameraAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public void onClick(View view) {
    try {
        // The ListView is taken as three parents up, while the icon's direct parent is the view
        // whose position is looked up.
        ListView listView = (ListView) view.getParent().getParent().getParent();
        int i = listView.getPositionForView((View) view.getParent());
        CameraEntry camera = adapter.getCamera(i);
        if (camera != null) {
            // Request the opposite state; unknown state stays unknown
            Boolean state = camera.getEnabled() == null ? null : !camera.getEnabled();
            // The icon's parent is passed as the row view so updateStatus can find the progress
            // bar in it by id.
            adapter.updateStatus(camera, (View)view.getParent(), state);
        }
    } catch (Exception e) {
       Log.e(CameraAdapter.TAG, e.toString());
    }
    }
}
