/*
 * Shows a contactless SoftPOS payment screen that moves through amount entry, waiting for a tap,
 * processing, and then success or failure. The current phase, the entered cents digits, the status
 * text and the last paid label live in remembered Compose state owned by SoftPosScreen; the
 * smaller composables only read values and report key presses through callbacks. A real payment
 * starts when the caller changes nfcTapSignal, and a demo payment starts from a button. Both paths
 * hand the amount to the terminal and turn its ContactlessResult into the Success or Failed phase.
 * Amounts are kept as a string of whole kuruş digits and parsed back into lira only for display
 * and payment.
 */
package tr.valvavan.payments

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import java.util.Locale

import kotlinx.coroutines.launch

/**
 * Temassız ödeme ekranı (Android NFC SoftPOS).
 */
@Composable
fun SoftPosScreen(
    terminal: SoftPosContactlessTerminal,
    nfcHardware: Boolean,
    nfcEnabled: Boolean,
    checkId: String = "",
    initialAmountTry: Double = 0.0,
    online: Boolean = true,
    onNfcConsumed: () -> Unit = SoftPosNoOpAction,
    /** Yeni NFC dokunuşunda değişir; 0 ise dokunuş yok. */
    nfcTapSignal: Long = 0L,
    onClose: () -> Unit,
    onPaid: (methodLabel: String, amountTry: Double) -> Unit = SoftPosNoOpPaidListener,
    modifier: Modifier = Modifier,
) {
    val bg = Color(0xFF2B3E50)
    val accent = Color(0xFFE62531)
    val scope = rememberCoroutineScope()

    // A non-zero initial amount skips keypad entry and opens straight on WaitingTap. Because
    // remember has no key, initialAmountTry is read only on the first composition, and later
    // changes to it are ignored. The MutableState object itself is kept so it can be handed to
    // tapAndSettle along with the other two state holders.
    val phaseState = remember {
        mutableStateOf(
            if (initialAmountTry > 0) SoftPosPhase.WaitingTap else SoftPosPhase.Amount,
        )
    }
    var phase by phaseState
    // Holds the amount as whole kuruş digits with no separator, for example "1250" for 12,50 ₺.
    // The initial amount is converted once, on the first composition.
    var amountDigits by remember {
        mutableStateOf(if (initialAmountTry > 0) initialAmountTry.formatAmountDigits() else "")
    }
    val statusMsgState = remember { mutableStateOf<String?>(null) }
    var statusMsg by statusMsgState
    val lastPaidLabelState = remember { mutableStateOf("") }
    var lastPaidLabel by lastPaidLabelState

    // Parsing is repeated only when the digit string changes, so every phase reads the same
    // amountTry value.
    val amountTry = remember(amountDigits) { parseAmountDigits(amountDigits) }

    // Keyed on the tap signal, so each new non-zero value restarts the effect once. The three
    // guards ignore the "no tap" value 0, taps that arrive outside WaitingTap, and taps while the
    // terminal is unavailable.
    LaunchedEffect(nfcTapSignal) {
        if (nfcTapSignal == 0L) return@LaunchedEffect
        if (phase != SoftPosPhase.WaitingTap) return@LaunchedEffect
        if (!terminal.available) return@LaunchedEffect
        // The tap is reported as consumed before the payment starts, even if the payment later
        // fails.
        onNfcConsumed()
        // The phase is set to Processing before the coroutine launches, so any further tap signal
        // finds the phase no longer in WaitingTap and returns at the second guard instead of
        // starting a second payment.
        phase = SoftPosPhase.Processing
        statusMsg = if (terminal.isDemo) "Demo okuma…" else "Kart okunuyor…"
        // A blank checkId is replaced by a one-off token built from the current time in
        // milliseconds.
        val checkToken = checkId.ifBlank { "native_${System.currentTimeMillis()}" }
        // A real tap passes tagPresent = true; the manual demo button runs tapAndSettle instead.
        // The payment runs in the screen's scope: a further tap signal restarts this effect, and
        // that must not cancel it.
        scope.launch {
            // Every outcome leaves Processing. Paid moves to Success and calls onPaid with the
            // same amount that was sent. Failed and Unavailable show the terminal's message, and
            // any other result type shows a fixed text; all three end in Failed.
            when (val r = terminal.completeAfterTap(checkToken, amountTry, "softpos", true)) {
                is ContactlessResult.Paid -> {
                    // The label is stored before the phase changes, so the Success view already
                    // has it on its first frame.
                    lastPaidLabel = r.methodLabel
                    phase = SoftPosPhase.Success
                    onPaid(r.methodLabel, amountTry)
                }
                is ContactlessResult.Failed -> {
                    statusMsg = r.message
                    phase = SoftPosPhase.Failed
                }
                is ContactlessResult.Unavailable -> {
                    statusMsg = r.message
                    phase = SoftPosPhase.Failed
                }
                else -> {
                    statusMsg = "Beklenmeyen yanıt"
                    phase = SoftPosPhase.Failed
                }
            }
        }
    }

    Column(
        modifier = modifier
            .fillMaxSize()
            .background(bg)
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                "Temassız ödeme",
                color = Color.White,
                fontSize = 22.sp,
                fontWeight = FontWeight.Bold,
            )
            TextButton(onClick = onClose) { Text("Kapat") }
        }

        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            Chip(
                terminal.modeLabel,
                when {
                    terminal.isDemo -> Color(0xFF5C4A1A)
                    terminal.isSdk -> Color(0xFF1B5E3A)
                    else -> Color(0xFF4A1A1A)
                },
            )
            Chip(if (online) "Çevrimiçi" else "Çevrimdışı", if (online) Color(0xFF1A3A4A) else Color(0xFF4A2A1A))
        }

        // When the terminal is unavailable, the phase is ignored entirely and only the notice and
        // a close button are drawn, whatever phase the state holds.
        if (!terminal.available) {
            UnavailableBlock(accent)
            Spacer(Modifier.weight(1f))
            OutlinedButton(onClick = onClose, modifier = Modifier.fillMaxWidth()) { Text("Kapat") }
        } else {
            when (phase) {
                // The keypad caps input at 9 digits, which is at most 999999999 kuruş, or
                // 9.999.999,99 ₺. Backspace on an empty string does nothing. Continue applies the
                // same 0.01 minimum that disables the button, so a tiny amount cannot move forward
                // either way.
                SoftPosPhase.Amount -> {
                    AmountPhase(
                        amountDigits = amountDigits,
                        amountTry = amountTry,
                        accent = accent,
                        onDigit = { d -> if (amountDigits.length < 9) amountDigits += d },
                        onBackspace = {
                            if (amountDigits.isNotEmpty()) amountDigits = amountDigits.dropLast(1)
                        },
                        onClear = { amountDigits = "" },
                        onContinue = {
                            if (amountTry >= 0.01) {
                                // Any earlier failure text is cleared so it is not carried into
                                // the next Processing or Failed view.
                                phase = SoftPosPhase.WaitingTap
                                statusMsg = null
                            }
                        },
                    )
                }
                SoftPosPhase.WaitingTap -> {
                    WaitingTapPhase(
                        amountTry = amountTry,
                        accent = accent,
                        nfcHardware = nfcHardware,
                        nfcEnabled = nfcEnabled,
                        isDemo = terminal.isDemo,
                        onDemoTap = {
                            scope.launch {
                                // tapAndSettle leaves WaitingTap at once, which removes the demo
                                // button, so it cannot start a second payment.
                                tapAndSettle(terminal, checkId, amountTry, onPaid, phaseState, statusMsgState, lastPaidLabelState)
                            }
                        },
                        onEditAmount = { phase = SoftPosPhase.Amount },
                    )
                }
                // This shows the message set when the payment started; the fallback text appears
                // only if the phase was reached with no message.
                SoftPosPhase.Processing -> {
                    Spacer(Modifier.weight(1f))
                    Text(
                        text = statusMsg ?: "İşleniyor…",
                        modifier = Modifier.fillMaxWidth(),
                        color = Color.White,
                        fontSize = 18.sp,
                        textAlign = TextAlign.Center,
                    )
                    Spacer(Modifier.weight(1f))
                }
                // The amount shown is the current amountTry, which still holds the value that was
                // paid, because amountDigits is cleared only by the New transaction button.
                SoftPosPhase.Success -> {
                    Spacer(Modifier.weight(1f))
                    Text(
                        "✓",
                        modifier = Modifier.fillMaxWidth(),
                        color = Color(0xFF3DDC84),
                        fontSize = 56.sp,
                        textAlign = TextAlign.Center,
                    )
                    Text(
                        amountTry.formatTry(),
                        modifier = Modifier.fillMaxWidth(),
                        color = Color.White,
                        fontSize = 28.sp,
                        fontWeight = FontWeight.Bold,
                        textAlign = TextAlign.Center,
                    )
                    Text(
                        lastPaidLabel,
                        modifier = Modifier.fillMaxWidth(),
                        color = Color(0xFFB8C4CE),
                        fontSize = 14.sp,
                        textAlign = TextAlign.Center,
                    )
                    // When the terminal is in demo mode, the success view adds a warning that no
                    // money was collected from the bank.
                    if (terminal.isDemo) {
                        Text(
                            "Bu bir demo onayıdır — bankadan tahsilat yapılmadı.",
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(top = 8.dp),
                            color = Color(0xFFFFCC80),
                            fontSize = 13.sp,
                            textAlign = TextAlign.Center,
                        )
                    }
                    Spacer(Modifier.weight(1f))
                    // Starting a new transaction clears both the digits and the message and goes
                    // back to the keypad.
                    Button(
                        onClick = { amountDigits = ""; phase = SoftPosPhase.Amount; statusMsg = null },
                        modifier = Modifier.fillMaxWidth(),
                        colors = ButtonDefaults.buttonColors(containerColor = accent),
                    ) { Text("Yeni işlem") }
                    OutlinedButton(onClick = onClose, modifier = Modifier.fillMaxWidth()) { Text("Kapat") }
                }
                // Try again keeps the entered amount and returns to WaitingTap for a fresh tap.
                // Change amount returns to the keypad with the digits kept.
                SoftPosPhase.Failed -> {
                    Spacer(Modifier.weight(1f))
                    Text(
                        "✕",
                        modifier = Modifier.fillMaxWidth(),
                        color = accent,
                        fontSize = 48.sp,
                        textAlign = TextAlign.Center,
                    )
                    Text(
                        statusMsg ?: "Başarısız",
                        modifier = Modifier.fillMaxWidth(),
                        color = Color.White,
                        fontSize = 16.sp,
                        textAlign = TextAlign.Center,
                    )
                    Spacer(Modifier.weight(1f))
                    Button(
                        onClick = { phase = SoftPosPhase.WaitingTap; statusMsg = null },
                        modifier = Modifier.fillMaxWidth(),
                        colors = ButtonDefaults.buttonColors(containerColor = accent),
                    ) { Text("Tekrar dene") }
                    OutlinedButton(
                        onClick = { phase = SoftPosPhase.Amount },
                        modifier = Modifier.fillMaxWidth(),
                    ) { Text("Tutar değiştir") }
                }
            }
        }
    }
}

/**
 * A small rounded label; the caller picks the colour, for example one per terminal mode or one
 * each for online and offline.
 */
@Composable
private fun Chip(text: String, color: Color) {
    Text(
        text,
        modifier = Modifier
            .background(color, RoundedCornerShape(8.dp))
            .padding(horizontal = 10.dp, vertical = 5.dp),
        color = Color.White,
        fontSize = 11.sp,
    )
}

/**
 * A static notice with no state or callbacks. It is shown in place of every phase while the
 * terminal is unavailable.
 */
@Composable
private fun UnavailableBlock(accent: Color) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color(0xFF1E2D3A), RoundedCornerShape(12.dp))
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(
            "NFC SoftPOS henüz aktif değil",
            color = Color.White,
            fontSize = 16.sp,
            fontWeight = FontWeight.Bold,
        )
        Text(
            "Gerçek temassız kart ödemesi için üye işyeri onayı ve lisanslı PSP SoftPOS SDK (iyzico SoftPOS / PayTR SoftPOS / Nexo) gerekir. Sahte kart yakalama yapılmaz.",
            color = Color(0xFFB8C4CE),
            fontSize = 13.sp,
        )
        Text(
            "QA / UI testi: debug derlemede SoftPOS demo açık olabilir, veya hub’dan «Demo aç».",
            color = Color(0xFFFFCC80),
            fontSize = 13.sp,
        )
        Text(
            "Şimdilik Web POS’taki Temassız (QR) veya Kart (online) kullanın.",
            color = accent,
            fontSize = 13.sp,
        )
    }
}

/**
 * Declared on ColumnScope so that Spacer can use weight and push the Continue button to the bottom
 * of the parent column.
 */
@Composable
private fun ColumnScope.AmountPhase(
    amountDigits: String,
    amountTry: Double,
    accent: Color,
    onDigit: (String) -> Unit,
    onBackspace: () -> Unit,
    onClear: () -> Unit,
    onContinue: () -> Unit,
) {
    Text(
        amountTry.formatTry(),
        modifier = Modifier.fillMaxWidth(),
        color = Color.White,
        fontSize = 40.sp,
        fontWeight = FontWeight.Bold,
        textAlign = TextAlign.Center,
    )
    Text(
        "Tutar girin",
        modifier = Modifier.fillMaxWidth(),
        color = Color(0xFF8FA0AE),
        fontSize = 13.sp,
        textAlign = TextAlign.Center,
    )
    // A 4×3 keypad. "C" and "⌫" are matched by their exact text in the click handler below, and
    // every other key is passed on as a digit string.
    val rows = listOf(
        listOf("1", "2", "3"),
        listOf("4", "5", "6"),
        listOf("7", "8", "9"),
        listOf("C", "0", "⌫"),
    )
    rows.forEach { row ->
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            row.forEach { key ->
                Button(
                    onClick = {
                        when (key) {
                            "C" -> onClear()
                            "⌫" -> onBackspace()
                            else -> onDigit(key)
                        }
                    },
                    modifier = Modifier
                        .weight(1f)
                        .height(56.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF1E2D3A)),
                ) {
                    Text(key, fontSize = 20.sp)
                }
            }
        }
    }
    Spacer(Modifier.weight(1f))
    // The button is enabled only from 0.01 ₺ up, which means at least one non-zero kuruş digit.
    Button(
        onClick = onContinue,
        modifier = Modifier
            .fillMaxWidth()
            .height(52.dp),
        enabled = amountTry >= 0.01,
        colors = ButtonDefaults.buttonColors(containerColor = accent),
    ) { Text("Devam") }
}

/**
 * Also declared on ColumnScope; the 0.3 and 1 weights split the leftover height so the pulsing
 * circle sits higher than the middle.
 */
@Composable
private fun ColumnScope.WaitingTapPhase(
    amountTry: Double,
    accent: Color,
    nfcHardware: Boolean,
    nfcEnabled: Boolean,
    isDemo: Boolean,
    onDemoTap: () -> Unit,
    onEditAmount: () -> Unit,
) {
    Text(
        amountTry.formatTry(),
        modifier = Modifier.fillMaxWidth(),
        color = Color.White,
        fontSize = 32.sp,
        fontWeight = FontWeight.Bold,
        textAlign = TextAlign.Center,
    )
    Spacer(Modifier.weight(0.3f))
    NfcPulse(accent)
    Spacer(Modifier.height(16.dp))
    Text(
        "Kartı veya telefonu yaklaştırın",
        modifier = Modifier.fillMaxWidth(),
        color = Color.White,
        fontSize = 18.sp,
        fontWeight = FontWeight.Medium,
        textAlign = TextAlign.Center,
    )
    // Missing hardware is checked first, so a device with no NFC shows that message even though
    // nfcEnabled would also be false.
    Text(
        when {
            !nfcHardware -> "Bu cihazda NFC yok — demo ile UI test edin"
            !nfcEnabled -> "NFC kapalı — Ayarlar’dan açın"
            else -> "NFC hazır"
        },
        modifier = Modifier.fillMaxWidth(),
        color = Color(0xFF8FA0AE),
        fontSize = 13.sp,
        textAlign = TextAlign.Center,
    )
    Spacer(Modifier.weight(1f))
    // The manual payment button appears only for a demo terminal; otherwise a payment can start
    // only from the tap signal.
    if (isDemo) {
        Button(
            onClick = onDemoTap,
            modifier = Modifier.fillMaxWidth(),
            colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF5C4A1A)),
        ) { Text("Demo ödeme") }
    }
    TextButton(onClick = onEditAmount, modifier = Modifier.fillMaxWidth()) {
        Text("Tutarı düzenle")
    }
}

@Composable
private fun NfcPulse(accent: Color) {
    // The scale runs from 0.92 to 1.08 in 900 ms and then back, so one full pulse takes 1.8 s and
    // repeats without end.
    val transition = rememberInfiniteTransition(label = "nfc")
    val scale by transition.animateFloat(
        initialValue = 0.92f,
        targetValue = 1.08f,
        animationSpec = infiniteRepeatable(
            animation = tween(900, easing = LinearEasing),
            repeatMode = RepeatMode.Reverse,
        ),
        label = "scale",
    )
    Box(
        modifier = Modifier.fillMaxWidth(),
        contentAlignment = Alignment.Center,
    ) {
        // Scale comes after size, so the layout keeps its 140 dp slot and only the drawn circle
        // grows and shrinks.
        Box(
            modifier = Modifier
                .size(140.dp)
                .scale(scale)
                .border(3.dp, accent.copy(alpha = 0.5f), CircleShape)
                .background(Color(0xFF1E2D3A), CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                "NFC",
                color = accent,
                fontSize = 22.sp,
                fontWeight = FontWeight.Bold,
            )
        }
    }
}

/**
 * Turns lira into kuruş digits: 12.5 becomes 1250 and then "1250". Rounding handles values such as
 * 0.29 * 100 = 28.999…, which rounds to 29. Negative results are clamped to 0.
 */
private fun Double.formatAmountDigits(): String {
    val cents = Math.round(this * 100).toInt().coerceAtLeast(0)
    return cents.toString()
}

/**
 * This is the inverse of formatAmountDigits: "1250" gives 12.5. Blank or non-numeric input gives
 * 0.0, which keeps the Continue button disabled.
 */
private fun parseAmountDigits(digits: String): Double {
    if (digits.isBlank()) return 0.0
    return digits.toLongOrNull()?.div(100.0) ?: 0.0
}

/**
 * Uses the Turkish locale, with a dot for grouping and a comma for decimals, so 1234.5 is shown as
 * "1.234,50 ₺".
 */
private fun Double.formatTry(): String =
    "%,.2f ₺".format(Locale("tr", "TR"), this)
