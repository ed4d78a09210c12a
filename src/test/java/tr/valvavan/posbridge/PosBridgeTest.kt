/*
 * Tests the Android shell around the web POS: PosWebView with a PosSessionBootstrap, the
 * QuicklyAndroid JavaScript bridge, the staff-bond heartbeat run through WorkManager, and
 * OfflineBanner. Robolectric shadows stand in for WebView, NotificationManager and
 * ConnectivityManager. A MockWebServer answers heartbeat posts. The shared preferences under
 * StaffBondHeartbeatScheduler.PREFS and the unique work's states show what the scheduler stored or
 * cancelled. Startup initialization runs before each test so WorkManager.getInstance works as it
 * would after app launch.
 */
package tr.valvavan.posbridge

import android.app.NotificationManager
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.webkit.WebView
import androidx.compose.ui.platform.LocalView
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.startup.InitializationProvider
import androidx.test.core.app.ApplicationProvider
import androidx.work.ListenableWorker
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.TestListenableWorkerBuilder
import android.view.ViewGroup
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.Dispatchers
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import tr.valvavan.pos.ui.ThemePrefs

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class PosBridgeTest {
    @get:Rule
    // Effects resume on the main thread, as on a device (the test's default dispatcher is unconfined).
    val rule = createEmptyComposeRule(Dispatchers.Main)
    private val ctx: Context get() = ApplicationProvider.getApplicationContext()
    private val server = MockWebServer()
    private val prefs get() = ctx.getSharedPreferences(StaffBondHeartbeatScheduler.PREFS, Context.MODE_PRIVATE)

    @Before
    fun setUp() {
        // Runs the androidx-startup provider under the app's authority, so its initializers,
        // including WorkManager's, run as on a real launch; otherwise WorkManager.getInstance
        // would throw.
        Robolectric.setupContentProvider(InitializationProvider::class.java, "tr.valvavan.pos.androidx-startup")
    }

    @After
    fun tearDown() = server.shutdown()

    /**
     * Hosts content in a fresh, fully set-up ComponentActivity and waits for idle, so assertions
     * see the composed result.
     */
    private fun show(content: @Composable () -> Unit) {
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get().setContent(content = content)
        rule.waitForIdle()
    }

    /**
     * get() blocks on the future; the result lists one state per work item under the unique name
     * and is empty if none was ever enqueued.
     */
    private fun heartbeatState() =
        WorkManager.getInstance(ctx).getWorkInfosForUniqueWork(StaffBondHeartbeatScheduler.WORK_NAME).get().map { it.state }

    /**
     * LocalView is captured during composition so the view tree can be searched afterwards for the
     * WebView that PosWebView created.
     */
    private fun showWebView(url: String, bootstrap: PosSessionBootstrap): WebView {
        var root: ViewGroup? = null
        show {
            root = LocalView.current as ViewGroup
            PosWebView(url, bootstrap = bootstrap)
        }
        // Depth-first search: returns the view if it is a WebView, otherwise the first match among
        // a group's children, otherwise null.
        fun find(v: android.view.View): WebView? =
            v as? WebView ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        return find(root!!)!!
    }

    @Test
    fun webPosGetsSessionScriptAndBridge() {
        // The token contains an apostrophe, to check that the injected script escapes it as \'.
        val web = showWebView(
            "https://a.shop.example/pos/m/?shell=android",
            PosSessionBootstrap("to'k", "t1", "ACME", "d1", """{"id":"s1","role":"kitchen"}""", "light"),
        )
        val shadow = shadowOf(web)
        assertEquals("https://a.shop.example/pos/m/?shell=android", shadow.lastLoadedUrl)
        // A page that finishes on another host must get no script; only a page on the configured
        // host triggers injection.
        shadow.webViewClient.onPageFinished(web, "https://evilshop.example/")
        assertNull(shadow.lastEvaluatedJavascript)
        shadow.webViewClient.onPageFinished(web, "https://a.shop.example/pos/m/")
        val js = shadow.lastEvaluatedJavascript
        assertTrue(js.contains("'QuicklyPosSessionDurable','to\\'k'") && js.contains("'QuicklyBizCode','ACME'") && js.contains("'DeviceId','d1'"))
        // For a null request the client is expected to return true, so the WebView does not load
        // that navigation itself.
        assertTrue(shadow.webViewClient.shouldOverrideUrlLoading(web, null as android.webkit.WebResourceRequest?))

        val bridge = shadow.getJavascriptInterface("QuicklyAndroid") as QuicklyAndroidBridge
        assertEquals(listOf("to'k", "t1", "ACME", "d1"), listOf(bridge.sessionToken(), bridge.tenantId(), bridge.businessCode(), bridge.deviceId()))
        assertTrue(bridge.isShell())
        assertEquals("light", bridge.themePreference())
        // A value with spaces and capitals is stored as system, where ThemePrefs also reads it;
        // ThemePrefs then resolves to dark when the system is dark. An unknown value such as neon
        // reads back as dark.
        bridge.setThemePreference(" SYSTEM ")
        assertEquals("system", bridge.themePreference())
        assertEquals("system", ThemePrefs.getPreference(ctx, "dark"))
        assertTrue(ThemePrefs.resolvedIsDark(ctx, systemDark = true, "light"))
        bridge.setThemePreference("neon")
        assertEquals("dark", bridge.themePreference())

        // A blank title still posts exactly one notification.
        bridge.showNotification("", "Masa 4 hazır")
        val nm = ctx.getSystemService(NotificationManager::class.java)
        assertEquals(1, shadowOf(nm).allNotifications.size)

        // Setting a bond enqueues the unique heartbeat work and stores the bond id; clearing it
        // cancels the work and removes the id.
        bridge.setStaffBondHeartbeat("bond1", "dev1")
        assertEquals(listOf(WorkInfo.State.ENQUEUED), heartbeatState())
        assertEquals("bond1", prefs.getString(StaffBondHeartbeatScheduler.KEY_BOND_ID, null))
        bridge.clearStaffBondHeartbeat()
        assertEquals(listOf(WorkInfo.State.CANCELLED), heartbeatState())
        assertNull(prefs.getString(StaffBondHeartbeatScheduler.KEY_BOND_ID, null))
    }

    @Test
    fun heartbeatPostsStopsOnEndedBondAndRetriesOnFailure() {
        val base = server.url("/").toString().trimEnd('/')
        // Each run stores the bond again with base pointing at the server, queues one status code
        // and calls doWork once directly, outside WorkManager's scheduling.
        fun run(code: Int): ListenableWorker.Result {
            StaffBondHeartbeatScheduler.set(ctx, "bond1", "dev1", base)
            server.enqueue(MockResponse().setResponseCode(code))
            return runBlocking { TestListenableWorkerBuilder<StaffBondHeartbeatWorker>(ctx).build().doWork() }
        }
        assertEquals(ListenableWorker.Result.success(), run(200))
        val req = server.takeRequest()
        assertEquals("/api/v1/portal/pos/staff-bonds/heartbeat", req.path)
        assertTrue(req.body.readUtf8().contains("\"bond_id\":\"bond1\""))
        assertEquals(listOf(WorkInfo.State.ENQUEUED), heartbeatState())

        // A 503 asks for a retry and keeps the stored bond, so a later run can post again.
        assertEquals(ListenableWorker.Result.retry(), run(503))
        assertEquals("bond1", prefs.getString(StaffBondHeartbeatScheduler.KEY_BOND_ID, null))

        // 404, 409 and 410 mean the bond has ended: the worker reports success, the stored id is
        // removed and the unique work is cancelled.
        for (code in listOf(404, 409, 410)) {
            assertEquals(ListenableWorker.Result.success(), run(code))
            assertFalse(prefs.contains(StaffBondHeartbeatScheduler.KEY_BOND_ID))
            assertEquals(listOf(WorkInfo.State.CANCELLED), heartbeatState())
        }
    }

    @Test
    fun offlineBannerShowsOnlyWhileOffline() {
        val cm = ctx.getSystemService(ConnectivityManager::class.java)!!
        val offline = "Çevrimdışı — yerel katalog / açık hesaplarla satış devam eder; senkron ağ gelince"
        // Capabilities without NET_CAPABILITY_INTERNET count as offline, so the banner shows on
        // first composition.
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, ShadowNetworkCapabilities.newInstance())
        show { OfflineBanner() }
        rule.onNodeWithText(offline).assertExists()
        val online = ShadowNetworkCapabilities.newInstance()
        shadowOf(online).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, online)
        // Registered callbacks are called by hand with the new capabilities; that call is what
        // lets the banner see the network is back and disappear.
        shadowOf(cm).networkCallbacks.forEach { it.onCapabilitiesChanged(cm.activeNetwork!!, online) }
        rule.onNodeWithText(offline).assertDoesNotExist()
    }
}
