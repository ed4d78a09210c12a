/*
 * Acts as a (String) -> Unit callback that replaces the link state's value with each input.
 */
package tr.valvavan.pos.ui

import androidx.compose.runtime.MutableState

/** Link alanını günceller. */
internal class StationBindLinkSetter(
    private val linkUrl: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(new: String) {
        linkUrl.value = new
    }
}
