/*
 * Delete icon handler for camera rows: finds the icon's row position and asks the adapter to
 * confirm removing that camera.
 */
package by.draralor.grabber.mix.widget.component;

import android.util.Log;
import android.view.View;
import android.widget.ListView;

class RemoveClickListener implements View.OnClickListener {

    final CameraAdapter adapter;

    RemoveClickListener(CameraAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public void onClick(View v) {
    try {
        // The icon's parent is taken as the row and its parent as the ListView; getPositionForView
        // maps the row to its adapter position.
        ListView listView = (ListView) v.getParent().getParent();
        int i = listView.getPositionForView((View)v.getParent());

        adapter.confirmRemove(i);
    } catch (Exception e) {
        Log.e(CameraAdapter.TAG, e.getMessage());
    }
    }
}
