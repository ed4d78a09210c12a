/*
 * Runs one tap payment on a SoftPOS terminal and reports it through Compose state. phase goes to
 * Processing, then to Success or Failed depending on the ContactlessResult. Only Paid calls
 * onPaid, passing the method label and the original amount.
 */
package tr.valvavan.payments

import androidx.compose.runtime.MutableState

internal suspend fun tapAndSettle(
    terminal: SoftPosContactlessTerminal,
    checkId: String,
    amountTry: Double,
    onPaid: (String, Double) -> Unit,
    phase: MutableState<SoftPosPhase>,
    statusMsg: MutableState<String?>,
    lastPaidLabel: MutableState<String>,
) {
    phase.value = SoftPosPhase.Processing
    statusMsg.value = "Demo okuma…"
    // A blank checkId is replaced by native_ plus the current time in milliseconds.
    val result = terminal.completeAfterTap(
        checkId.ifBlank { "native_${System.currentTimeMillis()}" },
        amountTry,
        "softpos",
        false,
    )
    when (result) {
        is ContactlessResult.Paid -> {
            lastPaidLabel.value = result.methodLabel
            phase.value = SoftPosPhase.Success
            // onPaid runs after phase is set to Success. statusMsg keeps its Processing text.
            onPaid(result.methodLabel, amountTry)
        }
        is ContactlessResult.Failed -> {
            statusMsg.value = result.message
            phase.value = SoftPosPhase.Failed
        }
        else -> {
            // Any result other than Paid or Failed, such as Ready, is treated as a failure with a
            // fixed message.
            statusMsg.value = "İşlem tamamlanamadı"
            phase.value = SoftPosPhase.Failed
        }
    }
}
