/*
 * Keeps a local queue of payment entries in private SharedPreferences, stored as a single JSON
 * array string, so they can be sent to the server later. Each of enqueue, markSynced and flush
 * reads the whole array, changes it in memory and writes all of it back through saveAll. The class
 * keeps no copy of its own between calls. flush goes through the unsynced entries, newest first,
 * and marks each one that PaymentApi accepts.
 */
package tr.valvavan.payments

import android.content.Context
import android.content.SharedPreferences

import org.json.JSONArray
import org.json.JSONObject

/** Offline kuyruğu — işlemler yerel saklanır. */
class SoftPosOutbox(context: Context) {

    /**
     * One queued payment. createdAt and synced default to the current time and false, so a new
     * entry counts as pending.
     */
    data class Entry(
        val paymentId: String,
        val checkId: String,
        val amountTry: Double,
        val channel: String,
        val methodLabel: String,
        val deviceId: String,
        val demo: Boolean,
        val authCode: String?,
        val maskedPan: String? = null,
        val provider: String = "softpos",
        val createdAt: Long = System.currentTimeMillis(),
        val synced: Boolean = false,
    )

    /**
     * Uses the application context, so the store does not hold on to an Activity that was passed
     * in.
     */
    private val prefs = context.applicationContext.getSharedPreferences(
        "quickly_softpos_outbox", Context.MODE_PRIVATE
    )

    fun enqueue(entry: Entry) {
        val list = loadAll().toMutableList()
        /**
         * Inserting at index 0 keeps the list newest first. take(100) then drops the oldest
         * entries beyond 100, whether synced or not. For example, a 101st enqueue discards the
         * last entry.
         */
        list.add(0, entry)
        saveAll(list.take(100))
    }

    /**
     * Filters a fresh read, so the result reflects every write made before the call.
     */
    fun pending(): List<Entry> = loadAll().filter { !it.synced }

    /**
     * Flags every entry with this paymentId. An unknown id rewrites the list unchanged.
     */
    fun markSynced(paymentId: String) {
        val list = loadAll().map {
            if (it.paymentId == paymentId) it.copy(synced = true) else it
        }
        saveAll(list)
    }

    /** Bekleyen işlemleri PaymentApi üzerinden gönderir; gönderilen sayıyı döner. */
    fun flush(api: PaymentApi): Int {
        var sent = 0
        // Takes the pending list once. A blank checkId is sent as offline_ plus the paymentId.
        // Each markSynced call re-reads and rewrites the store, and the store stays consistent
        // because apply updates the in-memory preferences at once.
        pending().forEach { e ->
            val res = api.createPayment(e.checkId.ifBlank { "offline_${e.paymentId}" }, e.amountTry, e.provider, e.channel)
            // Only Ready or Paid counts as sent. Any other result leaves the entry pending for the
            // next flush.
            if (res is ContactlessResult.Ready || res is ContactlessResult.Paid) {
                markSynced(e.paymentId)
                sent++
            }
        }
        return sent
    }

    private fun loadAll(): List<Entry> {
        val raw = prefs.getString(KEY, "[]") ?: "[]"
        // Stored text that cannot be parsed gives an empty queue instead of throwing.
        val arr = runCatching { JSONArray(raw) }.getOrElse { return emptyList() }
        // Skips elements that are not objects. Missing fields read as empty strings, false or 0,
        // and amountTry reads as NaN. Blank authCode or maskedPan become null.
        return (0 until arr.length()).mapNotNull { i ->
            val o = arr.optJSONObject(i) ?: return@mapNotNull null
            Entry(
                paymentId = o.optString("paymentId"),
                checkId = o.optString("checkId"),
                amountTry = o.optDouble("amountTry"),
                channel = o.optString("channel"),
                methodLabel = o.optString("methodLabel"),
                deviceId = o.optString("deviceId"),
                demo = o.optBoolean("demo"),
                authCode = o.optString("authCode").ifBlank { null },
                maskedPan = o.optString("maskedPan").ifBlank { null },
                provider = o.optString("provider", "softpos"),
                createdAt = o.optLong("createdAt"),
                synced = o.optBoolean("synced"),
            )
        }
    }

    private fun saveAll(list: List<Entry>) {
        val arr = JSONArray()
        // A null authCode or maskedPan is left out of the object by put, and loadAll reads it back
        // as null.
        list.forEach { e ->
            arr.put(
                JSONObject()
                    .put("paymentId", e.paymentId)
                    .put("checkId", e.checkId)
                    .put("amountTry", e.amountTry)
                    .put("channel", e.channel)
                    .put("methodLabel", e.methodLabel)
                    .put("deviceId", e.deviceId)
                    .put("demo", e.demo)
                    .put("authCode", e.authCode)
                    .put("maskedPan", e.maskedPan)
                    .put("provider", e.provider)
                    .put("createdAt", e.createdAt)
                    .put("synced", e.synced),
            )
        }
        // apply writes to disk in the background, but it updates the in-memory values first, so
        // the next loadAll sees this list.
        prefs.edit().putString(KEY, arr.toString()).apply()
    }

    companion object {
        private const val KEY = "entries"
    }
}
