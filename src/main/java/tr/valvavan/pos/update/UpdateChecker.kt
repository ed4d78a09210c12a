package tr.valvavan.pos.update

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import tr.valvavan.pos.BuildConfig

/** Sunucudaki sürüm tanımını okur; yüklü sürümden yenisi varsa Available döner. */
class UpdateChecker(
    context: Context,
    private val manifestUrl: String = BuildConfig.UPDATE_MANIFEST_URL,
) {
    private val appContext = context.applicationContext
    private val prefs = appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    private val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .build()

    /** A snooze holds back every check that is not forced. */
    suspend fun check(force: Boolean = false): UpdateCheckResult {
        if (!force && System.currentTimeMillis() < prefs.getLong(KEY_SNOOZED_UNTIL, 0L)) {
            return UpdateCheckResult.Snoozed
        }
        return withContext(Dispatchers.IO) {
            try {
                val req = Request.Builder().url(manifestUrl).header("Accept", "application/json").build()
                client.newCall(req).execute().use { r ->
                    if (!r.isSuccessful) return@withContext UpdateCheckResult.Error("Sürüm bilgisi alınamadı (${r.code})")
                    val o = JSONObject(r.body?.string().orEmpty())
                    val m = UpdateManifest(
                        versionCode = o.getInt("version_code"),
                        versionName = o.optString("version_name"),
                        apkUrl = o.getString("apk_url"),
                        sha256 = o.getString("sha256"),
                        releaseNotes = o.optString("release_notes"),
                    )
                    if (m.versionCode > BuildConfig.VERSION_CODE) UpdateCheckResult.Available(m) else UpdateCheckResult.UpToDate
                }
            } catch (e: Exception) {
                UpdateCheckResult.Error(e.message ?: "Sürüm bilgisi alınamadı")
            }
        }
    }

    fun snooze() {
        prefs.edit().putLong(KEY_SNOOZED_UNTIL, System.currentTimeMillis() + SNOOZE_MS).apply()
    }

    fun autoDownloadOnWifi(): Boolean = prefs.getBoolean(KEY_AUTO_DOWNLOAD_WIFI, true)

    fun isWifi(): Boolean {
        val cm = appContext.getSystemService(ConnectivityManager::class.java) ?: return false
        val caps = cm.getNetworkCapabilities(cm.activeNetwork ?: return false) ?: return false
        return caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
    }

    companion object {
        private const val PREFS = "quickly_update"
        private const val KEY_SNOOZED_UNTIL = "snoozed_until"
        private const val KEY_AUTO_DOWNLOAD_WIFI = "auto_download_wifi"
        private const val SNOOZE_MS = 24 * 60 * 60 * 1000L
    }
}
