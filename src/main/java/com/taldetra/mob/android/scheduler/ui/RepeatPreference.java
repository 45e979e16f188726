/*
 * A dialog preference for weekdays. onPrepareDialogBuilder seeds the working mask from the stored
 * days. Each tick edits only that working mask. Closing with OK copies it into a new stored mask
 * and shows its day names as the summary.
 */
package com.taldetra.mob.android.scheduler.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.DialogPreference;
import android.util.AttributeSet;

/**
 * Picks the days of the week in a multi-choice dialog. The dialog edits a copy, which replaces the
 * chosen days only when the dialog is confirmed.
 */
public class RepeatPreference extends DialogPreference implements DialogInterface.OnMultiChoiceClickListener {

	private DaysOfWeekMask daysOfWeek = new DaysOfWeekMask(0);
	private final DaysOfWeekMask newDaysOfWeek = new DaysOfWeekMask(0);

	public RepeatPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	void setDaysOfWeek(DaysOfWeekMask daysOfWeek) {
		// Takes a copy, so later edits to the working mask or to the caller's mask never change
		// the stored days.
		this.daysOfWeek = new DaysOfWeekMask(daysOfWeek.days);
		setSummary(this.daysOfWeek.toString());
	}

	DaysOfWeekMask getDaysOfWeek() {
		return daysOfWeek;
	}

	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
		CharSequence[] names = new CharSequence[7];
		for (int i = 0; i < 7; i++)
			names[i] = DaysOfWeekMask.getDayName(i, false);
		// Reset on every opening, so ticks from a cancelled dialog are dropped.
		newDaysOfWeek.days = daysOfWeek.days;
		builder.setMultiChoiceItems(names, newDaysOfWeek.getBooleanArray(), this);
	}

	@Override
	public void onClick(DialogInterface dialog, int which, boolean isChecked) {
		newDaysOfWeek.set(which, isChecked);
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		if (positiveResult)
			setDaysOfWeek(newDaysOfWeek);
	}
}
