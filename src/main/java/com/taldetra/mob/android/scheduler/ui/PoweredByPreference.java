/*
 * Builds a header row for the preference screen that stores nothing. The row is a vertical layout
 * with a bold centred line and, unless the SchedulerPreferenceActivity.showSlimHeader flag read
 * through ActivityChecker is true, a smaller second line. A click listener that opens the SDK info
 * dialog is attached only in that full-header case, so the slim header does nothing when clicked.
 */
package com.taldetra.mob.android.scheduler.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.preference.Preference;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

/**
 * This class just display the header.
 */
public class PoweredByPreference extends Preference {

	public PoweredByPreference(Context context) {
		super(context);
		// Nothing is saved under a key; the preference exists only to render its view.
		setPersistent(false);
	}

	@Override
	protected View onCreateView(ViewGroup parent) {

		LinearLayout root = new LinearLayout(getContext());
		
		// One LayoutParams instance is shared by both text views, so changing it here changes both
		// lines.
		LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

			lp.gravity =Gravity.CENTER_HORIZONTAL;
			
			lp.weight = 1;
			
		root.setPadding(15, 5, 10, 5);
		root.setOrientation(LinearLayout.VERTICAL);
			
		TextView poweredBy = new TextView(getContext());
		poweredBy.setText(getTitle());
		poweredBy.setTextSize(18);
		poweredBy.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
		poweredBy.setGravity(Gravity.CENTER_HORIZONTAL);
		poweredBy.setLayoutParams(lp); 

		poweredBy.setTextColor(Color.parseColor("#FABE53"));
		// Replaces the title set a few lines above, so this line shows the fixed text.
		poweredBy.setText("Powered by Acme SDK");
		root.addView(poweredBy);
			
		// The default of false means the second line and the click handler are added unless the
		// flag is set to true.
		if (!ActivityChecker.getBoolean(getContext(), "SchedulerPreferenceActivity.showSlimHeader", false)) {
		
				TextView info = new TextView(getContext());
				info.setText(getTitle());
				info.setTextSize(14);
				info.setTypeface(Typeface.SANS_SERIF, Typeface.NORMAL);
	
				info.setGravity(Gravity.CENTER_HORIZONTAL);
				info.setTextColor(Color.parseColor("#53B9FA"));
				info.setLayoutParams(lp);
				info.setText("Android Developer? Add Acme SDK to your App for free. Click to learn more.");
				
				
				root.addView(info);
				root.setId(999);
				// The listener is registered while the view is being built, so it exists only once
				// the row has been created with the full header.
				setOnPreferenceClickListener(new SdkInfoClickListener(this));
		}
		
		
		return root;
	}
}
