/*
 * Shows a station page from a stored URL and runs an in-app update flow beside it. Deep links that
 * arrive in onCreate or onNewIntent pass through handleIntent, which may write a new station URL
 * to the store before station is read again. Because station is Compose state, writing it
 * recomposes QuicklyNav. Update work moves from runUpdateCheck to startDownload and then to the
 * install callbacks, and each stage reports through a setUi lambda that writes the updateUi state
 * shown by UpdateDialogHost. The plain fields pendingManifest and pendingApk carry the chosen
 * update and the verified file between these stages and the resume observer.
 */
package tr.valvavan.pos

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import java.io.File
import tr.valvavan.core.StationStore
import tr.valvavan.core.WebViewSessionClear
import tr.valvavan.pos.ui.QuicklyNav
import tr.valvavan.pos.ui.ThemeQuickly
import tr.valvavan.pos.update.ApkUpdater
import tr.valvavan.pos.update.UpdateCheckResult
import tr.valvavan.pos.update.UpdateChecker
import tr.valvavan.pos.update.UpdateDialogHost
import tr.valvavan.pos.update.UpdateManifest
import tr.valvavan.pos.update.UpdateUiState

class MainActivity : ComponentActivity() {

    private lateinit var store: StationStore
    private lateinit var updateChecker: UpdateChecker
    private lateinit var apkUpdater: ApkUpdater

    /**
     * Set as soon as a check finds an update, before any download, so onUpdateNow and the resume
     * observer can read it; if it is null, onUpdateNow does nothing.
     */
    private var pendingManifest: UpdateManifest? = null
    /**
     * Assigned only after downloadAndVerify returns, and checked with exists() before every
     * install because the file can disappear in between.
     */
    private var pendingApk: File? = null
    /**
     * Backed by mutableStateOf, so assignments from intents or callbacks recompose the UI; null
     * means no station is bound.
     */
    private var station by mutableStateOf<String?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        store = StationStore(this)
        updateChecker = UpdateChecker(this)
        apkUpdater = ApkUpdater(this)
        // Runs before station is read, so a URL that a launch deep link writes to the store is
        // what the first composition shows.
        handleIntent(intent)
        station = store.getStationUrl()

        setContent {
            ThemeQuickly {
                // Held in composition rather than in the activity, so the update helpers change it
                // only through the setUi lambdas passed to them.
                var updateUi by remember { mutableStateOf<UpdateUiState>(UpdateUiState.Idle) }
                val scope = rememberCoroutineScope()
                val owner = LocalLifecycleOwner.current

                // Keyed on Unit, so this runs once when the composition starts; with force=false a
                // failed check shows nothing.
                LaunchedEffect(Unit) {
                    runUpdateCheck(scope, force = false) { updateUi = it }
                }
                DisposableEffect(owner) {
                    // Re-check for updates on every resume with no update dialog open (a new prompt
                    // would replace it), and pick up a freshly granted install permission
                    val obs =
                        LifecycleEventObserver { _, event ->
                            if (event == Lifecycle.Event.ON_RESUME) {
                                if (updateUi == UpdateUiState.Idle) {
                                    runUpdateCheck(scope = scope, force = false) { updateUi = it }
                                }
                                if (pendingManifest != null &&
                                    apkUpdater.canRequestPackageInstalls() &&
                                    updateUi is UpdateUiState.NeedPermission
                                ) {
                                    val apk = pendingApk
                                    if (apk != null && apk.exists()) {
                                        // Moves to ReadyToInstall only if the downloaded file
                                        // still exists; otherwise the dialog stays in
                                        // NeedPermission.
                                        updateUi = UpdateUiState.ReadyToInstall(pendingManifest!!)
                                    }
                                }
                            }
                        }
                    owner.lifecycle.addObserver(obs)
                    // Removing the observer keeps it from outliving this composition, and the
                    // owner key swaps it whenever the lifecycle owner changes.
                    onDispose { owner.lifecycle.removeObserver(obs) }
                }

                Scaffold(modifier = Modifier.fillMaxSize()) { inner ->
                    Box(
                        Modifier
                            .fillMaxSize()
                            .padding(inner)
                            .background(Color(0xFF2B3E50)),
                    ) {
                        // onClearStation wipes the store, then calls WebViewSessionClear.clearAll,
                        // and only then sets station to null.
                        QuicklyNav(
                            store = store,
                            stationUrl = station,
                            onStationBound = { url ->
                                store.setStationUrl(url)
                                station = url
                            },
                            onClearStation = {
                                store.clearStation()
                                WebViewSessionClear.clearAll()
                                station = null
                            },
                        )
                        UpdateDialogHost(
                            state = updateUi,
                            onUpdateNow = {
                                pendingManifest?.let { m ->
                                    scope.launch { startDownload(m) { updateUi = it } }
                                }
                            },
                            onLater = {
                                updateChecker.snooze()
                                updateUi = UpdateUiState.Idle
                            },
                            onInstall = {
                                val apk = pendingApk
                                if (apk == null || !apk.exists()) {
                                    // A missing or deleted APK becomes an error state instead of
                                    // reaching install.
                                    updateUi = UpdateUiState.Error(
                                        "APK bulunamadı — tekrar deneyin",
                                    )
                                } else if (!apkUpdater.canRequestPackageInstalls()) {
                                    // If the install permission is gone, the dialog returns to
                                    // NeedPermission; onOpenInstallSettings opens settings, and
                                    // the resume observer moves to ReadyToInstall once permission
                                    // is granted.
                                    pendingManifest?.let {
                                        updateUi = UpdateUiState.NeedPermission(it)
                                    }
                                } else {
                                    try {
                                        // Any exception from starting the installer is shown as an
                                        // Error state, using its message when it has one.
                                        apkUpdater.install(apk)
                                    } catch (e: Exception) {
                                        updateUi = UpdateUiState.Error(
                                            e.message ?: "Kurulum başlatılamadı",
                                        )
                                    }
                                }
                            },
                            onOpenInstallSettings = {
                                startActivity(apkUpdater.installPermissionSettingsIntent())
                            },
                            onDismissError = { updateUi = UpdateUiState.Idle },
                        )
                    }
                }
            }
        }
    }

    /**
     * Reports progress as done/total, so 512 of 2048 bytes gives 0.25; a total of zero or less
     * reports 0f. pendingApk and pendingManifest are set only after verification returns, so a
     * failed download leaves them as they were and shows an Error state.
     */
    private suspend fun startDownload(manifest: UpdateManifest, setUi: (UpdateUiState) -> Unit) {
        setUi(UpdateUiState.Downloading(manifest, 0f))
        try {
            val apk =
                apkUpdater.downloadAndVerify(manifest) { done, total ->
                    val p = if (total > 0) done.toFloat() / total.toFloat() else 0f
                    setUi(UpdateUiState.Downloading(manifest, p))
                }
            pendingApk = apk
            pendingManifest = manifest
            // The next dialog state depends on whether the app may request package installs at
            // this moment.
            if (!apkUpdater.canRequestPackageInstalls()) {
                setUi(UpdateUiState.NeedPermission(manifest))
            } else {
                setUi(UpdateUiState.ReadyToInstall(manifest))
            }
        } catch (e: Exception) {
            setUi(UpdateUiState.Error(e.message ?: "İndirme başarısız"))
        }
    }

    /**
     * Launches in the composition's coroutine scope, so the check is cancelled when that scope
     * ends. Both callers pass force=false, so check errors never reach the UI from these paths,
     * and results other than Available or Error are ignored.
     */
    private fun runUpdateCheck(
        scope: CoroutineScope,
        force: Boolean,
        setUi: (UpdateUiState) -> Unit,
    ) {
        scope.launch {
            val result = updateChecker.check(force = force)
            when (result) {
                is UpdateCheckResult.Available -> {
                    val m = result.manifest
                    pendingManifest = m
                    // Download silently on Wi-Fi when allowed, otherwise ask the user
                    if (updateChecker.autoDownloadOnWifi() && updateChecker.isWifi()) {
                        startDownload(m, setUi)
                    } else {
                        setUi(UpdateUiState.Prompt(m))
                    }
                }
                is UpdateCheckResult.Error ->
                    if (force) setUi(UpdateUiState.Error(result.message))
                else -> Unit
            }
        }
    }

    /**
     * Reads station again after handleIntent because the link may have changed the stored URL; the
     * state write refreshes the UI.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleIntent(intent)
        station = store.getStationUrl()
    }

    private fun handleIntent(intent: Intent?) {
        val data = intent?.data ?: return
        if (data.scheme == "quickly" && data.host == "station") {
            val url = data.getQueryParameter("url") ?: data.getQueryParameter("link")
            if (!url.isNullOrBlank() && isVendorUri(Uri.parse(url.trim()))) {
                store.setStationUrl(url)
            }
            return
        }
        if (data.scheme == "quickly" && data.host == "staff-bond") {
            val token = data.getQueryParameter("t") ?: data.getQueryParameter("token")
            if (!token.isNullOrBlank()) {
                // Falls back to "android" when versionName is null or the package lookup throws.
                val ver = try {
                    packageManager.getPackageInfo(packageName, 0).versionName ?: "android"
                } catch (_: Exception) {
                    "android"
                }
                store.setStationUrl(
                    "https://test7.pos-vendor.example/pos/m/?staff_bond=" +
                        Uri.encode(token) +
                        "&shell=android&platform=android&app_version=" +
                        Uri.encode(ver),
                )
            }
            return
        }
        if (isVendorUri(data)) {
            store.setStationUrl(data.toString())
        }
    }

    /**
     * Matching ignores case and trailing dots, so a host of "shop." plus the vendor domain plus a
     * trailing dot is reduced and then passes the subdomain suffix test. A host that only ends in
     * the domain text without a dot before it fails, and so does any scheme other than http or
     * https.
     */
    private fun isVendorUri(uri: Uri): Boolean {
        val scheme = uri.scheme?.lowercase() ?: return false
        if (scheme != "https" && scheme != "http") return false
        val host = uri.host?.lowercase()?.trimEnd('.') ?: return false
        return host == "pos-vendor.example" || host.endsWith(".pos-vendor.example")
    }
}
