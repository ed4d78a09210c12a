/*
 * Binds the station from a link the user typed. It checks the trimmed link, saves the base address
 * into the store, and then hands the link, wrapped by withShellAndroid, to onBound.
 */
package tr.valvavan.pos.ui

import androidx.compose.runtime.MutableState
import tr.valvavan.core.StationStore

/** Girilen tam link ile bağlanır. */
internal class StationBindLinkSubmit(
    private val store: StationStore,
    private val onBound: (String) -> Unit,
    private val withShellAndroid: (String) -> String,
    private val linkUrl: MutableState<String>,
    private val base: MutableState<String>,
    private val error: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        val u = linkUrl.value.trim()
        // This is only a prefix test, so both http and https links pass; any other input sets the
        // error and returns before the store changes.
        if (!u.startsWith("http")) {
            error.value = "Geçerli bir http(s) linki girin"
            return
        }
        store.baseUrl = base.value.trimEnd(*charArrayOf())
        onBound(withShellAndroid(u))
    }
}
