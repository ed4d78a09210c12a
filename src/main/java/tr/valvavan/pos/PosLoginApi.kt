/*
 * Sends a JSON login to the POS portal and turns the reply into a PosLoginResult or throws a
 * PosLoginException. Both methods follow the same path. They build the body, post it with the
 * shared client and read the reply as JSON, treating a blank or malformed reply as an empty
 * object. They throw on a non-2xx status, require a non-blank session_token, and then fill in
 * tenant, business code and bootstrap URL with fallbacks. execute() blocks the calling thread
 * until the reply or a timeout.
 */
package tr.valvavan.pos

import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Native Android POS portal girişi — POST /api/v1/portal/pos/login
 * Başarıda session_token döner.
 */
object PosLoginApi {

    /**
     * One client serves both methods, so connections are pooled; connecting may take up to 20 s
     * and each read up to 30 s.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()

    /**
     * Media type attached to every request body sent by this object.
     */
    private val jsonMediaType = "application/json; charset=utf-8".toMediaType()

    /**
     * Email-and-password login; businessCode is optional and is sent only when it is not blank.
     */
    fun login(
        baseUrl: String,
        email: String,
        password: String,
        businessCode: String?,
        deviceId: String,
        deviceLabel: String = "Android",
    ): PosLoginResult {
        val url = baseUrl.trimEnd(*charArrayOf()) + "/api/v1/portal/pos/login"
        // The email is trimmed and lowercased so casing or stray spaces do not change the account
        // matched; deviceId goes out both as device_id and as fingerprint.
        val body = JSONObject()
            .put("email", email.trim().lowercase())
            .put("password", password)
            .put("device_id", deviceId)
            .put("fingerprint", deviceId)
            .put("device_label", deviceLabel)
            .apply {
                if (!businessCode.isNullOrBlank()) {
                    put("business_code", businessCode.trim().uppercase())
                    put("", businessCode.trim().uppercase())
                }
            }

        val request = Request.Builder()
            .url(url)
            .post(body.toString().toRequestBody(jsonMediaType))
            .header("Accept", "application/json")
            .build()

        // use closes the response on every path, including the throws below.
        client.newCall(request).execute().use { response ->
            val raw = response.body?.string().orEmpty()
            // A bad body becomes an empty object, so an HTML 502 page still yields the fallback
            // message "POS girişi başarısız (502)".
            val json = try {
                JSONObject(raw.ifBlank { "{}" })
            } catch (_: Exception) {
                JSONObject()
            }
            // This is computed before the status check, so an error reply can still tell the
            // caller to ask for a business code; either the flag or the code value alone is
            // enough.
            val needsCode = json.optBoolean("require_business_code", false) ||
                json.optString("code") == "business_code_required"

            // The server's message and code are preferred; code becomes null when it is blank or
            // missing.
            if (!response.isSuccessful) {
                val msg = json.optString("message", "POS girişi başarısız (${response.code})")
                val code = json.optString("code").takeIf { it.isNotBlank() }
                throw PosLoginException(msg, code = code, requireBusinessCode = needsCode)
            }

            // optString returns an empty string for a missing key, so a 2xx reply without a token
            // fails here with no code.
            val sessionToken = json.optString("session_token")
            if (sessionToken.isBlank()) {
                throw PosLoginException("Oturum token alınamadı")
            }

            val tenant = json.optJSONObject("tenant")
            val tenantId = tenant?.optString("") ?: json.optString("tenant_id")
            // The top-level business_code wins, then the one inside tenant, and otherwise an empty
            // string.
            val code = json.optString("business_code").takeIf { it.isNotBlank() }
                ?: tenant?.optString("business_code").orEmpty()
            // Without bootstrap_url, the app opens baseUrl followed by /pos/m/?shell=android.
            val bootstrap = json.optString("bootstrap_url").takeIf { it.isNotBlank() }
                ?: "${baseUrl.trimEnd(*charArrayOf())}/pos/m/?shell=android"

            // Unlike needsCode, the flag here reads only require_business_code and ignores the
            // code value.
            return PosLoginResult(
                sessionToken = sessionToken,
                tenantId = tenantId,
                businessCode = code,
                bootstrapUrl = bootstrap,
                requireBusinessCode = json.optBoolean("require_business_code", false),
            )
        }
    }

    /** POST /api/v1/portal/pos/staff-login — personel PIN girişi. */
    fun staffLogin(
        baseUrl: String,
        businessCode: String,
        email: String?,
        phone: String?,
        pin: String,
        deviceId: String,
        deviceLabel: String = "Android",
    ): PosLoginResult {
        // The base is computed once and reused for both the endpoint and the bootstrap fallback.
        val base = baseUrl.trimEnd(*charArrayOf())
        val url = "$base/api/v1/portal/pos/staff-login"
        // businessCode is required here and is uppercased; email and phone are added only when
        // they are not blank.
        val body = JSONObject()
            .put("business_code", businessCode.trim().uppercase())
            .put("", businessCode.trim().uppercase())
            .put("pin", pin.replace(Regex(""), ""))
            .put("device_id", deviceId)
            .put("fingerprint", deviceId)
            .put("device_label", deviceLabel)
            .apply {
                if (!email.isNullOrBlank()) put("email", email.trim().lowercase())
                if (!phone.isNullOrBlank()) put("phone", phone.trim())
            }

        val request = Request.Builder()
            .url(url)
            .post(body.toString().toRequestBody(jsonMediaType))
            .header("Accept", "application/json")
            .build()

        client.newCall(request).execute().use { response ->
            val raw = response.body?.string().orEmpty()
            val json = try {
                JSONObject(raw.ifBlank { "{}" })
            } catch (_: Exception) {
                JSONObject()
            }
            if (!response.isSuccessful) {
                val msg = json.optString("message", "Personel girişi başarısız (${response.code})")
                val code = json.optString("code").takeIf { it.isNotBlank() }
                // A staff-login failure never asks for a business code, since one was already
                // sent.
                throw PosLoginException(msg, code = code, requireBusinessCode = false)
            }
            val sessionToken = json.optString("session_token")
            if (sessionToken.isBlank()) {
                throw PosLoginException("Oturum token alınamadı")
            }
            val tenant = json.optJSONObject("tenant")
            val tenantId = tenant?.optString("") ?: json.optString("tenant_id")
            val code = json.optString("business_code").takeIf { it.isNotBlank() }
                ?: tenant?.optString("business_code").orEmpty()
            val bootstrap = json.optString("bootstrap_url").takeIf { it.isNotBlank() }
                ?: "$base/pos/m/?shell=android"
            // The staff object is passed on as raw JSON text; it is null when absent or not an
            // object.
            val staffJson = json.optJSONObject("staff")?.toString()
            return PosLoginResult(
                sessionToken = sessionToken,
                tenantId = tenantId,
                businessCode = code,
                bootstrapUrl = bootstrap,
                requireBusinessCode = false,
                staffJson = staffJson,
            )
        }
    }
}
