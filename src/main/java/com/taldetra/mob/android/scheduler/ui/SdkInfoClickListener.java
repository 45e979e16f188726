/*
 * Handles clicks on the header row. It shows a cancelable dialog describing the SDK, with a Close
 * button and a neutral button whose handler is given this listener. That handler then reaches the
 * header preference's context through it. Returning true marks the click as handled.
 */
package com.taldetra.mob.android.scheduler.ui;

import android.app.AlertDialog;
import android.preference.Preference;

class SdkInfoClickListener implements Preference.OnPreferenceClickListener {

	final PoweredByPreference preference;
	
	SdkInfoClickListener(
			PoweredByPreference preference) {
		this.preference = preference;
	}

	@Override
	public boolean onPreferenceClick(Preference clicked) {

		new AlertDialog.Builder(preference.getContext())
	     .setCancelable(true)
	     .setTitle("Acme SDK")
	     .setMessage(
	    		 "Acme SDK for Android developers allow you to schedule a background task within minutes and gives you advanced notifications settings.\n\n"+
	    		 "The SDK is free to use and also gives you free real-time analytics about your App.\n\n"+
	    		 "Learn more at\n http://hub.acme.example")
	     .setNeutralButton("go to acme.example", new SdkSiteClickListener(this))
	     .setPositiveButton("Close", null)
	     .create().show();
		return true;
	}
}
