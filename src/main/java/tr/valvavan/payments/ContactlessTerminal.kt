package tr.valvavan.payments

/** Temassız ödeme yolu: QR (backend) veya NFC SoftPOS. */
interface ContactlessTerminal {
    val id: String
    val label: String
    val available: Boolean

    suspend fun startPayment(checkId: String, amountTry: Double, provider: String, channel: String): ContactlessResult

    suspend fun poll(paymentId: String): ContactlessResult
}
