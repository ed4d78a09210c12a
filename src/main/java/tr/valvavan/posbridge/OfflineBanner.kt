/*
 * Shows a full-width strip saying that sales continue offline, and draws it only while the
 * connectivity flow reports no connection.
 */
package tr.valvavan.posbridge

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import tr.valvavan.core.NetworkMonitor

/** İnternet yokken kullanıcıyı bilgilendiren şerit; çevrimiçiyken hiçbir şey çizmez. */
@Composable
fun OfflineBanner(modifier: Modifier = Modifier) {
    val context = LocalContext.current
    // The current synchronous check seeds the state, so the first frame already matches
    // connectivity instead of waiting for the flow's first emission.
    val online by NetworkMonitor.onlineFlow(context).collectAsState(
        initial = NetworkMonitor.isOnline(context),
    )
    // Returning early emits nothing, so the caller's modifier takes up no space while online.
    if (online) return
    Box(
        modifier = modifier
            .fillMaxWidth()
            .background(Color(0xFF5C3A12))
            .padding(horizontal = 12.dp, vertical = 6.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        // The text fills the box width, so centring applies across the whole strip despite the
        // box's TopStart alignment.
        Text(
            text = "Çevrimdışı — yerel katalog / açık hesaplarla satış devam eder; senkron ağ gelince",
            modifier = Modifier.fillMaxWidth(),
            color = Color(0xFFFFE0B2),
            fontSize = 12.sp,
            textAlign = TextAlign.Center,
        )
    }
}
