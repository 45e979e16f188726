/*
 * Four constants that a ScheduleResult holds in its retryPolicy field.
 */
package com.taldetra.mob.android.scheduler;

public enum RetryPolicy {

  CONTINUE_NO_RETRY,

  WAIT_FIX,

  WAIT_EXPONENTIAL,

  ABORT

}
