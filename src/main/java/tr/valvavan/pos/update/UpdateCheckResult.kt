package tr.valvavan.pos.update

sealed class UpdateCheckResult {
    data class Available(val manifest: UpdateManifest) : UpdateCheckResult()
    data object UpToDate : UpdateCheckResult()
    data object Snoozed : UpdateCheckResult()
    data class Error(val message: String) : UpdateCheckResult()
}
