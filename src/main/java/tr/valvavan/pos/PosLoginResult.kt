/*
 * Outcome of a successful login; only staffLogin fills staffJson.
 */
package tr.valvavan.pos

data class PosLoginResult(
    val sessionToken: String,
    val tenantId: String,
    val businessCode: String,
    val bootstrapUrl: String,
    val requireBusinessCode: Boolean,
    val staffJson: String? = null,
)
