/*
 * Logs one run through EventLog, opens the log screen and checks the text it shows and the text
 * its first button shares. The view lookups rely on the layout: a LinearLayout under the content
 * frame holds the button at index 0 and, at index 1, a ScrollView with the log TextView.
 */
package com.taldetra.mob.android.scheduler.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.taldetra.mob.android.scheduler.EventLog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The scheduler log screen shows the logged runs and Send shares them. */
@RunWith(RobolectricTestRunner.class)
public class SchedulerLogActivityTest {

	@Test
	public void showsLoggedEntriesAndSendsThem() {
		// Start 1000 and end 1250 give the "250 ms" expected below, and 3 appears as "#3".
		EventLog.logEntry(RuntimeEnvironment.getApplication(), "CameraTask", 1000L, 1250L, 0, 3);
		SchedulerLogActivity activity = Robolectric.setupActivity(SchedulerLogActivity.class);

		ViewGroup content = activity.findViewById(android.R.id.content);
		LinearLayout root = (LinearLayout) content.getChildAt(0);
		TextView log = (TextView) ((ScrollView) root.getChildAt(1)).getChildAt(0);
		assertTrue(log.getText().toString(), log.getText().toString().contains("CameraTask #3 250 ms"));

		((Button) root.getChildAt(0)).performClick();
		// The share arrives as a chooser, so the ACTION_SEND text/plain intent is read from its
		// EXTRA_INTENT.
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("text/plain", send.getType());
		String text = send.getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(text, text.contains("CameraTask #3 250 ms") && text.contains("Log Reset"));
	}
}
