/*
 * Supplies the task the screens are opened for: its name makes the settings title "Camera check
 * Configuration", and each run returns a result whose item list is empty.
 */
package com.taldetra.mob.android.scheduler.ui;

import android.content.ContextWrapper;

import com.taldetra.mob.android.scheduler.NotificationTask;
import com.taldetra.mob.android.scheduler.ScheduleResult;
import com.taldetra.mob.android.scheduler.TaskProvider;

import java.util.ArrayList;

/** The caller's part: a task whose run stores nothing and succeeds. */
public class UiTestTask implements TaskProvider {

	public String getName() {
		return "Camera check";
	}

	public String getTag() {
		return "camera";
	}

	public ScheduleResult perform(ContextWrapper context) {
		ScheduleResult result = new ScheduleResult();
		result.setItems(new ArrayList<NotificationTask>());
		return result;
	}
}
