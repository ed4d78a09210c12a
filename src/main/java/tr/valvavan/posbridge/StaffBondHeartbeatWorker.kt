/*
 * Runs one heartbeat. It reads the ids and base URL that StaffBondHeartbeatScheduler stored, posts
 * them as JSON to the heartbeat endpoint, and maps the response to a WorkManager result. When the
 * server ends the bond, it clears the schedule.
 */
package tr.valvavan.posbridge

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import java.util.concurrent.TimeUnit

class StaffBondHeartbeatWorker(
  appContext: Context,
  params: WorkerParameters,
) : CoroutineWorker(appContext, params) {

  companion object {
    /**
     * A single client in the companion is shared by every run in the process, so connections can
     * be reused.
     */
    private val client =
      OkHttpClient.Builder().connectTimeout(20, TimeUnit.SECONDS).readTimeout(20, TimeUnit.SECONDS)
        .build()
  }

  override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
    val prefs = applicationContext.getSharedPreferences(StaffBondHeartbeatScheduler.PREFS, Context.MODE_PRIVATE)
    val bondId = prefs.getString(StaffBondHeartbeatScheduler.KEY_BOND_ID, null)?.trim().orEmpty()
    val deviceId = prefs.getString(StaffBondHeartbeatScheduler.KEY_DEVICE_ID, null)?.trim().orEmpty()
    val base = prefs.getString(StaffBondHeartbeatScheduler.KEY_BASE_URL, null)?.trim() ?: StaffBondHeartbeatScheduler.DEFAULT_BASE
    // With no ids there is nothing to report, and returning success avoids pointless retries.
    if (bondId.isEmpty() || deviceId.isEmpty()) return@withContext Result.success()
    try {
      val body =
        JSONObject()
          .put("bond_id", bondId)
          .put("device_id", deviceId)
          .put("platform", "android")
          .toString()
      val req =
        Request.Builder()
          .url("$base/api/v1/portal/pos/staff-bonds/heartbeat")
          .post(body.toRequestBody("application/json; charset=utf-8".toMediaType()))
          .header("Accept", "application/json")
          .build()
      client.newCall(req).execute().use { resp ->
        when {
          // These codes end the bond: stop the heartbeat
          resp.code == 409 || resp.code == 404 || resp.code == 410 -> {
            StaffBondHeartbeatScheduler.clear(applicationContext)
            Result.success()
          }
          // Any other 2xx counts as success; remaining codes, such as 500 or 401, ask WorkManager
          // to retry with backoff.
          resp.isSuccessful -> Result.success()
          else -> Result.retry()
        }
      }
    } catch (_: Exception) {
      // Network errors, timeouts and a base URL that Request.Builder rejects as invalid also lead
      // to a retry.
      Result.retry()
    }
  }
}
