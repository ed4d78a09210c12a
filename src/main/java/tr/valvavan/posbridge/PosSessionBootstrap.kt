package tr.valvavan.posbridge

/** Oturum başlangıcı için köprü verisi: oturum belirteci, kiracı, cihaz ve personel bağlamı. */
data class PosSessionBootstrap(
    val sessionToken: String? = null,
    val tenantId: String? = null,
    val businessCode: String? = null,
    val deviceId: String? = null,
    val staffContextJson: String? = null,
    val themePreference: String? = null,
)
