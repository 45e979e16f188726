/*
 * Carries one notification produced by a task run, which ScheduledService turns into a history
 * record and a status-bar notification.
 */
package com.taldetra.mob.android.scheduler;

import android.graphics.Color;
import android.os.Bundle;
import android.provider.Settings;

import java.util.List;

public class NotificationTask {

    /**
     * A value of 1 lets isVibrate, isLed and isSound decide instead of the user preferences.
     */
    private int settingsMode;

    int intentFlags;

    Class<?> activityClass;

    /**
     * Added both to the activity intent and to the broadcast sent when the notification is
     * clicked.
     */
    Bundle extras;

    /**
     * Serialized intent bytes; when non-empty they take precedence over activityClass as the click
     * action.
     */
    private byte[] payload;

    int number;

    /**
     * Background colour string for the custom layout; a missing leading "#" is added before
     * parsing.
     */
    public String color;

    private String ticker;

    /**
     * Zero or negative means now, as getTime shows.
     */
    long time;

    /**
     * Selects per-type preference keys such as "cron.led.<type>" and is appended to the task id.
     */
    String type;
    
    private String text;

    private String title;

    private int iconResId;

    /**
     * Small image for the custom layout; zero or less hides that view.
     */
    int flagResId;

    private boolean sound;

    // the device's default notification sound, unless the task names one
    String soundUri = Settings.System.DEFAULT_NOTIFICATION_URI.toString();

    private boolean vibrate;

    private boolean led;

    // a light that shows, unless the task names its colour
    int ledColor = Color.WHITE;

    /**
     * Zero lets ScheduledService derive the id from the task class and ticker.
     */
    int notificationId;

    /**
     * Children are saved under the parent's recordId; a list of exactly one entry replaces the
     * parent when notifying.
     */
    List<NotificationTask> subTasks;

    /**
     * Set only when the record is saved to history.
     */
    protected Long recordId;

    /**
     * A disabled task is still saved but not shown in the status bar.
     */
    boolean disabled;

    public NotificationTask() {
    }

    public List<NotificationTask> getSubTasks() {
        return subTasks;
    }

    public int getFlagResId() {
        return flagResId;
    }

    public long getTime() {
        return this.time > 0 ? this.time : System.currentTimeMillis();
    }

    public String getTicker() {
        return ticker;
    }

    public String getText() {
        return text;
    }

    public String getTitle() {
        return title;
    }

    public int getSettingsMode() {
        return settingsMode;
    }

    public int getNotificationId() {
        return notificationId;
    }

    public int getIconResId() {
        return iconResId;
    }

    public boolean isVibrate() {
        return vibrate;
    }

    public boolean isSound() {
        return sound;
    }

    public boolean isLed() {
        return led;
    }

    public String getType() {
        return type;
    }

    public byte[] getPayload() {
        return payload;
    }

    public boolean isDisabled() {
        return disabled;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setTicker(String ticker) {
        this.ticker = ticker;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setActivityClass(Class<?> activityClass) {
        this.activityClass = activityClass;
    }

    public void setExtras(Bundle extras) {
        this.extras = extras;
    }
}
