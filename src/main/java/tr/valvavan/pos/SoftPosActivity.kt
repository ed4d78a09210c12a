/*
 * Runs a payment screen that reads contactless cards over NFC, configured from launch extras plus
 * stored station settings. onCreate builds one terminal and one outbox, then hands both to the
 * Compose screen. NFC intents reach onNewIntent through foreground dispatch, which is active only
 * between onResume and onPause. They pass through the onTag callback into a timestamp state that
 * the screen receives as a tap signal. After a successful payment, the outbox is flushed in the
 * background when the device is online and a session token exists.
 */
package tr.valvavan.pos

import android.os.Bundle
import android.content.Intent
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import tr.valvavan.core.NetworkMonitor
import tr.valvavan.core.StationStore
import tr.valvavan.payments.NfcReaderHelper
import tr.valvavan.payments.PaymentApi
import tr.valvavan.payments.SoftPosOutbox
import tr.valvavan.payments.SoftPosScreen
import tr.valvavan.payments.TerminalFactory
import tr.valvavan.pos.ui.ThemeQuickly

/**
 * SoftPosActivity — telefonu NFC üzerinden temassız kart okuyucu olarak kullanan ödeme ekranı.
 *
 * Tutar, adisyon kimliği ve demo modu intent extra'larıyla gelir. NFC tag'leri foreground
 * dispatch ile bu Activity'e düşer ve ekrana sinyal olarak iletilir. Bir ödeme sonucu
 * geldiğinde cihaz çevrimiçiyse ve oturum açıksa outbox arka planda boşaltılır.
 */
class SoftPosActivity : ComponentActivity() {

    lateinit var store: StationStore
    lateinit var nfc: NfcReaderHelper
    /**
     * Set while the composition is alive and cleared on dispose, so a tag arriving with no screen
     * attached is dropped silently.
     */
    var onTag: (() -> Unit)? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        store = StationStore(this)
        nfc = NfcReaderHelper(this)

        // Demo mode turns on if either the launch extra or the stored setting asks for it.
        val forceDemo = intent.getBooleanExtra(EXTRA_FORCE_DEMO, false) || store.forceSoftPosDemo
        // Missing extras fall back to 0.0 for the amount and an empty string for the check id.
        val amountTry = intent.getDoubleExtra(EXTRA_AMOUNT, 0.0)
        val checkId = intent.getStringExtra(EXTRA_CHECK_ID).orEmpty()
        val outbox = SoftPosOutbox(this)
        // The same outbox instance is given to the terminal here and flushed in onPaid, so both
        // work on one queue.
        val terminal = TerminalFactory.softPos(
            forceDemo = forceDemo,
            sdkReady = BuildConfig.SOFTPOS_SDK_READY,
            outbox = outbox,
            deviceId = store.deviceId,
        )

        setContent {
            ThemeQuickly {
                // Activity'den NFC tag güncellemesini Compose state'e bağlamak için:
                val tagTick = remember { mutableLongStateOf(0L) }
                val scope = rememberCoroutineScope()
                // Ağ durumunu izleriz; çevrimiçiyken ödeme sonrası outbox boşaltılır.
                val online by NetworkMonitor.onlineFlow(this@SoftPosActivity)
                    .collectAsState(initial = NetworkMonitor.isOnline(this@SoftPosActivity))

                // Ekran açık kaldığı sürece gelen NFC tag'leri zaman damgası olarak kaydedilir.
                DisposableEffect(Unit) {
                    onTag = { tagTick.longValue = System.currentTimeMillis() }
                    onDispose { onTag = null }
                }

                Scaffold(modifier = Modifier.fillMaxSize()) { inner ->
                    SoftPosScreen(
                        terminal = terminal,
                        nfcHardware = nfc.hardwarePresent,
                        nfcEnabled = nfc.enabled,
                        checkId = checkId,
                        initialAmountTry = amountTry,
                        online = online,
                        onClose = { finish() },
                        nfcTapSignal = tagTick.longValue,
                        onPaid = { _, _ ->
                            if (online && !store.sessionToken.isNullOrBlank()) {
                                // The launch uses the composition's scope, so a flush still
                                // running is cancelled when the screen leaves. runCatching
                                // discards any network failure without informing the UI.
                                scope.launch {
                                    withContext(Dispatchers.IO) {
                                        runCatching {
                                            outbox.flush(
                                                PaymentApi(store.baseUrl) { store.sessionToken },
                                            )
                                        }
                                    }
                                }
                            }
                        },
                        modifier = Modifier.padding(inner),
                    )
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Tags are routed to this Activity only while it is in the foreground.
        nfc.enableForegroundDispatch()
    }

    override fun onPause() {
        // Android requires foreground dispatch to be disabled before onPause completes, hence the
        // call comes before super.
        nfc.disableForegroundDispatch()
        super.onPause()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent so later intent reads see this one rather than the launch
        // intent.
        setIntent(intent)
        if (NfcReaderHelper.isNfcIntent(intent)) onTag?.invoke()
    }

    companion object {
        /**
         * Keys that callers must use when starting this Activity.
         */
        const val EXTRA_FORCE_DEMO = "force_demo"
        const val EXTRA_AMOUNT = "amount_try"
        const val EXTRA_CHECK_ID = "check_id"
    }
}
