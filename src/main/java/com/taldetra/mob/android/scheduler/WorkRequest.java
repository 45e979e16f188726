/*
 * Mutable description of one named, labelled work item, with public state flags and a
 * package-private retry counter.
 */
package com.taldetra.mob.android.scheduler;

public class WorkRequest {

  

  public WorkRequest(String name, String label, boolean periodic) {
    super();
    this.name = name;
    this.label = label;
    this.periodic = periodic;
  }

  public void setEnabled(boolean enabled) {
    this.enabled = enabled;
  }

  public boolean isEnabled() {
    return enabled;
  }

  public String name;

  public String label;

  public boolean periodic;

  /**
   * Requests start enabled; setEnabled changes only this flag.
   */
  public boolean enabled = true;

  public boolean cancelled = false;

  int retryCount = 0;
  
 
}
