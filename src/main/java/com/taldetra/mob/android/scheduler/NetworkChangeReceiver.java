/*
 * Reduces the connectivity state to one of the labels wifi, roaming, local, roaming_4g, local_4g
 * or unknown. On each broadcast it compares that label with the one stored under
 * "app_network_state" in default preferences. A changed label is saved, and only a move from
 * unknown to any other label calls ScheduleManager.onNetworkAvailable.
 */
package com.taldetra.mob.android.scheduler;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.util.Log;

public class NetworkChangeReceiver extends BroadcastReceiver {

    public static String getNetworkState(Context context) {
        String networkState;
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // Checked in priority order: Wi-Fi wins over mobile, and mobile wins over WiMAX; a
            // null lookup or any other failure inside the try ends in the catch as unknown.
            if (cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnected()) {
                networkState = "wifi";
            } else if (cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).isConnected()) {
                if (cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).isRoaming()) {
                    networkState = "roaming";
                } else {
                    networkState = "local";
                }
            } else if (cm.getNetworkInfo(ConnectivityManager.TYPE_WIMAX) != null && cm.getNetworkInfo(ConnectivityManager.TYPE_WIMAX).isConnected()) {
                if (cm.getNetworkInfo(ConnectivityManager.TYPE_WIMAX).isRoaming()) {
                    networkState = "roaming_4g";
                } else {
                    networkState = "local_4g";
                }
            } else {
                networkState = "unknown";
            }


        } catch (Exception e) {
            Log.e( "taldetra", "getNetworkState error ", e );
            networkState = "unknown";
        }
        return networkState;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i("taldetra-scheduler", "NetworkChangeReceiver -> arrived " + intent.getAction());
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // With nothing stored the previous label counts as unknown, so the first known state seen
        // is treated as signal regained.
        String oldNetworkState = prefs.getString("app_network_state", "unknown");
        String currentNetworkState = getNetworkState(context);
        if (!currentNetworkState.equals(oldNetworkState)) {
            // change network state
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("app_network_state", currentNetworkState);
            editor.commit();

            Log.i("taldetra", "Network changed from '" + oldNetworkState + "' to '" + currentNetworkState + "'");

            // Example: wifi to local only updates the stored label, while unknown to wifi also
            // wakes the scheduler.
            if (!"unknown".equals(currentNetworkState) && "unknown".equals(oldNetworkState)) {
                // we got signal back
                ScheduleManager.getInstance().onNetworkAvailable(context);
            }
        }
    }
}
