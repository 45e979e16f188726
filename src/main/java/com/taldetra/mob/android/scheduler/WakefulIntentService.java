/*
 * Runs IntentService work while one process-wide, reference-counted partial wake lock keeps the
 * CPU awake. The lock is built lazily. It is acquired by onStart unless it is already held, or up
 * front through acquireStaticLock. onHandleIntent releases it once after doWork, which is all a
 * subclass supplies.
 */
package com.taldetra.mob.android.scheduler;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.util.Log;

/*
 * Instead of using a WakefulBroadcastReceiver, we can re-use a partial wakelock.
 */
public abstract class WakefulIntentService extends IntentService {

  /**
   * One process-wide lock, shared by all subclasses and by acquireStaticLock.
   */
  private static PowerManager.WakeLock wakeLock = null;

  abstract protected void doWork(Intent intent);

  public WakefulIntentService(String name) {
    super(name);
  }

  public static void acquireStaticLock(Context ctxt) {
    getWakeLock(ctxt).acquire();
  }

  /**
   * Synchronized so that concurrent first calls create just one lock; the context is only used on
   * that first call.
   */
  private static synchronized PowerManager.WakeLock getWakeLock(Context ctxt) {
    if (wakeLock == null) {
      PowerManager mgr = (PowerManager) ctxt.getSystemService(Context.POWER_SERVICE);

      wakeLock = mgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "com.taldetra.mob.android.scheduler.WakefulIntentService");
      // With counting on, every acquire needs its own release before the CPU may sleep.
      wakeLock.setReferenceCounted(true);
    }

    return wakeLock;
  }

  @Override
  final protected void onHandleIntent(Intent intent) {
    long ts = System.currentTimeMillis();
    try {
      doWork(intent);
    } finally {
      // Inside finally, so a throwing doWork still releases; release errors are logged, not
      // rethrown.
      try {
        Log.d("taldetra-scheduler", "Releasing CPU lock after " + (System.currentTimeMillis()-ts));
        getWakeLock(this).release();
      } catch (Exception e) {
        Log.e("taldetra-scheduler","Failed to release the wake lock", e);
      }
    }
  }

  @Override
  public void onStart(Intent intent, int startId) {
    // Skips acquiring when the lock is already held, for example after acquireStaticLock.
    if (!WakefulIntentService.getWakeLock(this).isHeld()) {
      WakefulIntentService.getWakeLock(this).acquire();
      Log.d("taldetra-scheduler", "Acquired CPU lock ");
    }
    super.onStart(intent, startId);
  }

}
