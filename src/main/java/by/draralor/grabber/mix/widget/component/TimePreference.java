package by.draralor.grabber.mix.widget.component;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TimePicker;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * A time of day picked in a dialog. It is kept as the millis of that time, today, in the default
 * zone (0 until one is stored, as DlinkControlTask reads it), and its summary shows it as HH:mm.
 * The change listener gets that value as a Long, and it is stored under the key only when the
 * listener accepts it.
 */
public class TimePreference extends DialogPreference {

    private long time;

    private TimePicker picker;

    public TimePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTime(0);
    }

    private void setTime(long millis) {
        time = millis;
        setSummary(new SimpleDateFormat("HH:mm").format(new Date(time)));
    }

    @Override
    protected View onCreateDialogView() {
        picker = new TimePicker(getContext());
        picker.setIs24HourView(true);
        return picker;
    }

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(time);
        picker.setCurrentHour(c.get(Calendar.HOUR_OF_DAY));
        picker.setCurrentMinute(c.get(Calendar.MINUTE));
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);
        if (positiveResult) {
            Calendar c = Calendar.getInstance();
            c.set(Calendar.HOUR_OF_DAY, picker.getCurrentHour());
            c.set(Calendar.MINUTE, picker.getCurrentMinute());
            c.set(Calendar.SECOND, 0);
            c.set(Calendar.MILLISECOND, 0);
            Long value = c.getTimeInMillis();
            if (callChangeListener(value)) {
                persistLong(value);
                setTime(value);
            }
        }
    }

    @Override
    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
        if (restorePersistedValue)
            setTime(getPersistedLong(time));
    }
}
