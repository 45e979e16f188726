/*
 * Mutable holder for the outcome of one task run: a NotificationTask list, a RetryPolicy, a
 * failure count and two public int fields that have no setters.
 */
package com.taldetra.mob.android.scheduler;

import java.util.List;

public class ScheduleResult {
  
  public int interval;

  public int retryDelay;

  List<NotificationTask> items;
  
  RetryPolicy retryPolicy;
  
  int failures = 0;

  public List<NotificationTask> getItems() {
    return items;
  }

  public RetryPolicy getRetryPolicy() {
    return retryPolicy;
  }
  
  /**
   * Any nonzero count, even a negative one, reports failures.
   */
  public boolean hasFailures() {
    return (failures != 0);
  }

  public void setItems(List<NotificationTask> items) {
    this.items = items;
  }

  public void setFailures(int failures) {
    this.failures = failures;
  }

  public void setRetryPolicy(RetryPolicy retryPolicy) {
    this.retryPolicy = retryPolicy;
  }

}
