/*
 * Shows one Compose AlertDialog chosen by the subtype of the current UpdateUiState and passes
 * button presses to callbacks supplied by the caller. It holds no state of its own: the caller
 * owns the state and the moves between states, and this code only redraws when a new state
 * arrives. Idle draws nothing. Downloading and ReadyToInstall give the user no way to close the
 * dialog. Prompt, NeedPermission and Error can be closed, and closing them runs the same callback
 * as their secondary or only button.
 */
package tr.valvavan.pos.update

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import tr.valvavan.pos.BuildConfig

/**
 * Tüm güncelleme durumlarını gösteren diyalog.
 * State Idle olduğunda hiçbir şey göstermez.
 */
@Composable
fun UpdateDialogHost(
    state: UpdateUiState,
    onUpdateNow: () -> Unit,
    onLater: () -> Unit,
    onInstall: () -> Unit,
    onOpenInstallSettings: () -> Unit,
    onDismissError: () -> Unit,
) {
    // Each branch emits at most one dialog, so a new state on recomposition replaces the shown
    // dialog.
    when (state) {
        is UpdateUiState.Idle -> {}
        is UpdateUiState.Prompt -> {
            val m = state.manifest
            // Tapping outside or pressing back calls onLater, the same as the "Sonra" button, so
            // both kinds of closing lead to one path.
            AlertDialog(
                onDismissRequest = onLater,
                confirmButton = {
                    Button(onClick = onUpdateNow, colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFE62531))) {
                        Text("Hemen Güncelle")
                    }
                },
                dismissButton = {
                    TextButton(onClick = onLater) { Text("Sonra") }
                },
                title = {
                    Text("Yeni sürüm hazır", fontWeight = FontWeight.Bold)
                },
                text = {
                    Column(verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
                        // Puts the manifest version next to the installed BuildConfig values, for
                        // example "2.1 (21)" above "2.0 (20)", so the user can compare the name
                        // and the code.
                        Text("Yeni sürüm: ${m.versionName} (${m.versionCode})\nYüklü: ${BuildConfig.VERSION_NAME} (${BuildConfig.VERSION_CODE})", fontSize = 14.sp)
                        // Empty or whitespace-only notes skip the second Text, so no blank gap
                        // appears under the versions.
                        if (m.releaseNotes.isNotBlank()) {
                            Text(m.releaseNotes, color = Color(0xFF5A6B7D), fontSize = 13.sp)
                        }
                    }
                },
            )
        }
        is UpdateUiState.Downloading -> {
            // With an empty onDismissRequest and an empty confirmButton, the dialog has no exit
            // and stays until the caller moves to another state.
            AlertDialog(
                onDismissRequest = {},  // İptal yok.
                confirmButton = {},
                title = { Text("Güncelleme indiriliyor", fontWeight = FontWeight.Bold) },
                text = {
                    Column(verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.Start) {
                        Text("${state.manifest.versionName} indiriliyor", fontSize = 14.sp)
                        // The bar clamps the progress into 0..1, so a value such as 1.2 draws a
                        // full bar.
                        LinearProgressIndicator(progress = { state.progress.coerceIn(0f, 1f) }, modifier = Modifier.fillMaxWidth())
                        // The label multiplies the progress by 100 and truncates it with toInt, so
                        // 0.456 is shown as "45%".
                        Text("${(state.progress * 100).toInt()}%", color = Color(0xFF5A6B7D), fontSize = 12.sp)
                    }
                },
            )
        }
        is UpdateUiState.ReadyToInstall -> {
            // Outside taps do nothing here, so the only way forward is onInstall.
            AlertDialog(
                onDismissRequest = {},
                confirmButton = {
                    Button(onClick = onInstall, colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFE62531))) {
                        Text("Şimdi Yükle")
                    }
                },
                title = { Text("Güncelleme hazır", fontWeight = FontWeight.Bold) },
                text = { Text("Sistem yükleyici açılacak. Onay verince uygulama yeni sürümle yeniden başlar.", fontSize = 14.sp) },
            )
        }
        is UpdateUiState.NeedPermission -> {
            // Both closing the dialog and "Şimdilik atla" call onLater, the same callback the
            // Prompt dialog uses.
            AlertDialog(
                onDismissRequest = onLater,
                confirmButton = {
                    Button(onClick = onOpenInstallSettings, colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFE62531))) {
                        Text("Ayarları Aç")
                    }
                },
                dismissButton = {
                    TextButton(onClick = onLater) { Text("Şimdilik atla") }
                },
                title = { Text("Yükleme izni gerekli", fontWeight = FontWeight.Bold) },
                text = {
                    Text(
                        "Tahsilat gelirini korumak için POS uygulaması uzak güncelleme yapabilmeli. " +
                            "Ayarlar'da 'Bu uygulama bilinmeyen kaynakları yükleyebilir' iznini açıp geri gelin.",
                        fontSize = 14.sp,
                    )
                },
            )
        }
        is UpdateUiState.Error -> {
            // Closing the dialog and "Tamam" both call onDismissError, and the text shows
            // state.message unchanged.
            AlertDialog(
                onDismissRequest = onDismissError,
                confirmButton = { TextButton(onClick = onDismissError) { Text("Tamam") } },
                title = { Text("Güncelleme başarısız", fontWeight = FontWeight.Bold) },
                text = { Text(state.message, fontSize = 14.sp, modifier = Modifier.padding(top = 4.dp)) },
            )
        }
    }
}
