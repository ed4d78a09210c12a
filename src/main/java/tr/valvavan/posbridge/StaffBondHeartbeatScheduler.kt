/*
 * Stores the bond and device ids plus a base URL in private preferences and keeps one periodic
 * WorkManager job running StaffBondHeartbeatWorker, which reads those preferences on each run. set
 * validates and persists before calling enqueue. clear empties the preferences and cancels the
 * job, so stored state and scheduling stay in step.
 */
package tr.valvavan.posbridge

import android.content.Context
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit

object StaffBondHeartbeatScheduler {
  const val PREFS = "quickly_staff_bond_hb"
  const val KEY_BOND_ID = "bond_id"
  const val KEY_DEVICE_ID = "device_id"
  const val KEY_BASE_URL = "base_url"
  const val WORK_NAME = "staff_bond_heartbeat"
  const val DEFAULT_BASE = "https://test7.posbackend.example"

  fun set(context: Context, bondId: String?, deviceId: String?, baseUrl: String? = null) {
    val b = bondId?.trim().orEmpty()
    val d = deviceId?.trim().orEmpty()
    val prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    // A missing id on either side is treated as ending the bond, so both the stored state and the
    // job are dropped.
    if (b.isEmpty() || d.isEmpty()) {
      clear(context)
      return
    }
    // A given, non-blank base URL wins; otherwise the stored one, then the default
    val base = (baseUrl?.trim()?.ifBlank { null } ?: prefs.getString(KEY_BASE_URL, null) ?: DEFAULT_BASE)
      .ifBlank { DEFAULT_BASE }
    prefs.edit()
      .putString(KEY_BOND_ID, b)
      .putString(KEY_DEVICE_ID, d)
      .putString(KEY_BASE_URL, base)
      .apply()
    enqueue(context.applicationContext)
  }

  fun clear(context: Context) {
    val app = context.applicationContext
    val prefs = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    // Clearing also removes the base URL, so the next set without one falls back to DEFAULT_BASE.
    prefs.edit().clear().apply()
    WorkManager.getInstance(app).cancelUniqueWork(WORK_NAME)
  }

  fun enqueue(context: Context) {
    val app = context.applicationContext
    val prefs = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    val bond = prefs.getString(KEY_BOND_ID, null)
    if (bond.isNullOrBlank()) return
    val constraints =
      Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()
    // Fifteen minutes is WorkManager's minimum period for periodic work.
    val work =
      PeriodicWorkRequestBuilder<StaffBondHeartbeatWorker>(15, TimeUnit.MINUTES)
        .setConstraints(constraints)
        .build()
    // UPDATE keeps a single job under WORK_NAME when set is called again, updating it rather than
    // queuing a duplicate.
    WorkManager.getInstance(app).enqueueUniquePeriodicWork(
      WORK_NAME,
      ExistingPeriodicWorkPolicy.UPDATE,
      work,
    )
  }
}
