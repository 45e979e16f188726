/*
 * Shows the scheduler event log as text in a scroll view, with a header line and one entry per
 * line taken from each entry's toString. A Send button above the text gets a listener holding the
 * same StringBuilder, which has the entries but not the header line.
 */
package com.taldetra.mob.android.scheduler.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.taldetra.mob.android.scheduler.EventLog;
import com.taldetra.mob.android.scheduler.LogEntry;

import java.util.List;

public class SchedulerLogActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setTitle("TaldeTra Sdk Scheduler Log");
        
        final List<LogEntry> entries = EventLog.readLog(this);
        
        StringBuilder sb = new StringBuilder();
        for (final LogEntry entry : entries) {
            sb.append(entry.toString()).append("\n");
        }
        
        // A weight of 1 lets the scroll view take the height left under the button.
        final LinearLayout.LayoutParams contentParams = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 1);
      
        final LinearLayout starter = new LinearLayout(this);
        starter.setOrientation(LinearLayout.VERTICAL);

        final ScrollView v = new ScrollView(this);
        v.setLayoutParams(contentParams);
        final TextView tv = new TextView(this);
        tv.setText("Scheduler powered by TaldeTra Sdk 0.6/Milano:\n\n" + sb.toString());
        tv.setPadding(3, 3, 3, 3);
        v.addView(tv);

        final Button send = new Button(this);
        send.setText("Send");
        // The listener receives the builder itself, not a String copy.
        send.setOnClickListener(new SendLogListener(this, sb));
        
        starter.addView(send);
        starter.addView(v);
        
        setContentView(starter);
        
    }


}
