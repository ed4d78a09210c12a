package tr.valvavan.payments

/** PSP SoftPOS SDK bağlı değilken kullanılan varsayılan; her yetkilendirme hata döner. */
class UnconfiguredPspAdapter : PspSoftPosAdapter {
    override val vendorId = "none"
    override val displayName = "PSP SoftPOS (yapılandırılmadı)"
    /**
     * Being false keeps TerminalFactory from choosing Sdk mode.
     */
    override val isReady = false

    /**
     * Always returns an error and never authorizes.
     */
    override suspend fun authorize(amountTry: Double, currency: String, merchantRef: String): PspSoftPosResult =
        PspSoftPosResult.Error("PSP SoftPOS SDK bağlı değil. iyzico/PayTR SoftPOS ortaklığı gerekir.")
}
