/*
 * Settings handler for camera rows: walks two parents up from the clicked area to the ListView,
 * finds the row's position and opens that camera's settings.
 */
package by.draralor.grabber.mix.widget.component;

import android.view.View;
import android.widget.ListView;

class SettingsClickListener implements View.OnClickListener {

    final CameraAdapter adapter;

    SettingsClickListener(CameraAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public void onClick(View view) {
        try {
            ListView listView = (ListView) view.getParent().getParent();
            int i = listView.getPositionForView((View) view.getParent());
            adapter.startSettings(adapter.getCamera(i));
        } catch (Exception e) {
        }
    }
}
