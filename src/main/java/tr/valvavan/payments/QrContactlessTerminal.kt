package tr.valvavan.payments

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Varsayılan **temassız yol**: backend üzerinden bir ödeme oturumu
 * (ödeme sayfası + QR) başlatır ve durumunu sorgular.
 */
class QrContactlessTerminal(
    private val api: PaymentApi,
    /** Çağrıda sağlayıcı boş geldiğinde kullanılır. */
    private val preferredProvider: String = "",
) : ContactlessTerminal {
    override val id = ""
    override val label = "Temassız (QR)"
    override val available = true // backend yolu: donanım/izin gerektirmez

    override suspend fun startPayment(
        checkId: String,
        amountTry: Double,
        provider: String,
        channel: String,
    ): ContactlessResult = withContext(Dispatchers.IO) {
        api.createPayment(
            checkId = checkId,
            amountTry = amountTry,
            provider = provider.ifBlank { preferredProvider },
            channel = channel.ifBlank { "" },
        )
    }

    override suspend fun poll(paymentId: String): ContactlessResult = withContext(Dispatchers.IO) {
        api.getPayment(paymentId)
    }
}
