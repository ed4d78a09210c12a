/*
 * Acts as a (String) -> Unit callback that replaces the base address state's value.
 */
package tr.valvavan.pos.ui

import androidx.compose.runtime.MutableState

/** Temel adres alanını günceller. */
internal class StationBindBaseSetter(
    private val base: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(new: String) {
        base.value = new
    }
}
