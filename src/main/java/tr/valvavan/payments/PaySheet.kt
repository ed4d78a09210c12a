/*
 * Shows a payment sheet with the amount, a status line and five buttons: cash and manual card pass
 * straight to their callbacks, while the QR and SoftPOS buttons start a session on their
 * ContactlessTerminal inside a coroutine scope tied to this composition. Two remembered values are
 * shared by every button: busy disables them all while a session runs, and status holds the latest
 * message. The QR path calls startPayment, may open the pay URL in a Custom Tab, then polls until
 * Paid or Failed or until it gives up. The SoftPOS path makes one startPayment call and does not
 * poll.
 */
package tr.valvavan.payments

import android.net.Uri
import androidx.browser.customtabs.CustomTabsIntent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Payment sheet offering cash, manual card, QR / link contactless and SoftPOS options.
 */
@Composable
fun NativePaySheet(
    amountLabel: String,
    checkId: String,
    amountTry: Double,
    qrTerminal: ContactlessTerminal,
    softPos: ContactlessTerminal,
    provider: String = "iyzico",
    onCash: () -> Unit,
    onCardManual: () -> Unit,
    onPaidOnline: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    // Captured during composition because the Custom Tab launch runs later inside a coroutine,
    // where LocalContext cannot be read.
    val context = LocalContext.current
    // Coroutines started here are cancelled when the sheet leaves composition, so a poll loop
    // stops if the sheet is removed mid-session.
    val scope = rememberCoroutineScope()
    var status by remember { mutableStateOf<String?>(null) }
    // While true, every button is disabled, including cancel, so the user cannot dismiss the sheet
    // until the running session sets busy back to false.
    var busy by remember { mutableStateOf(false) }

    Column(
        Modifier
            .fillMaxWidth()
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Text("Ödeme", color = Color(0xFF2B3E50), fontSize = 22.sp)
        Text(amountLabel, color = Color.DarkGray, fontSize = 16.sp)
        // The status line is shown only when status is non-null, so nothing appears until a
        // contactless button has been pressed.
        status?.let { Text(it, color = Color(0xFFE62531), fontSize = 14.sp) }

        Button(
            onClick = onCash,
            modifier = Modifier.fillMaxWidth(),
            enabled = !busy,
            colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF1B7A4A)),
        ) { Text("💼 Nakit Ödeme") }

        Button(
            onClick = onCardManual,
            modifier = Modifier.fillMaxWidth(),
            enabled = !busy,
            colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF2B3E50)),
        ) { Text("💳 POS Cihazından Öde (manuel)") }

        // This button is enabled only when the QR terminal reports itself available, unlike the
        // SoftPOS button, which stays clickable so it can explain why it cannot run.
        Button(
            onClick = {
                busy = true
                status = "Temassız oturum açılıyor…"
                scope.launch {
                    // Every branch of this when, and every exit from the poll loop, resets busy; a
                    // branch that skipped this would leave all buttons disabled.
                    when (val r = qrTerminal.startPayment(checkId, amountTry, provider, "qr")) {
                        is ContactlessResult.Ready -> {
                            status = "Müşteri QR / link ile ödesin"
                            // A blank payUrl skips the browser tab but still polls, so payment can
                            // finish by some other route to the same paymentId.
                            if (r.payUrl.isNotBlank()) {
                                val tab = CustomTabsIntent.Builder().build()
                                tab.launchUrl(context, Uri.parse(r.payUrl))
                            }
                            // Polls at most 40 times with 1.5 s waits, roughly 60 s plus the time
                            // of each poll call. Results other than Paid or Failed leave the loop
                            // running.
                            repeat(40) {
                                delay(1500)
                                when (val p = qrTerminal.poll(r.paymentId)) {
                                    is ContactlessResult.Paid -> {
                                        busy = false
                                        onPaidOnline(p.methodLabel)
                                        return@launch
                                    }
                                    is ContactlessResult.Failed -> {
                                        busy = false
                                        status = p.message
                                        return@launch
                                    }
                                    else -> {}
                                }
                            }
                            // Reached only after 40 polls without a final answer; busy is cleared
                            // so the user can try again or pick another method.
                            busy = false
                            status = "Ödeme bekleniyor — müşteri ödediyse yenileyin"
                        }
                        is ContactlessResult.Failed -> { busy = false; status = r.message }
                        is ContactlessResult.Unavailable -> { busy = false; status = r.message }
                        else -> { busy = false; status = "Beklenmeyen yanıt" }
                    }
                }
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = !busy && qrTerminal.available,
            colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFE62531)),
        ) { Text(qrTerminal.label) }

        OutlinedButton(
            onClick = {
                if (!softPos.available) {
                    // When the terminal is unavailable, the click only explains why. The mode
                    // label is used when the terminal is a SoftPosContactlessTerminal, and the
                    // fixed text otherwise. busy is never set on this path.
                    status = (softPos as? SoftPosContactlessTerminal)?.modeLabel
                        ?: "NFC SoftPOS için PSP SDK veya demo gerekir"
                    return@OutlinedButton
                }
                busy = true
                status = if ((softPos as? SoftPosContactlessTerminal)?.isDemo == true) {
                    "Demo SoftPOS — gerçek kart çekilmez"
                } else {
                    "NFC SoftPOS başlatılıyor…"
                }
                scope.launch {
                    // Unlike the QR path there is no polling here: a Ready result only tells the
                    // user to continue on another screen, and busy is cleared at once.
                    when (val r = softPos.startPayment(checkId, amountTry, provider, "softpos")) {
                        is ContactlessResult.Ready -> {
                            busy = false
                            status = "Native SoftPOS ekranını açın (Temassız sekmesi)"
                        }
                        is ContactlessResult.Unavailable -> { busy = false; status = r.message }
                        is ContactlessResult.Failed -> { busy = false; status = r.message }
                        is ContactlessResult.Paid -> {
                            // onPaidOnline runs before status is set, so the caller is notified
                            // even if it removes the sheet in response.
                            busy = false
                            onPaidOnline(r.methodLabel)
                            status = r.methodLabel
                        }
                        else -> { busy = false; status = "SoftPOS yanıtı" }
                    }
                }
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = !busy,
        ) {
            // The label suffix follows the same availability and isDemo checks as the click
            // handler, so the button text matches what a click will do.
            val suffix = when {
                softPos.available && (softPos as? SoftPosContactlessTerminal)?.isDemo == true -> " (demo)"
                !softPos.available -> " (SDK gerekli)"
                else -> ""
            }
            Text("${softPos.label}$suffix")
        }

        // Disabled while busy, so a running QR poll cannot be abandoned from this sheet.
        OutlinedButton(
            onClick = onDismiss,
            modifier = Modifier.fillMaxWidth(),
            enabled = !busy,
        ) { Text("İptal") }
    }
}
