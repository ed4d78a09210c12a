package tr.valvavan.payments

import android.app.Activity
import android.app.PendingIntent
import android.content.Intent
import android.nfc.NfcAdapter

/** NFC adaptörü: donanım/açık durumu ve etkinliğe foreground dispatch. */
class NfcReaderHelper(private val activity: Activity) {
    private val adapter: NfcAdapter? = NfcAdapter.getDefaultAdapter(activity)

    val hardwarePresent: Boolean get() = adapter != null
    val enabled: Boolean get() = adapter?.isEnabled == true

    fun enableForegroundDispatch() {
        val nfc = adapter ?: return
        val intent = Intent(activity, activity.javaClass).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
        // Mutable, so that the system can add the tag extras to the intent.
        val pending = PendingIntent.getActivity(activity, 0, intent, PendingIntent.FLAG_MUTABLE)
        nfc.enableForegroundDispatch(activity, pending, null, null)
    }

    fun disableForegroundDispatch() {
        adapter?.disableForegroundDispatch(activity)
    }

    companion object {
        fun isNfcIntent(intent: Intent?): Boolean = intent?.action in setOf(
            NfcAdapter.ACTION_NDEF_DISCOVERED,
            NfcAdapter.ACTION_TECH_DISCOVERED,
            NfcAdapter.ACTION_TAG_DISCOVERED,
        )
    }
}
