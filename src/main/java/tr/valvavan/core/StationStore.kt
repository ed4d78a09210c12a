package tr.valvavan.core

import android.content.Context
import java.util.UUID
import tr.valvavan.pos.BuildConfig

/** Cihaz ayarları: istasyon linki, sunucu adresi, oturum, PIN ve cihaz kimliği. */
class StationStore(context: Context) {

    private val prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun getStationUrl(): String? = prefs.getString(KEY_STATION_URL, null)

    fun setStationUrl(url: String) {
        prefs.edit().putString(KEY_STATION_URL, url).apply()
    }

    fun clearStation() {
        prefs.edit().remove(KEY_STATION_URL).apply()
    }

    var baseUrl: String
        get() = prefs.getString(KEY_BASE_URL, null) ?: BuildConfig.DEFAULT_BASE_URL
        set(value) = prefs.edit().putString(KEY_BASE_URL, value).apply()

    var businessCode: String?
        get() = prefs.getString(KEY_BUSINESS_CODE, null)
        set(value) = prefs.edit().putString(KEY_BUSINESS_CODE, value).apply()

    var sessionToken: String?
        get() = prefs.getString(KEY_SESSION_TOKEN, null)
        set(value) = prefs.edit().putString(KEY_SESSION_TOKEN, value).apply()

    var tenantId: String?
        get() = prefs.getString(KEY_TENANT_ID, null)
        set(value) = prefs.edit().putString(KEY_TENANT_ID, value).apply()

    var staffContextJson: String?
        get() = prefs.getString(KEY_STAFF_CONTEXT, null)
        set(value) = prefs.edit().putString(KEY_STAFF_CONTEXT, value).apply()

    var pin: String?
        get() = prefs.getString(KEY_PIN, null)
        set(value) = prefs.edit().putString(KEY_PIN, value).apply()

    /** Made once on first use, then kept. */
    val deviceId: String
        get() = prefs.getString(KEY_DEVICE_ID, null) ?: UUID.randomUUID().toString().also {
            prefs.edit().putString(KEY_DEVICE_ID, it).apply()
        }

    val forceSoftPosDemo: Boolean
        get() = prefs.getBoolean(KEY_FORCE_SOFTPOS_DEMO, BuildConfig.FORCE_SOFTPOS_DEMO)

    companion object {
        private const val PREFS = "quickly_station"
        private const val KEY_STATION_URL = "station_url"
        private const val KEY_BASE_URL = "base_url"
        private const val KEY_BUSINESS_CODE = "business_code"
        private const val KEY_SESSION_TOKEN = "session_token"
        private const val KEY_TENANT_ID = "tenant_id"
        private const val KEY_STAFF_CONTEXT = "staff_context_json"
        private const val KEY_PIN = "pin"
        private const val KEY_DEVICE_ID = "device_id"
        private const val KEY_FORCE_SOFTPOS_DEMO = "force_softpos_demo"
    }
}
