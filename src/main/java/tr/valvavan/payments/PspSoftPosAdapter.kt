package tr.valvavan.payments

/** Vendor-neutral SoftPOS adapter contract. */
interface PspSoftPosAdapter {
    /** Human-readable vendor label. */
    val displayName: String

    /** True when the adapter can take payments. */
    val isReady: Boolean

    /** The adapter's vendor id. */
    val vendorId: String

    /** Begin a contactless authorization. */
    suspend fun authorize(amountTry: Double, currency: String = "", merchantRef: String): PspSoftPosResult
}
