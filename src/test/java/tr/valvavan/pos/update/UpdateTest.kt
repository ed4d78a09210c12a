/*
 * Drives MainActivity's update flow end to end. A MockWebServer serves a version manifest and a
 * fixed APK, and the activity's updateChecker is swapped for one aimed at that server. The tests
 * then assert which Compose dialogs appear for a newer version, the same version, a bad checksum,
 * a missing install permission and a Wi-Fi network. The server's request count shows whether a
 * snooze stopped a refetch. Robolectric shadows stand in for install permission, connectivity and
 * started activities.
 */
package tr.valvavan.pos.update

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.provider.Settings
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import java.security.MessageDigest
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import kotlinx.coroutines.Dispatchers
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowNetworkCapabilities
import tr.valvavan.pos.BuildConfig
import tr.valvavan.pos.MainActivity

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class UpdateTest {
    @get:Rule
    // Effects resume on the main thread, as on a device (the test's default dispatcher is unconfined).
    val rule = createEmptyComposeRule(Dispatchers.Main)
    private val ctx: Context get() = ApplicationProvider.getApplicationContext()
    private val server = MockWebServer()
    /**
     * 300,000 bytes of repeating 0..250 values give a fixed payload; apkSha is its lowercase hex
     * SHA-256, which the manifest advertises by default.
     */
    private val apk = ByteArray(300_000) { (it % 251).toByte() }
    private val apkSha = MessageDigest.getInstance("SHA-256").digest(apk).joinToString("") { "%02x".format(it) }

    @After
    fun tearDown() = server.shutdown()

    /**
     * Routes by path: /version.json returns a manifest whose apk_url points back at this server,
     * and every other path returns the APK bytes. versionCode decides whether an update is
     * offered, and sha lets a test advertise a digest that does not match.
     */
    private fun serve(versionCode: Int, sha: String = apkSha) {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = when (request.path) {
                "/version.json" -> MockResponse().setBody(
                    """{"version_code":$versionCode,"version_name":"1.5.0","apk_url":"${server.url("/q.apk")}",""" +
                        """"sha256":"$sha","release_notes":"Hızlı kasa"}""",
                )
                else -> MockResponse().setBody(Buffer().write(apk))
            }
        }
    }

    /** Starts MainActivity with its update checker pointed at the local server. */
    private fun launch(): ActivityController<MainActivity> {
        // The field is replaced by reflection after create() and before start() and resume(), so
        // the later lifecycle steps use the checker aimed at the local server.
        val c = Robolectric.buildActivity(MainActivity::class.java).create()
        MainActivity::class.java.getDeclaredField("updateChecker").apply { isAccessible = true }
            .set(c.get(), UpdateChecker(c.get(), server.url("/version.json").toString()))
        c.start().postCreate(null).resume().visible()
        rule.waitForIdle()
        return c
    }

    /**
     * Polls for up to 5 s for any node containing text, because the check and the download finish
     * asynchronously.
     */
    private fun waitFor(text: String) = rule.waitUntil(5000) {
        rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * Waits until the server has seen at least this many requests, then sleeps 300 ms and waits
     * for idle, so the UI reflects their responses before a test asserts.
     */
    private fun settle(requests: Int) {
        rule.waitUntil(5000) { server.requestCount >= requests }
        Thread.sleep(300)
        rule.waitForIdle()
    }

    private fun canInstall(allowed: Boolean) = shadowOf(ctx.packageManager).setCanRequestPackageInstalls(allowed)

    @Test
    fun newerVersionPromptsAndLaterSnoozes() {
        serve(BuildConfig.VERSION_CODE + 1)
        val c = launch()
        waitFor("Yeni sürüm hazır")
        rule.onNodeWithText("Yeni sürüm: 1.5.0 (${BuildConfig.VERSION_CODE + 1})", substring = true).assertExists()
        rule.onNodeWithText("Hızlı kasa").assertExists()
        // Dismissing with "Sonra" must hide the prompt and also snooze it across a pause and
        // resume.
        rule.onNodeWithText("Sonra").performClick()
        rule.onNodeWithText("Yeni sürüm hazır").assertDoesNotExist()
        // settle(seen) returns at once because the count has already reached seen; the sleep gives
        // any fetch triggered by resume time to reach the server, and equal counts prove none did.
        val seen = server.requestCount
        c.pause().resume()
        settle(seen)
        assertEquals(seen, server.requestCount)
        rule.onNodeWithText("Yeni sürüm hazır").assertDoesNotExist()
    }

    @Test
    fun sameVersionShowsNothing() {
        serve(BuildConfig.VERSION_CODE)
        launch()
        settle(1)
        rule.onNodeWithText("Yeni sürüm hazır").assertDoesNotExist()
    }

    @Test
    fun checksumMismatchEndsInError() {
        // Advertises a digest other than apkSha, so the downloaded bytes fail verification and the
        // error dialog names SHA-256.
        serve(BuildConfig.VERSION_CODE + 1, sha = "00".repeat(32))
        launch()
        waitFor("Yeni sürüm hazır")
        rule.onNodeWithText("Hemen Güncelle").performClick()
        waitFor("Güncelleme başarısız")
        rule.onNodeWithText("SHA-256 doğrulanamadı").assertExists()
        rule.onNodeWithText("Tamam").performClick()
        rule.onNodeWithText("Güncelleme başarısız").assertDoesNotExist()
    }

    @Test
    fun downloadAsksInstallPermissionThenInstallsThroughFileProvider() {
        serve(BuildConfig.VERSION_CODE + 1)
        // With install permission denied, the download leads to a permission prompt whose button
        // must start the unknown-sources settings screen for this package.
        canInstall(false)
        val c = launch()
        waitFor("Yeni sürüm hazır")
        rule.onNodeWithText("Hemen Güncelle").performClick()
        waitFor("Yükleme izni gerekli")
        rule.onNodeWithText("Ayarları Aç").performClick()
        val settings = shadowOf(c.get()).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.action)
        assertEquals("package:tr.valvavan.pos", settings.dataString)
        // After permission is granted, a pause and resume alone must carry the flow on to the
        // ready dialog, with no further tap.
        canInstall(true)
        c.pause().resume()
        waitFor("Güncelleme hazır")
        rule.onNodeWithText("Şimdi Yükle").performClick()
        val install = shadowOf(ctx as android.app.Application).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        // The APK must be exposed through the app's FileProvider under updates/, with the new
        // version code in its file name, and the intent must grant read access to that URI.
        assertEquals("content://tr.valvavan.pos.fileprovider/updates/quickly-${BuildConfig.VERSION_CODE + 1}.apk", install.dataString)
        assertEquals("application/vnd.android.package-archive", install.type)
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, install.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }

    @Test
    fun wifiDownloadsWithoutPrompt() {
        // Marking the active network as Wi-Fi makes the app download without asking, so the ready
        // dialog appears and the new-version prompt never does.
        val cm = ctx.getSystemService(ConnectivityManager::class.java)!!
        val wifi = ShadowNetworkCapabilities.newInstance()
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, wifi)
        serve(BuildConfig.VERSION_CODE + 1)
        canInstall(true)
        launch()
        waitFor("Güncelleme hazır")
        rule.onNodeWithText("Yeni sürüm hazır").assertDoesNotExist()
    }
}
