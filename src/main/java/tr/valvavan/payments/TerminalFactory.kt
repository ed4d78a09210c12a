/*
 * Builds contactless terminals. qr wraps a PaymentApi for a provider. softPos chooses a mode
 * before it builds a SoftPosContactlessTerminal.
 */
package tr.valvavan.payments

/** QR veya SoftPOS terminal üretir. */
object TerminalFactory {
    fun qr(api: PaymentApi, provider: String = "iyzico"): ContactlessTerminal =
        QrContactlessTerminal(api, provider)

    fun softPos(
        forceDemo: Boolean = false,
        /** Vendor SDK Context ile başlatıldıysa true. */
        sdkReady: Boolean = false,
        pspAdapter: PspSoftPosAdapter = UnconfiguredPspAdapter(),
        outbox: SoftPosOutbox? = null,
        deviceId: String = "",
    ): SoftPosContactlessTerminal {
        // Sdk needs both sdkReady and a ready adapter, and it wins over forceDemo. With the
        // default UnconfiguredPspAdapter, whose isReady is false, softPos() gives Unavailable and
        // softPos(forceDemo = true) gives Demo.
        val mode = when {
            sdkReady && pspAdapter.isReady -> SoftPosContactlessTerminal.Mode.Sdk
            forceDemo -> SoftPosContactlessTerminal.Mode.Demo
            else -> SoftPosContactlessTerminal.Mode.Unavailable
        }
        return SoftPosContactlessTerminal(mode, pspAdapter, outbox, deviceId)
    }
}
