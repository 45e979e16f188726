/*
 * Backs a ListView of camera entries, one row each with the camera name, an on/off status icon, a
 * delete icon and a settings area. Every row shares one listener per control; each listener finds
 * its row's list position and calls back here, so delete goes through a confirmation dialog to
 * removeCamera, settings opens the settings activity, and the status icon calls updateStatus.
 * Binding a row whose camera state is unknown also starts a status read. StatusUpdateTask writes
 * the result into the CameraEntry and calls notifyDataSetChanged, which rebinds the rows.
 * Positions are the only link between rows, listeners and the list, so a removal shifts the
 * positions of later entries.
 */
package by.draralor.grabber.mix.widget.component;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import by.draralor.grabber.mix.DlinkWidgetActivity;
import by.draralor.grabber.mix.R;
import by.draralor.grabber.mix.camera.CameraEntry;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class CameraAdapter extends BaseAdapter {

    /**
     * Package-private so the row listeners and the task log under the same tag.
     */
    static final String TAG = CameraAdapter.class.getSimpleName();

    /**
     * The caller's list is kept by reference, so adds and removals here change that list; a null
     * list is replaced with an empty one.
     */
    private List<CameraEntry> cameras;

    private Context context;
    private LayoutInflater inflater;

    /**
     * A single instance of each listener serves every row; none holds per-row state.
     */
    private View.OnClickListener removeClickListener = new RemoveClickListener(this);
    private View.OnClickListener settingsClickListener = new SettingsClickListener(this);

    private View.OnClickListener statusClickListener = new StatusClickListener(this);

    public CameraAdapter(Context context, List<CameraEntry> cameras) {
        try {
            if (context!=null) {
                this.context = context;
                inflater = LayoutInflater.from(context);
            }

            if (cameras != null) {
                this.cameras = cameras;
                notifyDataSetChanged();
            } else {
                this.cameras = new ArrayList<CameraEntry>();
            }
        } catch (Exception e) {
            Log.e(TAG, "constructor:" + e.getMessage());
        }
    }

    /**
     * A null name shows "unknown camera". A known state picks the enabled icon or the power-off
     * icon, and an unknown (null) state shows power-off and starts a read.
     */
    private void bindView(View convertView, ViewHolder holder, int position) {

        try {
            CameraEntry camera = cameras.get(position);
            if  (camera != null) {
                if (camera.getName() == null) {
                    holder.title.setText("unknown camera");
                } else {
                    holder.title.setText(camera.getName());
                }
                if (camera.getEnabled() != null) {
                    if (camera.getEnabled()) {
                        holder.statusIcon.setImageResource(R.drawable.enable);
                    } else {
                        holder.statusIcon.setImageResource(android.R.drawable.ic_lock_power_off);

                    }                                        
                } else {
                    holder.statusIcon.setImageResource(android.R.drawable.ic_lock_power_off);

                    // No requested state is passed, so the task only reads the current state; the
                    // row view lets updateStatus find this row's progress bar.
                    updateStatus(camera, convertView, null);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "get view: " + e.getMessage());
        }
    }

    /**
     * The activity gets the camera name and its UUID string as extras; a null UUID throws here and
     * is only logged.
     */
    void startSettings(CameraEntry camera) {
        if (camera != null) {
            try {
                Intent settingsIntent = new Intent(context, DlinkWidgetActivity.class);
                settingsIntent.putExtra("dlink.came_name", camera.getName());
                settingsIntent.putExtra("dlink.came_id", camera.getUuid().toString());
                context.startActivity(settingsIntent);
            } catch (Exception e) {
                Log.e(TAG, e.toString());
            }
        }
    }

    /**
     * The yes listener gets the position as it is now, so the list must not change while the
     * dialog is open.
     */
    final void confirmRemove(final int deletePosition) {
        CameraEntry camera = getCamera(deletePosition);
        if (camera != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(R.string.remove_camera);
            Resources aResources = context.getResources();
            String msg = aResources.getString(R.string.ask_remove_camera);
            // The camera name fills argument {0} of the ask_remove_camera text.
            msg = MessageFormat.format(msg, camera.getName());
            builder.setMessage(msg)
                    .setCancelable(true)
                    .setPositiveButton(R.string.yes, new RemoveConfirmListener(this, deletePosition))
                    .setNegativeButton(R.string.no, new CancelClickListener(this));
            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    /**
     * Only a null list yields null; an out-of-range index throws from List.get.
     */
    public CameraEntry getCamera(final int index) {
        CameraEntry camera = null;
        if (cameras != null) {
            camera = cameras.get(index);
        }
        return camera;
    }

    public List<CameraEntry> getCameras() {
        return cameras;
    }

    /**
     * Entries that are null, have a null name, or have a name that is blank after trimming (e.g. "
     * ") are ignored; duplicates are not checked.
     */
    public void addCamera(CameraEntry camera) {
        try {
            if (camera != null && camera.getName() != null && camera.getName().trim().length() > 0) {
                cameras.add(camera);
                notifyDataSetChanged();
            }
        } catch (Exception e) {
           Log.e(TAG, e.getMessage());
        }
    }

    /**
     * requestState is passed to the task unchanged: null when a row is bound with unknown state,
     * or the state asked for from the status icon.
     */
    public void updateStatus(final CameraEntry camera, final View view, Boolean requestState) {
        {
            // A camera whose row is not on screen has no view, and its task no progress bar.
            ProgressBar pb = view == null ? null : (ProgressBar) view.findViewById(R.id.progressBar);
            try {

                if (camera!=null) {
                    // A read starts only when this row's progress bar, if any, is GONE, so a
                    // rebind does not ask again while one runs; a requested state always starts.
                    // The task hides the bar when it ends, the catch below if it fails to start.
                    if (requestState != null || pb == null || pb.getVisibility() == ProgressBar.GONE) {
                        // The camera's UUID string is the only argument given to the task.
                        new StatusUpdateTask(this, context, requestState, pb, camera).execute(camera.getUuid().toString());
                        if (pb != null)
                            pb.setVisibility(ProgressBar.VISIBLE);
                    }
                }

            } catch (Exception e) {
                Log.e(TAG, e.getMessage());
                if (pb != null)
                    pb.setVisibility(ProgressBar.GONE);
            }
        }


    }

    /**
     * Removes the entry and refreshes the list, then deletes this camera's per-UUID preference
     * keys and drops its UUID from the "dlink.cams" value. That value is a separator-joined string
     * handled by MultiSelectListPreference.splitValues and joinValues; for example, a stored set
     * {a, b} minus b is written back as "a" followed by one separator.
     */
    public void removeCamera(final int deletePosition) {
        try {
            // The UUID is read before removal because the entry is gone afterwards.
            String uuid = cameras.get(deletePosition).getUuid().toString();
            cameras.remove(deletePosition);

            notifyDataSetChanged();

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

            // A missing or empty "dlink.cams" value makes splitValues return null, and then only
            // the per-camera keys are removed.
            Set<String> cams = MultiSelectListPreference.splitValues(prefs.getString("dlink.cams", null));

            SharedPreferences.Editor prefEditor = prefs.edit();

            prefEditor.remove("dlink.came_name" + uuid);
            prefEditor.remove("dlink.user" + uuid);
            prefEditor.remove("dlink.password" + uuid);
            prefEditor.remove("dlink.host" + uuid);
            prefEditor.remove("dlink.port" + uuid);
            prefEditor.remove("dlink.sensitivity" + uuid);


            if (cams!=null) {

                Iterator<String> iterator = cams.iterator();
                while (iterator.hasNext()) {
                    String cam = iterator.next();
                    if (cam.equals(uuid)) {
                        // At most one matching UUID is removed; the set from splitValues holds no
                        // duplicates anyway.
                        iterator.remove();
                        break;
                    }
                }

                // joinValues returns null when the set is now empty.
                String camsString = MultiSelectListPreference.joinValues(cams);
                prefEditor.putString("dlink.cams", camsString);
            }

            // commit writes the edits synchronously on the calling thread.
            prefEditor.commit();
        } catch (Exception e) {
             Log.e(TAG, e.getMessage());
        }
    }

    @Override
    public int getCount() {
        return (cameras == null) ? 0 : cameras.size();
    }

    @Override
    public Object getItem(int position) {
        return getCamera(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, so ids of later entries change after a removal.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent){
        ViewHolder holder;
        try {
            // A new row is inflated once and its child views are cached in a ViewHolder stored as
            // the row's tag; listeners are attached only here because recycled rows keep them.
            if  (convertView == null) {
                convertView = inflater.inflate(R.layout.cam_item, null);
                holder = new ViewHolder();
                holder.title = (TextView) convertView.findViewById(R.id.title);

                holder.statusIcon = (ImageView) convertView.findViewById(R.id.camStatus);
                holder.deleteIcon = (ImageView) convertView.findViewById(R.id.camDel);
                holder.settingsLayout = (LinearLayout) convertView.findViewById(R.id.settingsLayout);

                holder.deleteIcon.setOnClickListener(removeClickListener);
                holder.statusIcon.setOnClickListener(statusClickListener);
                holder.settingsLayout.setOnClickListener(settingsClickListener);

                holder.progressBar = (ProgressBar) convertView.findViewById(R.id.progressBar);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // Binding runs for both new and recycled rows, so every field is set again each time.
            bindView(convertView, holder, position);
        }catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
        return convertView;
    }


}
