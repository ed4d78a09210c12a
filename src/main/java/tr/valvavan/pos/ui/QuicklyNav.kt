/*
 * Drives the POS app's top-level flow. With no station URL it shows station binding, while locked
 * it shows the PIN screen, and otherwise it shows a hub whose chips switch among three web pages
 * and can launch the contactless payment activity. Lock state, PIN input and PIN error live in
 * remembered state inside QuicklyNav, so they reset if it leaves composition. The station URL is
 * rewritten by withShellAndroid, while the kitchen and account URLs are built from the store's
 * base URL, and every page gets the same session bootstrap built from stored session fields.
 */
package tr.valvavan.pos.ui

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject
import tr.valvavan.core.StationStore
import tr.valvavan.pos.SoftPosActivity
import tr.valvavan.posbridge.OfflineBanner
import tr.valvavan.posbridge.PosSessionBootstrap
import tr.valvavan.posbridge.PosWebView

/** İstasyon bağlama → PIN → Salon · Mutfak · Hesap sekmeli ana ekran. */
@Composable
fun QuicklyNav(
    store: StationStore,
    stationUrl: String?,
    onStationBound: (String) -> Unit,
    onClearStation: () -> Unit
) {
    // Starts unlocked when no PIN is stored, so the PIN screen only appears once a PIN exists or
    // after the lock button is pressed.
    var unlocked by remember { mutableStateOf(store.pin.isNullOrBlank()) }
    var pinInput by remember { mutableStateOf("") }
    var pinError by remember { mutableStateOf<String?>(null) }

    when {
        // Station binding takes priority over the lock, so a missing or blank URL shows binding
        // even when a PIN is set.
        stationUrl.isNullOrBlank() -> StationBindScreen(
            store = store,
            onBound = onStationBound,
            withShellAndroid = ::withShellAndroid
        )
        !unlocked -> PinScreen(
            value = pinInput,
            onValue = { pinInput = it.filter(Char::isDigit).take(4) },
            error = pinError,
            onSubmit = { code ->
                if (!store.pin.isNullOrBlank() && code != store.pin) pinError = "PIN hatalı"
                else {
                    unlocked = true
                    pinError = null
                }
            },
            onSetPin = { code ->
                // Only a first PIN: a PIN already set is not replaced from the lock screen.
                if (code.length == 4 && store.pin.isNullOrBlank()) {
                    store.pin = code
                    unlocked = true
                }
            }
        )
        else -> MainHub(
            store = store,
            baseUrl = store.baseUrl,
            stationUrl = stationUrl,
            onLock = { unlocked = false; pinInput = "" },
            onClearStation = onClearStation
        )
    }
}

/**
 * Forces the mobile path and adds the shell flag before any fragment, so the flag lands in the
 * query rather than the hash. Example: "/pos/?a=1#/t" becomes "/pos/m/?a=1#/t", then the split at
 * '#' gives "/pos/m/?a=1" plus "#/t", and since a '?' exists the result is
 * "/pos/m/?a=1&shell=android#/t".
 */
internal fun withShellAndroid(url: String): String {
    var u = url
    // Rewrites only when no mobile segment is present; a later replace collapses a doubled
    // "/pos/m/m/" segment.
    if (!u.contains("/pos/m/") && u.contains("/pos/")) {
        u = u.replace("/pos/", "/pos/m/").replace("/pos/m/m/", "/pos/m/")
    }
    // Returning early keeps the flag from being added twice when the URL already carries it.
    if (u.contains("shell=android")) return u
    val hash = u.indexOf('#')
    return if (hash >= 0) {
        val before = u.substring(0, hash)
        val after = u.substring(hash)
        val sep = if (before.contains('?')) '&' else '?'
        before + sep + "shell=android" + after
    } else {
        // With no fragment, the flag is appended with '&' if a query already exists, else '?'.
        u + (if (u.contains('?')) '&' else '?') + "shell=android"
    }
}

@Composable
private fun HubChip(label: String, selected: Boolean, accent: Boolean = false, onClick: () -> Unit) {
    // Selected colours win over accent, though the two accent chips are always passed selected =
    // false.
    val bg = when {
        selected -> Color(0xFFE62531)
        accent -> Color(0xFF3A2E1A)
        else -> Color(0xFF243646)
    }
    val fg = when {
        selected -> Color.White
        accent -> Color(0xFFFFCC80)
        else -> Color(0xFFD0D8E0)
    }
    // The outer end padding sits outside the background to space chips apart, while the inner
    // padding lies inside both the background and the click area.
    Box(
        Modifier
            .padding(end = 6.dp)
            .background(bg, RoundedCornerShape(20.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 8.dp)
    ) {
        Text(
            label,
            color = fg,
            fontSize = 12.sp,
            fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium
        )
    }
}

@Composable
private fun MainHub(
    store: StationStore,
    baseUrl: String,
    stationUrl: String,
    onLock: () -> Unit,
    onClearStation: () -> Unit
) {
    val context = LocalContext.current
    // 0 is Salon, 1 is Mutfak, and any other value shows the account page.
    var tab by remember { mutableIntStateOf(0) }
    var pageError by remember { mutableStateOf<String?>(null) }
    // Keyed on stationUrl so the rewrite runs again only when the bound station changes.
    val shellStationUrl = remember(stationUrl) { withShellAndroid(stationUrl) }
    val kitchenUrl = remember(baseUrl) {
        "${baseUrl.trimEnd('/')}/pos/m/?shell=android&tab=kitchen&v=20260809y"
    }
    val accountUrl = remember(baseUrl) { "${baseUrl.trimEnd('/')}/hesap/#/pos" }
    // Rebuilt only when one of these four store values changes; a change to deviceId or the theme
    // preference alone reuses the earlier bootstrap.
    val bootstrap = remember(
        store.sessionToken, store.tenantId, store.businessCode, store.staffContextJson
    ) {
        PosSessionBootstrap(
            sessionToken = store.sessionToken,
            tenantId = store.tenantId,
            businessCode = store.businessCode,
            deviceId = store.deviceId,
            staffContextJson = store.staffContextJson,
            themePreference = ThemePrefs.getPreference(context, "dark")
        )
    }

    // Mutfak rolündeki personel doğrudan Mutfak sekmesiyle açılır.
    LaunchedEffect(store.staffContextJson) {
        try {
            // A null staff context returns at once, and malformed JSON is swallowed by the catch,
            // so the tab stays unchanged in both cases.
            val role = JSONObject(store.staffContextJson ?: return@LaunchedEffect)
                .optString("role", "").lowercase()
            // Lowercasing makes "Kitchen" match too. The effect runs again when the staff context
            // changes, and it only ever switches to the kitchen tab, never back.
            if (role == "kitchen") tab = 1
        } catch (_: Exception) {
        }
    }

    Column(Modifier.fillMaxSize().background(Color(0xFF1E2D3A))) {
        Column(
            Modifier
                .fillMaxWidth()
                .background(Color(0xFF16232E))
                .padding(horizontal = 10.dp, vertical = 8.dp)
        ) {
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("Quickly", color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                    Text(" POS", color = Color(0xFFE62531), fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                }
                Row(verticalAlignment = Alignment.Top) {
                    // The lock only flips local state and clears the typed PIN; the stored PIN is
                    // kept for the next unlock.
                    TextButton(onClick = onLock) { Text("🔒") }
                    TextButton(onClick = onClearStation) { Text("📍") }
                }
            }
            Row(
                Modifier
                    .fillMaxWidth()
                    .horizontalScroll(rememberScrollState())
                    .padding(top = 4.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                HubChip("Salon", tab == 0) { tab = 0 }
                HubChip("Mutfak", tab == 1) { tab = 1 }
                HubChip("Hesap", tab == 2) { tab = 2 }
                // Both accent chips open the same activity; "Demo aç" always sets the demo extra,
                // while "Temassız" sets it only when the store's flag is on.
                HubChip("Temassız", selected = false, accent = true) {
                    openSoftPos(context, store)
                }
                HubChip("Demo aç", selected = false, accent = true) {
                    openSoftPos(context, store, force = true)
                }
            }
        }
        Box(Modifier.fillMaxWidth().height(2.dp).background(Color(0x33E62531)))

        OfflineBanner()

        pageError?.let {
            Text(
                it,
                color = Color(0xFFFFCC80),
                fontSize = 11.sp,
                modifier = Modifier.padding(horizontal = 12.dp, vertical = 2.dp)
            )
        }

        // weight(1f) gives the page whatever height remains below the header, banner and any error
        // text.
        Box(Modifier.weight(1f).fillMaxWidth()) {
            when (tab) {
                // Only the selected tab's page is composed, so switching tabs swaps one web view
                // for another instead of keeping all three.
                0 -> PosWebView(shellStationUrl, Modifier.fillMaxSize(), bootstrap)
                1 -> PosWebView(kitchenUrl, Modifier.fillMaxSize(), bootstrap)
                else -> PosWebView(accountUrl, Modifier.fillMaxSize(), bootstrap)
            }
        }
    }
}

private fun openSoftPos(context: Context, store: StationStore, force: Boolean = false) {
    context.startActivity(
        Intent(context, SoftPosActivity::class.java).apply {
            // Without force or the stored flag the extra is left out entirely rather than set to
            // false.
            if (force || store.forceSoftPosDemo) putExtra(SoftPosActivity.EXTRA_FORCE_DEMO, true)
        }
    )
}
