package com.taldetra.mob.android.scheduler;

import android.content.ContextWrapper;

/**
 * perform takes a ContextWrapper, so a Service or Activity instance can be passed directly.
 */
public interface TaskProvider {

  public String getName();

  public String getTag();

  /**
   * Perform task and do some work
   */

  public ScheduleResult perform(ContextWrapper context);

}
