/*
 * Models the update flow's screen states as a closed set: Idle and Error carry no manifest, and
 * every other state carries the manifest it concerns.
 */
package tr.valvavan.pos.update

sealed class UpdateUiState {
    data object Idle : UpdateUiState()
    data class Prompt(val manifest: UpdateManifest) : UpdateUiState()
    data class NeedPermission(val manifest: UpdateManifest) : UpdateUiState()
    data class Downloading(val manifest: UpdateManifest, val progress: Float) : UpdateUiState()
    data class ReadyToInstall(val manifest: UpdateManifest) : UpdateUiState()
    data class Error(val message: String) : UpdateUiState()
}
