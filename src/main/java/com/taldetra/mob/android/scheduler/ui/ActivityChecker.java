package com.taldetra.mob.android.scheduler.ui;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

/**
 * Reads what the host application declares in its manifest: its activities, and the library's
 * settings as application meta-data.
 */
public class ActivityChecker {

	/**
	 * Whether the application's manifest declares the activity with this class name.
	 */
	public static boolean isActivityAvailable(Context context, String className) {
		try {
			ActivityInfo[] activities = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES).activities;
			if (activities != null) {
				for (ActivityInfo activity : activities) {
					if (className.equals(activity.name))
						return true;
				}
			}
		} catch (PackageManager.NameNotFoundException e) {
			// not installed: nothing is declared
		}
		return false;
	}

	/**
	 * The application's meta-data, or null when there is none.
	 */
	private static Bundle getSettings(Context context) {
		try {
			return context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}

	/**
	 * A setting as text; defaultValue when the key is absent.
	 */
	public static String getString(Context context, String key, String defaultValue) {
		Bundle settings = getSettings(context);
		Object value = settings == null ? null : settings.get(key);
		return value == null ? defaultValue : value.toString();
	}

	/**
	 * A setting as a flag, declared as a boolean or as the text "true"/"false"; defaultValue when
	 * the key is absent.
	 */
	public static boolean getBoolean(Context context, String key, boolean defaultValue) {
		String value = getString(context, key, null);
		return value == null ? defaultValue : Boolean.parseBoolean(value.trim());
	}
}
