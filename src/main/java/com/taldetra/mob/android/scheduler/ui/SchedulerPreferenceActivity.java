/*
 * Builds a preference screen for editing one task's schedule: it loads the cron string passed in
 * the launching Intent into screen state and sends the edited schedule back when the activity
 * pauses. onCreate reads visibility flags and notification types through ActivityChecker, builds
 * the preferences, then calls applySchedule. applySchedule fills in the frequency, time slots,
 * hour range and weekday mask, then calls refreshState to sync enabled flags and summaries. The
 * fields frequency, timeSlots, fromHour and toHour are the shared state that the listeners given
 * this activity work with. On pause, buildResultIntent turns that state back into cron text and
 * starts ScheduledService with it and the notification checkbox values.
 */
package com.taldetra.mob.android.scheduler.ui;

import android.app.TimePickerDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.text.format.DateFormat;
import android.util.Log;

import com.taldetra.mob.android.scheduler.ScheduledService;
import com.taldetra.mob.android.scheduler.cron.CronExpression;
import com.taldetra.mob.android.scheduler.cron.DayOfWeekField;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;

public class SchedulerPreferenceActivity extends PreferenceActivity {

	/**
	 * Boxed flags, set once in onCreate; they are unboxed on every test, so they must be assigned
	 * before any other method runs.
	 */
	Boolean showFrequency, showDaysOfWeek, showEnabledFromTo, showSelectAtTimes, showNotificationSettings;
	/**
	 * notificationTypes stays null when no types are configured, which switches the notification
	 * preferences to one set of keys with no suffix.
	 */
	String taskClass, notificationTypes[], notificationTypeLabels[];
	private SharedPreferences prefs;
	private RepeatPreference daysOfWeekPreference;
	private CheckBoxPreference  enabledPreference;
	private ListPreference frequencyPreference;
	private Preference fromPreference, toPreference;
	Preference timesPreference;
	private PreferenceScreen screen;
	
	/**
	 * Hour range used with a minute or hour frequency; applySchedule overwrites fromHour and
	 * toHour only when the cron hours field is a range, not "*".
	 */
	int fromHour = 9, fromMinute = 0, toHour = 20, toMinute = 0;
	/**
	 * Frequency code: a number followed by "m" for minutes or "h" for hours, or "s" for specific
	 * times. refreshState gets the number by dropping the last character.
	 */
	String frequency = "2h";
	/**
	 * Times chosen in "s" mode; sorted after loading, and each one becomes its own cron expression
	 * on save.
	 */
	final ArrayList<TimeSlot> timeSlots = new ArrayList<TimeSlot>();
	
	/**
	 * Picks the widget class from the type string, and null or any unknown type gives a plain
	 * clickable Preference. dlgTitle, entries and values are used only for list preferences, and
	 * an order of -1 keeps the default order.
	 */
	@SuppressWarnings("deprecation")
	private Preference createPreference(String type, String title, String description, String key, int order, boolean persistent, CharSequence dlgTitle, CharSequence entries[], CharSequence values[])
	{
		Preference r = null;
	       if (CHECK_BOX_PREFERENCE.equals(type))
	          r = new CheckBoxPreference(this);
	       else if (REPEAT_PREFERENCE.equals(type))
	          r = new RepeatPreference(this, null);
	       else if (LIST_PREFERENCE.equals(type)) {
	    	   r = new ListPreference(this);
	    	   ((ListPreference)r).setEntries(entries);
	    	   ((ListPreference)r).setDialogTitle(dlgTitle);
	    	   ((ListPreference)r).setEntryValues(values);
	       }
	       else
	          r = new Preference(this);
	       
	       r.setKey(key);
	       if (order!=-1)
	    	   r.setOrder(order);
	       
	       r.setTitle(title);

	       r.setSummary(description);
	       r.setPersistent(persistent);
	       return r;
	}
	
	
	final static String CHECK_BOX_PREFERENCE = "CheckBoxPreference",
	REPEAT_PREFERENCE = "RepeatPreference",
	LIST_PREFERENCE = "ListPreference";
	
	final static int FIRST_ORDER_IN_CATEGORY = 0,
	FIRST_CATEGORY_ORDER = 1;
	
	/**
	 * Looks up a string resource by name in the app's package so the host app can override labels.
	 * getIdentifier returns 0 for an unknown name and getString then throws, which the catch turns
	 * into defaultString.
	 */
	protected static String getStringResource(android.content.Context context, String name, String defaultString)
   {
      try {
         int resId = context.getResources().getIdentifier(name, "string", context.getPackageName());
         return context.getResources().getString(resId);
      } catch (Exception e) {
      	return defaultString;
      }
   }

    /**
     * Brings enabled states and summaries into line with frequency, timeSlots and the hour range;
     * it must run after every preference it touches has been created.
     */
    final void refreshState()
    {
    	
    		if (this.showFrequency) {
    			frequencyPreference.setValue(frequency);
    		} else {
    			// With no frequency list, only the specific-times code is left.
    			frequency = "s";
    		}
    		
			// In range-only mode frequency is "s" but the times row is off, so buildResultIntent
			// takes its frequency branch and writes, for example, "0 8-20 * * *".
			if (this.showEnabledFromTo && !this.showFrequency) {
				timesPreference.setEnabled(false);
				fromPreference.setEnabled(true);
				toPreference.setEnabled(true);
			}
			else
				if (frequency.equals("s")) {
					
					if (this.showFrequency)
						frequencyPreference.setSummary(getStringResource(this, "scheduler_preference_activity.frequency.summary.atSpecificTime", "At Specific Times"));
				
					timesPreference.setEnabled(true);
					if (this.showEnabledFromTo) {
						fromPreference.setEnabled(false);
						toPreference.setEnabled(false);
					}
					
					if (timeSlots.isEmpty())
						timesPreference.setSummary(
								getStringResource(this, "scheduler_preference_activity.atThisTime.summary.clickToSelectWhatTime", 
								"Click to select what time"));
					else
						timesPreference.setSummary(timeSlots.toString()+" " +
								getStringResource(this, "scheduler_preference_activity.atThisTime.summary.clickToAddLongClickToReset", 
										"click to add, long click to reset"));
				}
				else {
					// Example: "15m" becomes 15 and "2h" becomes 2 once the final letter is cut
					// off.
					int multiplier = Integer.parseInt(frequency.substring(0,frequency.length()-1));
					if (frequency.endsWith("m")) {
						frequencyPreference.setSummary(getStringResource(this, "scheduler_preference_activity.frequency.summary.every", "Every")+
								" "+multiplier+" "+getStringResource(this, "scheduler_preference_activity.frequency.summary.minutes", "Minutes"));
					} else
						frequencyPreference.setSummary(getStringResource(this, "scheduler_preference_activity.frequency.summary.every", "Every")+
								" "+multiplier+" "+getStringResource(this, "scheduler_preference_activity.frequency.summary.hours", "Hours"));
					
					timesPreference.setEnabled(false);
					if (this.showEnabledFromTo) {
						fromPreference.setEnabled(true);
						toPreference.setEnabled(true);
					}
					timesPreference.setSummary(
							getStringResource(this, "scheduler_preference_activity.atThisTime.summary", 
									"Run 1,2,3... times a day. Choose Frequency > Select Times to enable"));
				}
			
			if (this.showEnabledFromTo) {
		    	// Only the hour is formatted here; the minute passed is 0.
		    	fromPreference.setSummary(getStringResource(this, "scheduler_preference_activity.enabledFrom.summary", "From")+" "+TimeFormatter.formatTime(fromHour, 0));
		  		toPreference.setSummary(getStringResource(this, "scheduler_preference_activity.enabledTo.summary", "To")+" "+TimeFormatter.formatTime(toHour, 0));
			}
    }
    
    /**
     * Loads a parsed cron expression into screen state, then calls refreshState to show it.
     */
    private void applySchedule(CronExpression schedule) {
    	if (this.showDaysOfWeek) {
    		// Cron day numbers are mapped onto the mask so that mask index i takes cron day i+1,
    		// and the last index takes day 0.
    		DayOfWeekField dow = schedule.daysOfWeek.get(0);
    		DaysOfWeekMask mask = new DaysOfWeekMask(0);
    	    mask.set(0, dow.isSet(1));
    	    mask.set(1, dow.isSet(2));
    	    mask.set(2, dow.isSet(3));
    	    mask.set(3, dow.isSet(4));
    	    mask.set(4, dow.isSet(5));
    	    mask.set(5, dow.isSet(6));
    	    mask.set(6, dow.isSet(0));
    	    daysOfWeekPreference.setDaysOfWeek(mask);
    	}
    	    	     	    

    	// Frequency, slot and range state is read only when the frequency list or the times row
    	// can be used; range-only screens keep their defaults.
    	if (!this.showEnabledFromTo || this.showFrequency) {
	        // More than one hour entry, or no "/" anywhere, means fixed times. For example, hours
	        // 9 and 18 with minutes 30 and 0 give slots 9:30 and 18:00.
	        if (schedule.hours.size()>1 || !schedule.toString().contains("/")) {
	        	// not every NN minutes
	        	this.frequency = "s";
	        	for (int i=0;i<schedule.hours.size();i++) {
		      		// Pairs the i-th hour with the i-th minute, so the minutes list must be at
		      		// least as long as the hours list. Slots are appended without clearing; this
		      		// method runs once, from onCreate.
		      		timeSlots.add(new TimeSlot(Integer.parseInt(schedule.hours.get(i).getValue()), Integer.parseInt(schedule.minutes.get(i).getValue())));
		      	}
	      		Collections.sort(timeSlots);
	      		
	        } 
	        else {
	        	// handle minutes frequency
	        	String minutes = schedule.minutes.get(0).getValue();
	        	String hours = schedule.hours.get(0).getValue();
	        	
	        	if (minutes.contains("/")) {
	        		// minutes are set
	        		int every = Integer.parseInt(minutes.substring(minutes.indexOf("/")+1,minutes.length()));
	        		this.frequency = every+"m";
	        	} else if (hours.contains("/")) {
	        		// hours are set
	        		int every = Integer.parseInt(hours.substring(hours.indexOf("/")+1,hours.length()));
	        		this.frequency = every+"h";
	        	}
	        	
	        	// A ranged hours field such as "8-20/2" sets fromHour 8 and toHour 20; any hours
	        	// field not starting with "*" must contain "-".
	        	if (!hours.startsWith("*")) {
	        		this.fromHour = Integer.parseInt(hours.substring(0,hours.indexOf("-")));
	        		int mod = hours.indexOf("/");
	        		// When there is no "/" step, the range runs to the end of the string.
	        		this.toHour = Integer.parseInt(hours.substring(hours.indexOf("-")+1, mod==-1 ? hours.length() :mod));
	        	}
	        }
    	}
    	
    	refreshState();
    }
    
    /**
     * Adds a category of four checkboxes (status bar, sound, vibrate, led) whose keys end in "."
     * plus the category, or have no suffix when category is null. Each box starts from the stored
     * boolean under its key, falling back to the defaults string read through ActivityChecker.
     */
    private void addNotificationCategory(String category, String title) {

    	String k = (category == null ? "" : "."+category);
    	
    	final PreferenceCategory cat = new PreferenceCategory(this);
    	if (category == null) {
    		cat.setTitle("Notification options");
    	}
    	else 
    		cat.setTitle(title+" Options");
    	
    	// Every notification category gets the order one past the scheduler category, so they
    	// appear after it.
    	cat.setOrder(FIRST_CATEGORY_ORDER+1);
    	screen.addPreference(cat);
    	
    	String defValues = ActivityChecker.getString(this, "SchedulerPreferenceActivity.notificationTypes.defaultSettings"+
    			(category == null ? "" : "."+category), "statusBar=enabled,vibrate=disabled,led=disabled,sound=disabled");
    	
    	final CheckBoxPreference    notificationPref = (CheckBoxPreference  )createPreference(CHECK_BOX_PREFERENCE, title == null ?  
    			getStringResource(this, "scheduler_preference_activity.notification_type.enabled.title", "Status bar Notification"):
    				title, 
   			getStringResource(this, "scheduler_preference_activity.notification_type.enabled.summary", "Enable notifications in the status bar when new notification arrives"), 
   			"cron.statusBar"+k, -1,  false, null, null, null);
    	cat.addPreference(notificationPref);
    	
    	final CheckBoxPreference soundPref = (CheckBoxPreference  )createPreference(CHECK_BOX_PREFERENCE,
    			getStringResource(this, "scheduler_preference_activity.sound.title", "Sound"), 
    			getStringResource(this, "scheduler_preference_activity.sound.summary", "Also play sound when notification arrives"), 
    			"cron.sound"+k, -1,  false, null, null, null);
    	cat.addPreference(soundPref);
    	// Sound, vibrate and led depend on the status-bar box, so they are disabled while it is
    	// unchecked.
    	soundPref.setDependency(notificationPref.getKey());
    	
    	final CheckBoxPreference vibratePref = (CheckBoxPreference  )createPreference(CHECK_BOX_PREFERENCE,
    			getStringResource(this, "scheduler_preference_activity.vibrate.title", "Vibrate"), 
   			getStringResource(this, "scheduler_preference_activity.vibrate.summary", "Also vibrate when notification arrives"), 
    			"cron.vibrate"+k, -1,  false, null, null, null);
		cat.addPreference(vibratePref);
		vibratePref.setDependency(notificationPref.getKey());
		
		final CheckBoxPreference ledPref = (CheckBoxPreference  )createPreference(CHECK_BOX_PREFERENCE,
				getStringResource(this, "scheduler_preference_activity.led.title", "Led"), 
  			getStringResource(this, "scheduler_preference_activity.led.summary", "Also blink led when notification arrives"), 
				"cron.led"+k, -1,  false, null, null, null);
		cat.addPreference(ledPref);
		ledPref.setDependency(notificationPref.getKey());
    	
		// Only the exact value "enabled" checks a box; with the built-in defaults and nothing
		// stored, only the status-bar box starts checked.
		Map<String, String> defaults = KeyValueParser.parse(",", '=', defValues);

		ledPref.setChecked(prefs.getBoolean("cron.led"+k, "enabled".equals(defaults.get("led"))));
    	soundPref.setChecked(prefs.getBoolean("cron.sound"+k, "enabled".equals(defaults.get("sound"))));
    	vibratePref.setChecked(prefs.getBoolean("cron.vibrate"+k, "enabled".equals(defaults.get("vibrate"))));
    	notificationPref.setChecked(prefs.getBoolean("cron.statusBar"+k, "enabled".equals(defaults.get("statusBar"))));
    	

    }
    
    /**
     * Appends the cron day-of-week field. Each checked mask position i becomes day number i+1,
     * joined by commas; for example, positions 0 and 2 give "1,3". If nothing is checked or the
     * day picker is hidden, it appends "*".
     */
    private void appendDaysOfWeek(StringBuilder result) {

    	StringBuffer days = new StringBuffer();
     
		boolean[] daysOfWeek = new boolean[]{};
		if (this.showDaysOfWeek) {
       	 DaysOfWeekMask m = daysOfWeekPreference.getDaysOfWeek();
       	 daysOfWeek = m.getBooleanArray();
		}
	     
		for (int i=0;i<daysOfWeek.length;i++){
	    	   if (daysOfWeek[i]) {
	    		   days.append(i + 1);
		        	 days.append(",");
	    	   }
	     }
	     if (days.length()>0) {
	    	  // Drops the trailing comma.
	    	  days.delete(days.length()-1, days.length());
	     }
	     
	     if (days.length()==0) {
	    	  days.append("*");
	     }
	     result.append(days.toString());
    }
    
    /**
     * Turns the screen state into cron text and packs it into an Intent for ScheduledService,
     * together with the enabled flag, the task class and the notification checkboxes.
     */
    private Intent buildResultIntent() {
    	final StringBuilder result = new StringBuilder();
    	
    	// An enabled times row marks specific-times mode, as set by refreshState.
    	if (timesPreference.isEnabled()) {

    		// An empty slot list still produces a schedule: 9:00 is added to timeSlots itself.
    		if (timeSlots.isEmpty())
    			timeSlots.add(new TimeSlot(9, 0));
    		
    		Iterator<TimeSlot> it = timeSlots.iterator();
    		while (it.hasNext()) {
    			TimeSlot slot = it.next();

    			if (result.length()>0)
    				result.append("|");

    			// Slots 9:30 and 18:00 on days 1,3 give "30 9 * * 1,3|0 18 * * 1,3".
    			result.append(slot.minute).append(" ").append(slot.hour).append(" * * ");
    			appendDaysOfWeek(result);
    		}
    	}
    	else {
       		if (frequency.endsWith("m")) {
       			
       			if ("5m".equals(frequency))
       				result.append("*/5 ");
       			else if ("10m".equals(frequency))
       				result.append("*/10 ");
       			else if ("15m".equals(frequency))
       				result.append("*/15 ");
       			else if ("20m".equals(frequency))
       				result.append("*/20 ");
       			else if ("30m".equals(frequency))
       				result.append("*/30 ");
       		} else
   	    		result.append("0 ");

	       		
       		// Hour field: the from-to range when the range pickers are shown, otherwise " *".
       		if (this.showEnabledFromTo)
       			result.append(fromHour).append("-").append(toHour);
       		else
       			result.append(" *");
       	   
       		if (frequency.endsWith("h")) {
       			if ("1h".equals(frequency))
       				result.append("/1 ");
       			else if ("2h".equals(frequency))
       				result.append("/2 ");
       			else if ("3h".equals(frequency))
       				result.append("/3 ");
       			else if ("4h".equals(frequency))
       				result.append("/4 ");
       			else if ("6h".equals(frequency))
       				result.append("/6 ");
       			else if ("8h".equals(frequency))
       				result.append("/8 ");
       			else
       				result.append(" ");
       		} else
   	    		result.append(" ");

           result.append("* * ");
		   	appendDaysOfWeek(result);
    	}
   		    
	    Intent resultIntent = new Intent(this, ScheduledService.class);
	    resultIntent.putExtra("save", true);
        resultIntent.putExtra("cron", result.toString());
    	resultIntent.putExtra("cron.enabled", enabledPreference.isChecked());
    	resultIntent.putExtra("task.class", taskClass);
    	
    	// Reads the boxes back by the same keys addNotificationCategory built, so both places must
    	// use the same key scheme and the same notificationTypes.
    	if (this.showNotificationSettings) {

    		if (notificationTypes!=null) {
    			resultIntent.putExtra("notificationTypes", notificationTypes);
    			for (int i=0;i<notificationTypes.length;i++) {
    				CheckBoxPreference cbp = (CheckBoxPreference)screen.findPreference("cron.statusBar."+notificationTypes[i]);
    				resultIntent.putExtra("cron.statusBar."+notificationTypes[i], cbp.isChecked());
    				
    				cbp = (CheckBoxPreference)screen.findPreference("cron.vibrate."+notificationTypes[i]);
    				resultIntent.putExtra("cron.vibrate."+notificationTypes[i], cbp.isChecked());
    				
    				cbp = (CheckBoxPreference)screen.findPreference("cron.led."+notificationTypes[i]);
    				resultIntent.putExtra("cron.led."+notificationTypes[i], cbp.isChecked());
    				
    				cbp = (CheckBoxPreference)screen.findPreference("cron.sound."+notificationTypes[i]);
    				resultIntent.putExtra("cron.sound."+notificationTypes[i], cbp.isChecked());
    			}
    		} else {
    		
    			CheckBoxPreference cbp = (CheckBoxPreference)screen.findPreference("cron.statusBar");
    			resultIntent.putExtra("cron.statusBar", cbp.isChecked());
    			
    			cbp = (CheckBoxPreference)screen.findPreference("cron.vibrate");
    			resultIntent.putExtra("cron.vibrate", cbp.isChecked());
    			
    			cbp = (CheckBoxPreference)screen.findPreference("cron.led");
    			resultIntent.putExtra("cron.led", cbp.isChecked());

    			cbp = (CheckBoxPreference)screen.findPreference("cron.sound");
    			resultIntent.putExtra("cron.sound", cbp.isChecked());
    		}
    	}
    	
    	return resultIntent;
    }
    
    /** Called when the activity is first created. */
    @SuppressWarnings("deprecation")
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Every section is shown unless its flag is configured off; all flags are read before any
        // preference is built.
        showDaysOfWeek = ActivityChecker.getBoolean(this, "SchedulerPreferenceActivity.show.daysOfWeek", true);        
        showFrequency = ActivityChecker.getBoolean(this, "SchedulerPreferenceActivity.show.frequency", true);
        showSelectAtTimes = ActivityChecker.getBoolean(this, "SchedulerPreferenceActivity.show.SelectAtWhatTimes", true);
        showEnabledFromTo = ActivityChecker.getBoolean(this, "SchedulerPreferenceActivity.show.enabledFromTo", true);
        showNotificationSettings = ActivityChecker.getBoolean(this, "SchedulerPreferenceActivity.show.notificationSettings", true);
        
        String t = ActivityChecker.getString(this, "SchedulerPreferenceActivity.notificationTypes", null);
        
    	// A missing or blank type list leaves notificationTypes null, which selects the single
    	// category without a suffix.
    	if (t!=null && !"".equals(t.trim()))
    		notificationTypes = t.split(",");
    	
    	String tl = ActivityChecker.getString(this, "SchedulerPreferenceActivity.notificationTypesLabels", "");
    	notificationTypeLabels = tl.split(",");
    	
    	// If the label count differs from the type count, generated labels replace the given ones.
    	// Example: types "a,b" with no labels give "Notification type: a" and "Notification type:
    	// b".
    	if (notificationTypes!=null && notificationTypeLabels.length != notificationTypes.length) {
    		notificationTypeLabels =  new String[notificationTypes.length];
    		for (int i=0;i<notificationTypes.length;i++) {
    			notificationTypeLabels[i] = "Notification type: "+notificationTypes[i];
    		}
    	}
        
        screen = this.getPreferenceManager().createPreferenceScreen(this);
        screen.setTitle("General Settings");
        
    	setPreferenceScreen(screen);
    	
    	// The header has order 0 and the scheduler category order 1, which keeps the header at the
    	// top.
    	PoweredByPreference poweredByPref = new PoweredByPreference(this);
    	poweredByPref.setOrder(FIRST_ORDER_IN_CATEGORY);
        screen.addPreference(poweredByPref);
        
    	final PreferenceCategory orario = new PreferenceCategory(this);
    	orario.setTitle("Scheduler Configuration");
    	orario.setOrder(FIRST_CATEGORY_ORDER);
    	screen.addPreference(orario);
		// prefs must be set before addNotificationCategory runs, because that method reads stored
		// values.
		this.prefs =  PreferenceManager.getDefaultSharedPreferences(this);
    
    	this.enabledPreference = (CheckBoxPreference)createPreference(CHECK_BOX_PREFERENCE, getStringResource(this, "scheduler_preference_activity.enabled.title", "Enabled"), 
    			getStringResource(this, "scheduler_preference_activity.enabled.summary", "Uncheck to disable"), 
    			"cron.enabled" , -1, false, null, null, null);
		orario.addPreference(enabledPreference);
    	
        // With every section shown, this count ends at 5, the zero-based list position of the
        // times row: header 0, category 1, enabled 2, days 3, frequency 4, times 5. The long-click
        // listener receives it.
        int prefCount = 2;
        
        if (this.showDaysOfWeek) {
        	this.daysOfWeekPreference = (RepeatPreference)createPreference(REPEAT_PREFERENCE, 
        			getStringResource(this, "scheduler_preference_activity.daysOfWeek.title", "Days of the week"), null, 
        			"cron.daysofweek", -1, false, null, null, null);
        	orario.addPreference(this.daysOfWeekPreference);
        	prefCount++;
        }

        // Created here but added to the screen only after the frequency list, so it appears below
        // it.
        this.timesPreference = createPreference(null, getStringResource(this, "scheduler_preference_activity.atThisTime.title", "At This Times"), null, "times", -1, false, null, null, null);
        

       if (this.showFrequency) {
	      	// frequency
	      	
	      	Map<String, String> entries = KeyValueParser.parse(";", ':'
	      			, getStringResource(this, "scheduler_preference_activity.frequency", "Every 5 Minutes:5m;Every 10 Minutes:10m;Every 15 Minutes:15m;Every 30 Minutes:30m;Every Hour:1h;Every 2 Hours:2h;Every 3 Hours:3h;Every 4 Hours:4h"));
	      	
	      	// keySet and values of the same map iterate in matching order, so each label stays
	      	// lined up with its code.
	      	String labels[] = entries.keySet().toArray(new String[entries.keySet().size()]);
	      	String values[] = entries.values().toArray(new String[entries.values().size()]);
	      	
	      	// Adds the specific-times choice, with code "s", at the end of the list.
	      	if (this.showSelectAtTimes) {
	      		String labelsWithTimes[] = new String[labels.length+1];
	  	      	System.arraycopy(labels, 0, labelsWithTimes, 0, labels.length);
	  	      	labelsWithTimes[labels.length] = getStringResource(this, "scheduler_preference_activity.frequency.summary.selectAtWhatTimes", "Select At what Times");
	  	      	labels = labelsWithTimes;

	  	      	String valuesWithTimes[] = new String[values.length+1];
	  	      	System.arraycopy(values, 0, valuesWithTimes, 0, values.length);
	  	      	valuesWithTimes[values.length] = "s";
	  	      	values = valuesWithTimes;
	      	}
	      	
	      	String dlgTitle = getStringResource(this, "scheduler_preference_activity.frequency.title", "Frequency");
	      	this.frequencyPreference = (ListPreference)createPreference(LIST_PREFERENCE, 
	      			dlgTitle, null, "cron.frequency", -1, false, dlgTitle, labels, values);
	      	
	      	frequencyPreference.setOnPreferenceChangeListener(new FrequencyChangeListener(this));
	      	orario.addPreference(frequencyPreference);

	      	// The times row starts disabled; refreshState, called from applySchedule, sets its
	      	// real state.
	      	timesPreference.setEnabled(false);
	      	prefCount++;
      }
      
      timesPreference.setOnPreferenceClickListener(new TimesClickListener(this));

      orario.addPreference(timesPreference);
  	prefCount++;
      
      if (this.showEnabledFromTo) {
	  		fromPreference = createPreference(null, getStringResource(this, "scheduler_preference_activity.enabledFrom.title", "Enabled From..."), null, "cron.from", -1, false, null, null, null);
	      	toPreference = createPreference(null, getStringResource(this, "scheduler_preference_activity.enabledTo.title", "Enabled To..."), null, "cron.to", -1, false, null, null, null);

		      orario.addPreference(fromPreference);
		      orario.addPreference(toPreference);
      }
    	
    	if (this.showNotificationSettings) {
    		
    		// Labels are indexed by type position; the length check above keeps them in range.
    		if (notificationTypes != null) {
    			for (int i=0;i<notificationTypes.length;i++)
    				addNotificationCategory(notificationTypes[i], notificationTypeLabels[i]);
    		}
    		else
    			addNotificationCategory(null, null);
    	}
    	
    	String cron = getIntent().getStringExtra("cron");
    	// Defaults to enabled when the Intent carries no flag.
    	this.enabledPreference.setChecked(getIntent().getBooleanExtra("cron.enabled", true));
    	
    	String name = getIntent().getStringExtra("task.name");
    	
    	String title = name == null ? "Scheduler Configuration" : name+" Configuration";
    	
    	Log.i("acme-scheduler", "Config Scheduler for: "+title);
    	
    	setTitle(title);
    	getListView().setOnItemLongClickListener(new TimeSlotLongClickListener(this, prefCount));
    	this.taskClass = getIntent().getStringExtra("task.class");
    	
    	// With no schedule passed in, the default is every 2 hours from 8 to 20 on any day, which
    	// loads as frequency "2h", fromHour 8 and toHour 20.
    	if (cron == null || cron.length() == 0) cron = "0 8-20/2 * * *";
    	
    	// Runs last because applySchedule and refreshState touch every preference created above.
    	applySchedule(new CronExpression(cron));
    }
    
    /**
     * Each pause sends the current schedule to ScheduledService, so edits are saved whenever the
     * screen is left.
     */
    @Override
	protected void onPause() {
    	
    	startService(buildResultIntent());
    	
		super.onPause();
	}

	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen,
			Preference preference) {
		// The from and to rows open a 24- or 12-hour time picker, following the device setting,
		// seeded with the current hour and minute.
		if (preference == fromPreference) {
			(new TimePickerDialog(this, new StartTimeSetListener(this), fromHour, fromMinute, DateFormat.is24HourFormat(this))).show();
		}
		else if (preference == toPreference) {
			(new TimePickerDialog(this, new EndTimeSetListener(this), toHour, toMinute, DateFormat.is24HourFormat(this))).show();
		}
		return super.onPreferenceTreeClick(preferenceScreen, preference);
	}



   
}
