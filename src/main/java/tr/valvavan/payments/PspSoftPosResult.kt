/*
 * Models the four outcomes of a SoftPOS authorization; only Approved carries card data, and its
 * rrn, masked PAN and brand may be null.
 */
package tr.valvavan.payments

/** Result of a SoftPOS authorization. */
sealed class PspSoftPosResult {
    data class Approved(
        val authCode: String,
        val rrn: String?,
        val maskedPan: String?,
        val brand: String?,
    ) : PspSoftPosResult()

    data class Declined(val message: String) : PspSoftPosResult()
    data class Cancelled(val message: String = "İptal") : PspSoftPosResult()
    data class Error(val message: String) : PspSoftPosResult()
}
