package tr.valvavan.pos.update

/** Sunucudaki güncelleme tanımı (BuildConfig.UPDATE_MANIFEST_URL). */
data class UpdateManifest(
    val versionCode: Int,
    val versionName: String,
    val apkUrl: String,
    val sha256: String,
    val releaseNotes: String,
)
