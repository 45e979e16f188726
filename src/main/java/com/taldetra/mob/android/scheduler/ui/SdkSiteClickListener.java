/*
 * Handles the SDK dialog's neutral button. It reaches the header preference through the stored
 * click listener and starts a browser view Intent for the SDK page, putting the app's package name
 * into the query string.
 */
package com.taldetra.mob.android.scheduler.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

class SdkSiteClickListener implements DialogInterface.OnClickListener {
	 
	final SdkInfoClickListener clickListener;
	 
	SdkSiteClickListener(SdkInfoClickListener clickListener) {
		this.clickListener = clickListener;
	 }

		@Override
		public void onClick(DialogInterface dialog, int which) {
			  Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://hub.acme.example/m/sdk?utm_source=app&utm_medium="+clickListener.preference.getContext().getPackageName()+"&utm_campaign=sdkconfig"));
	          clickListener.preference.getContext().startActivity(i);
		}
	}
