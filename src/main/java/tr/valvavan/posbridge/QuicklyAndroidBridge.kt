/*
 * Exposes a JavaScript bridge for a WebView. Getters hand the page its session values, with null
 * turned into an empty string. The theme methods read and write a normalized value in private
 * shared preferences. The remaining calls post notifications, toggle keep-screen-on on the hosting
 * window, and start or stop the staff bond heartbeat through StaffBondHeartbeatScheduler. The
 * WebView is reached lazily through webViewRef, so the bridge can be built before the view exists.
 */
package tr.valvavan.posbridge

import android.app.Activity
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.webkit.JavascriptInterface
import android.webkit.WebView
import androidx.core.app.NotificationCompat

class QuicklyAndroidBridge(
  private val appContext: Context,
  private val sessionToken: String?,
  private val tenantId: String?,
  private val businessCode: String?,
  private val deviceId: String?,
  private val shell: Boolean,
  private val defaultThemePreference: String = "dark",
  private val webViewRef: () -> WebView? = { null },
) {

  @JavascriptInterface
  fun sessionToken(): String = sessionToken ?: ""

  @JavascriptInterface
  fun tenantId(): String = tenantId ?: ""

  @JavascriptInterface
  fun businessCode(): String = businessCode ?: ""

  @JavascriptInterface
  fun deviceId(): String = deviceId ?: ""

  @JavascriptInterface
  fun isShell(): Boolean = shell

  @JavascriptInterface
  fun themePreference(): String {
    // A stored value outside the three accepted ones, including an empty string, falls back to
    // defaultThemePreference; a stored "Light " becomes "light" after the trim and lowercase.
    val raw =
      appContext
        .getSharedPreferences(THEME_PREFS, Context.MODE_PRIVATE)
        .getString(THEME_KEY, defaultThemePreference)
        ?.trim()
        ?.lowercase()
        .orEmpty()
    return when (raw) {
      "dark", "light", "system" -> raw
      else -> defaultThemePreference
    }
  }

  @JavascriptInterface
  fun setThemePreference(preference: String?) {
    // Null or unrecognized input is saved as "dark", not as defaultThemePreference, so
    // themePreference finds an accepted value when it reads back what was saved here.
    val allowed =
      when (val normalized = preference?.trim()?.lowercase().orEmpty()) {
        "dark", "light", "system" -> normalized
        else -> "dark"
      }
    appContext
      .getSharedPreferences(THEME_PREFS, Context.MODE_PRIVATE)
      .edit()
      .putString(THEME_KEY, allowed)
      .apply()
  }

  @JavascriptInterface
  fun showNotification(title: String?, body: String?) {
    val t = title?.takeIf { it.isNotBlank() } ?: "Quickly"
    val b = body ?: ""
    val nm = appContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    val channelId = "quickly_kitchen"
    nm.createNotificationChannel(
      NotificationChannel(channelId, "Mutfak hazır", NotificationManager.IMPORTANCE_HIGH),
    )
    val n =
      NotificationCompat.Builder(appContext, channelId)
        .setSmallIcon(android.R.drawable.ic_dialog_info)
        .setContentTitle(t)
        .setContentText(b)
        .setStyle(NotificationCompat.BigTextStyle().bigText(b))
        .setPriority(NotificationCompat.PRIORITY_HIGH)
        .setAutoCancel(true)
        .build()
    // Taking the id from the clock usually gives each call its own id, so a new notification is
    // added instead of replacing the last one; for example, 5,000,000,000 ms modulo 2,147,483,647
    // gives 705,032,706.
    val id = (System.currentTimeMillis() % Int.MAX_VALUE).toInt()
    nm.notify(id, n)
  }

  /** POS cihazı uzun ekran açıkken; webViewRef ile inject, yoksa no-op */
  @JavascriptInterface
  fun keepScreenOn(enable: Boolean) {
    val wv = webViewRef() ?: return
    // JavascriptInterface calls arrive on a background thread, so the view and window changes are
    // posted to the UI thread.
    wv.post {
      wv.keepScreenOn = enable
      (wv.context as? Activity)?.window?.let {
        if (enable) {
          it.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        } else {
          it.clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
      }
    }
  }

  @JavascriptInterface
  fun setStaffBondHeartbeat(bondId: String?, deviceId: String?) {
    // A null base URL makes the scheduler keep the stored base, or else use its default.
    StaffBondHeartbeatScheduler.set(appContext, bondId, deviceId, null)
  }

  @JavascriptInterface
  fun clearStaffBondHeartbeat() {
    StaffBondHeartbeatScheduler.clear(appContext)
  }

  companion object {
    private const val THEME_PREFS = "quickly_theme"
    private const val THEME_KEY = "QuicklyTheme"
  }
}
