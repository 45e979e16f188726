/*
 * Home-screen widget with one toggle button that drives the motion detectors of every stored
 * camera. onUpdate draws the button from the first camera's stored "dlink.state" flag and attaches
 * the click broadcast through setButtonClick. It then starts a DlinkControlTask with a null state
 * for all ids. A button press comes back as actionReceiverAction in onReceive, which starts a task
 * with the inverse of that first flag for all ids, so every camera is driven to the same new
 * state.
 */
package by.draralor.grabber.mix;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.Toast;

import by.draralor.grabber.mix.dlink.DlinkControlTask;
import by.draralor.grabber.mix.widget.component.MultiSelectListPreference;

import java.util.Set;

public class DlinkMotionWidget extends AppWidgetProvider {

	public static String configureAction = "ConfigureWidget";
	/**
	 * Action of the button's broadcast; setButtonClick sets it and onReceive matches it.
	 */
	public static String actionReceiverAction = "ActionReceiverWidget";

	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			// Deletion is handled in this branch and is not passed on to super.
			if (AppWidgetManager.ACTION_APPWIDGET_DELETED.equals(intent
					.getAction())) {
				final int appWidgetId = intent.getExtras().getInt(
						AppWidgetManager.EXTRA_APPWIDGET_ID,
						AppWidgetManager.INVALID_APPWIDGET_ID);
				// Only a real widget id, not the INVALID default, is forwarded to onDeleted.
				if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
					this.onDeleted(context, new int[] { appWidgetId });
				}
			} else {
				if (intent.getAction().equals(actionReceiverAction)) {

					try {

						Toast t = Toast.makeText(context, "Updating state",
								Toast.LENGTH_SHORT);
						t.show();

						SharedPreferences p = PreferenceManager
								.getDefaultSharedPreferences(context);

						Set<String> cams = MultiSelectListPreference
								.splitValues(p.getString("dlink.cams",
										null));

						if (cams != null && cams.size() > 0) {
							// The first id in the set's iteration order decides the toggle. For
							// example, if its flag is stored as true, all cameras are sent false.
							boolean currentState = p.getBoolean(
									"dlink.state" + cams.toArray()[0], false);

							Log.d("DlinkMotionWidget", !currentState + " "
									+ cams.size());

							DlinkControlTask task = new DlinkControlTask(context,
									!currentState);

							task.execute(cams.toArray());
						} else {
							Toast t2 = Toast.makeText(context, "No cameras",
									Toast.LENGTH_SHORT);
							t2.show();
						}

					} catch (Exception e) {
						Log.e("DlinkMotionWidget", e.getMessage());
					}

				}

				// Runs for every other action too, so the standard update broadcast still reaches
				// onUpdate.
				super.onReceive(context, intent);
			}
		} catch (Exception e) {
			Log.e("DlinkMotionWidget", e.getMessage());
		}
	}

	/**
	 * Gives the button its click. Every view pushed to the widget replaces its whole view, so
	 * each one needs it.
	 */
	public static void setButtonClick(Context context, RemoteViews remoteViews) {
		Intent intentActionReceiver = new Intent(context,
				DlinkMotionWidget.class);
		intentActionReceiver.setAction(actionReceiverAction);

		PendingIntent pendingIntentActionReceiver = PendingIntent
				.getBroadcast(context, 0, intentActionReceiver, 0);

		remoteViews.setOnClickPendingIntent(R.id.imageButtonEnable,
				pendingIntentActionReceiver);
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {

		try {
			if (context == null || appWidgetManager == null)
				return;

			RemoteViews remoteViews = new RemoteViews(context.getPackageName(),
					R.layout.widget);

			SharedPreferences p = PreferenceManager
					.getDefaultSharedPreferences(context);

			Set<String> cams = MultiSelectListPreference.splitValues(p
					.getString("dlink.cams", null));

			// Shows the first camera's stored state, the one the button handler inverts.
			Boolean currentState = cams != null && cams.size() > 0
					&& p.getBoolean("dlink.state" + cams.toArray()[0], false);
			// Auto-unboxed, and false whenever there are no stored cameras.
			if (currentState)
				remoteViews.setImageViewResource(R.id.imageButtonEnable,
						R.drawable.enable);
			else
				remoteViews.setImageViewResource(R.id.imageButtonEnable,
						R.drawable.disable);

			setButtonClick(context, remoteViews);

			// Every widget id gets the same views.
			appWidgetManager.updateAppWidget(appWidgetIds, remoteViews);

			// A non-null but empty set still starts a task, with no ids.
			if (cams != null) {

				Log.e("DlinkMotionWidget", "getState=" + null + " "
						+ cams.size());

				DlinkControlTask task = new DlinkControlTask(context, null);

				task.execute(cams.toArray());
			} else {
				Toast t2 = Toast.makeText(context, "No cameras",
						Toast.LENGTH_SHORT);
				t2.show();
			}

		} catch (Exception e) {
			Log.e("DlinkMotionWidget", e.getMessage());
		}
	}
}
