package tr.valvavan.payments

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.nfc.NfcAdapter
import android.os.Looper
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import java.time.Duration
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNetworkCapabilities
import tr.valvavan.core.StationStore
import tr.valvavan.pos.SoftPosActivity

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp") // a phone's screen: the keypad does not fit Robolectric's default
class SoftPosTest {
    // Effects resume on the main thread, as on a device (the test's default dispatcher is unconfined).
    @get:Rule
    val rule = createEmptyComposeRule(Dispatchers.Main)
    private val ctx: Context get() = ApplicationProvider.getApplicationContext()
    private val store by lazy { StationStore(ctx) }
    private val server = MockWebServer()

    @After
    fun tearDown() = server.shutdown()

    private fun launch(demo: Boolean, amountTry: Double = 0.0): ActivityController<SoftPosActivity> {
        val intent = Intent(ctx, SoftPosActivity::class.java)
            .putExtra(SoftPosActivity.EXTRA_FORCE_DEMO, demo)
            .putExtra(SoftPosActivity.EXTRA_AMOUNT, amountTry)
        return Robolectric.buildActivity(SoftPosActivity::class.java, intent).setup().also { rule.waitForIdle() }
    }

    private fun click(text: String) = rule.onNodeWithText(text).performClick()

    private fun waitFor(text: String) = rule.waitUntil(5000) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        rule.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    fun withoutSdkOrDemoTheScreenExplainsAndCloses() {
        val c = launch(demo = false)
        rule.onNodeWithText("NFC SoftPOS henüz aktif değil").assertExists()
        rule.onNodeWithText("PSP SoftPOS SDK gerekli").assertExists()
        rule.onNodeWithText("Çevrimdışı").assertExists()
        rule.onAllNodesWithText("Kapat")[1].performClick()
        assertTrue(c.get().isFinishing)
    }

    @Test
    fun demoPaymentQueuesAndFlushesTheOutbox() {
        val cm = ctx.getSystemService(ConnectivityManager::class.java)!!
        val online = ShadowNetworkCapabilities.newInstance()
        shadowOf(online).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, online)
        store.baseUrl = server.url("/").toString().trimEnd('/')
        store.sessionToken = "tok"
        server.enqueue(MockResponse().setBody("""{"payment_id":"srv1","pay_url":""}"""))
        launch(demo = true)
        rule.onNodeWithText("DEMO — gerçek kart çekilmez").assertExists()
        rule.onNodeWithText("Çevrimiçi").assertExists()
        rule.onNodeWithText("Devam").assertIsNotEnabled()
        listOf("1", "2", "5", "0").forEach(::click)
        click("Devam")
        click("Demo ödeme")
        waitFor("Demo onay (manuel) — gerçek kart verisi okunmadı")
        rule.onNodeWithText("12,50 ₺").assertExists()
        rule.onNodeWithText("Bu bir demo onayıdır — bankadan tahsilat yapılmadı.").assertExists()
        val req = server.takeRequest(5, TimeUnit.SECONDS)!!
        assertEquals("/api/v1/portal/pos/payments", req.path)
        assertEquals("Bearer tok", req.getHeader("Authorization"))
        val body = req.body.readUtf8()
        assertTrue(body, body.contains("\"amount\":12.5") && body.contains("\"channel\":\"softpos_demo\""))
        rule.waitUntil(5000) { SoftPosOutbox(ctx).pending().isEmpty() }
        click("Yeni işlem")
        rule.onNodeWithText("Tutar girin").assertExists()
    }

    @Test
    fun keypadBuildsTheAmountFromCentDigits() {
        launch(demo = true)
        "1234567890".forEach { click(it.toString()) }
        rule.onNodeWithText("1.234.567,89 ₺").assertExists()
        click("⌫")
        rule.onNodeWithText("123.456,78 ₺").assertExists()
        click("C")
        rule.onNodeWithText("0,00 ₺").assertExists()
    }

    @Test
    fun nfcTapCompletesAPresetAmount() {
        val c = launch(demo = true, amountTry = 5.0)
        rule.onNodeWithText("5,00 ₺").assertExists()
        c.newIntent(Intent(NfcAdapter.ACTION_TECH_DISCOVERED))
        rule.onNodeWithText("Demo okuma…").assertExists()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        c.newIntent(Intent(NfcAdapter.ACTION_TECH_DISCOVERED)) // a second tap while the first is paid
        waitFor("Demo onay (NFC alanı algılandı) — gerçek kart verisi okunmadı")
        assertEquals(5.0, SoftPosOutbox(ctx).pending().single().amountTry, 0.0)
    }
}
