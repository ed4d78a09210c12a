/*
 * Talks to the backend's POS payment endpoints with blocking OkHttp calls: createPayment posts a
 * payment for a check and returns Ready with the id to poll and the QR data, and getPayment
 * fetches that id to map its status. Each call reads the bearer token afresh and reports every
 * failure, thrown ones included, as ContactlessResult.Failed.
 */
package tr.valvavan.payments

import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/** Quickly backend — POS ödemesini başlatır ve durumunu sorgular. */
class PaymentApi(
    private val baseUrl: String,
    private val sessionTokenProvider: () -> String?,
) {
    /**
     * Shared by both calls; a stalled call can block up to 20 s connecting plus 30 s per read
     * before the catch turns the timeout into Failed.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()
    private val json = "application/json; charset=utf-8".toMediaType()

    /** Ödeme başlat; başarılıysa [ContactlessResult.Ready] (sorgulanacak id + QR). */
    fun createPayment(checkId: String, amountTry: Double, provider: String, channel: String): ContactlessResult {
        val token = sessionTokenProvider() ?: return ContactlessResult.Failed("POS oturumu yok")
        val body = JSONObject()
            .put("check_id", checkId)
            .put("amount", amountTry)
            .put("provider", provider)
            .put("channel", channel)
            .toString()
        val req = Request.Builder()
            .url(baseUrl.trimEnd(*charArrayOf()) + "/api/v1/portal/pos/payments")
            .header("Authorization", "Bearer $token")
            .header("Content-Type", "application/json")
            .post(body.toRequestBody(json))
            .build()
        return try {
            client.newCall(req).execute().use { r ->
                val text = r.body?.string()
                // A missing or non-JSON body becomes null here instead of throwing, so error
                // responses still fall back to the status-code message.
                val obj = runCatching { JSONObject(text ?: "") }.getOrNull()
                if (!r.isSuccessful) {
                    // This return leaves createPayment from inside use, which still closes the
                    // response; a blank or absent message yields e.g. "Ödeme oturumu açılamadı
                    // (500)".
                    return ContactlessResult.Failed(obj?.optString("message")?.ifBlank { null } ?: "Ödeme oturumu açılamadı (${r.code})")
                }
                // On a 2xx whose body isn't a JSON object, this throws and the catch below returns
                // Failed.
                val o = obj!!
                ContactlessResult.Ready(
                    paymentId = o.optString("payment_id"),
                    payUrl = o.optString("pay_url"),
                    qrPayload = o.optString("qr_payload").ifBlank { o.optString("pay_url") },
                )
            }
        } catch (e: Exception) {
            ContactlessResult.Failed(e.message ?: "")
        }
    }

    /** Ödemeyi sorgula; duruma göre [ContactlessResult.Paid]/[ContactlessResult.Pending]/[ContactlessResult.Failed]. */
    fun getPayment(paymentId: String): ContactlessResult {
        val token = sessionTokenProvider() ?: return ContactlessResult.Failed("POS oturumu yok")
        val req = Request.Builder()
            .url(baseUrl.trimEnd(*charArrayOf()) + "/api/v1/portal/pos/payments/" + paymentId)
            .header("Authorization", "Bearer $token")
            .get()
            .build()
        return try {
            client.newCall(req).execute().use { r ->
                val obj = runCatching { JSONObject(r.body?.string() ?: "") }.getOrNull()
                    ?: return ContactlessResult.Failed("Yanıt okunamadı")
                // No HTTP-code check here: "paid" maps to Paid, "pending" or "processing" to
                // Pending, and any other or missing status to Failed.
                when (obj.optString("status")) {
                    "paid" -> ContactlessResult.Paid(paymentId, obj.optString("method_label", "Temassız"))
                    "pending", "processing" -> ContactlessResult.Pending(paymentId)
                    else -> ContactlessResult.Failed(obj.optString("message", ""))
                }
            }
        } catch (e: Exception) {
            ContactlessResult.Failed(e.message ?: "")
        }
    }
}
