package tr.valvavan.payments

/** Temassız ödeme adımının sonucu. */
sealed class ContactlessResult {
    data class Ready(val paymentId: String, val payUrl: String, val qrPayload: String?) : ContactlessResult()
    data class Paid(val paymentId: String, val methodLabel: String) : ContactlessResult()
    data class Pending(val paymentId: String) : ContactlessResult()
    data class Failed(val message: String) : ContactlessResult()
    data class Unavailable(val message: String) : ContactlessResult()
}
