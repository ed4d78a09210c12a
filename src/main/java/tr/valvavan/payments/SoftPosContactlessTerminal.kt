/*
 * Implements a contactless terminal whose behaviour is fixed at construction by one of three
 * modes. startPayment only issues a pending id, or reports Unavailable. The actual charge happens
 * later in completeAfterTap, which routes to a local demo approval or to the adapter's
 * authorization. Every approved payment is written to the optional outbox before a Paid result is
 * returned. poll never resolves anything, so callers must finish through completeAfterTap.
 */
package tr.valvavan.payments

import java.util.UUID

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * NFC SoftPOS — ContactlessTerminal implementasyonu.
 *
 * Durumlar:
 * - Demo: gerçek kart çekilmez, sonuç yerel olarak onaylanır
 * - Sdk: PSP SoftPOS SDK üzerinden yetkilendirme
 * - Unavailable: PSP SoftPOS SDK gerekli
 */
class SoftPosContactlessTerminal(
    private val mode: Mode = Mode.Unavailable,
    private val adapter: PspSoftPosAdapter = UnconfiguredPspAdapter(),
    private val outbox: SoftPosOutbox? = null,
    private val deviceId: String = "",
) : ContactlessTerminal {

    override val id: String = "softpos"
    override val label: String = when (mode) {
        Mode.Demo -> "Temassız NFC (demo)"
        Mode.Sdk -> "Temassız NFC"
        Mode.Unavailable -> "NFC SoftPOS"
    }
    /**
     * Only Unavailable reports false, so Demo mode counts as an available terminal.
     */
    override val available: Boolean = mode != Mode.Unavailable
    val modeLabel: String = when (mode) {
        Mode.Demo -> "DEMO — gerçek kart çekilmez"
        // The adapter's displayName is read once, when the object is built; a later change in the
        // adapter is not reflected here.
        Mode.Sdk -> adapter.displayName
        Mode.Unavailable -> "PSP SoftPOS SDK gerekli"
    }

    val isDemo: Boolean get() = mode is Mode.Demo
    val isSdk: Boolean get() = mode is Mode.Sdk

    override suspend fun startPayment(
        checkId: String,
        amountTry: Double,
        provider: String,
        channel: String,
    ): ContactlessResult {
        // Neither the adapter nor the outbox is touched here. Demo and Sdk both return Ready with
        // a throwaway id, an empty second field and null, and the payment is settled afterwards by
        // completeAfterTap.
        return when (mode) {
            Mode.Unavailable -> ContactlessResult.Unavailable(
                "NFC SoftPOS için üye işyeri onayı ve PSP SoftPOS SDK gerekir. " +
                    "QA için demo: Ayarlar → SoftPOS demo veya ForceSoftPosDemo=1.",
            )
            Mode.Demo, Mode.Sdk -> {
                // take(8) keeps the first 8 characters of the UUID string, e.g.
                // "softpos_pending_3f2a9c1e".
                val paymentId = "softpos_pending_${UUID.randomUUID().toString().take(8)}"
                ContactlessResult.Ready(paymentId, "", null)
            }
        }
    }

    /**
     * NFC temas sonrası ödemeyi tamamla.
     */
    suspend fun completeAfterTap(
        checkId: String,
        amountTry: Double,
        provider: String,
        tagPresent: Boolean,
    ): ContactlessResult = withContext(Dispatchers.IO) {
        // Unavailable here returns modeLabel as its message, not the longer text that startPayment
        // gives.
        when (mode) {
            Mode.Unavailable -> ContactlessResult.Unavailable(modeLabel)
            Mode.Demo -> completeDemo(checkId, amountTry, tagPresent)
            Mode.Sdk -> completeSdk(checkId, amountTry, provider)
        }
    }

    private suspend fun completeDemo(
        checkId: String,
        amountTry: Double,
        tagPresent: Boolean,
    ): ContactlessResult {
        // The demo always approves after a fixed 900 ms wait; tagPresent only selects the note
        // text and never the outcome.
        delay(900)
        val paymentId = "demo_${UUID.randomUUID().toString().take(12)}"
        // With a null outbox nothing is recorded, yet the demo payment is still returned as Paid.
        outbox?.enqueue(
            SoftPosOutbox.Entry(
                paymentId = paymentId,
                checkId = checkId,
                amountTry = amountTry,
                channel = "softpos_demo",
                methodLabel = "NFC demo",
                deviceId = deviceId,
                demo = true,
                authCode = "DEMO",
                maskedPan = null,
            ),
        )
        val note = if (tagPresent) {
            "Demo onay (NFC alanı algılandı) — gerçek kart verisi okunmadı"
        } else {
            "Demo onay (manuel) — gerçek kart verisi okunmadı"
        }
        return ContactlessResult.Paid(paymentId, note)
    }

    private suspend fun completeSdk(
        checkId: String,
        amountTry: Double,
        provider: String,
    ): ContactlessResult {
        // Without this check, authorize would be called on an adapter that reports itself as not
        // ready.
        if (!adapter.isReady) {
            return ContactlessResult.Unavailable("PSP SoftPOS SDK hazır değil")
        }
        // A blank checkId becomes a timestamp reference only for the PSP call, while the outbox
        // entry below keeps the original blank checkId.
        val reference = checkId.ifBlank { "softpos_${System.currentTimeMillis()}" }
        return when (val r = adapter.authorize(amountTry, merchantRef = reference)) {
            is PspSoftPosResult.Approved -> {
                // The id combines the PSP authCode with 6 random characters, e.g. authCode "A1"
                // gives "softpos_A1_9b3c0d".
                val paymentId = "softpos_${r.authCode}_${UUID.randomUUID().toString().take(6)}"
                outbox?.enqueue(
                    SoftPosOutbox.Entry(
                        paymentId = paymentId,
                        checkId = checkId,
                        amountTry = amountTry,
                        channel = "softpos",
                        methodLabel = "NFC SoftPOS",
                        deviceId = deviceId,
                        demo = false,
                        authCode = r.authCode,
                        maskedPan = r.maskedPan,
                        provider = provider,
                    ),
                )
                // Declined, Cancelled and Error below all map to Failed with the PSP message and
                // write no outbox entry.
                ContactlessResult.Paid(paymentId, "NFC SoftPOS")
            }
            is PspSoftPosResult.Declined -> ContactlessResult.Failed(r.message)
            is PspSoftPosResult.Cancelled -> ContactlessResult.Failed(r.message)
            is PspSoftPosResult.Error -> ContactlessResult.Failed(r.message)
        }
    }

    /**
     * This always returns Pending for whatever id is given, so polling never turns into Paid or
     * Failed.
     */
    override suspend fun poll(paymentId: String): ContactlessResult =
        ContactlessResult.Pending(paymentId)

    /**
     * Data objects, so the when branches above match by identity, and each comparison prints its
     * own name.
     */
    sealed class Mode {
        data object Demo : Mode()
        data object Sdk : Mode()
        data object Unavailable : Mode()
    }
}
