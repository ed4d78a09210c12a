package tr.valvavan.payments

import android.content.Context
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import java.time.Duration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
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

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class PaymentsTest {
    // Effects resume on the main thread, as on a device (the test's default dispatcher is unconfined).
    @get:Rule
    val rule = createEmptyComposeRule(Dispatchers.Main)
    private val ctx: Context get() = ApplicationProvider.getApplicationContext()
    private val server = MockWebServer()
    private val api by lazy { PaymentApi(server.url("/").toString().trimEnd('/')) { "tok" } }

    @After
    fun tearDown() = server.shutdown()

    private fun json(body: String, code: Int = 200) = server.enqueue(MockResponse().setResponseCode(code).setBody(body))

    private fun entry(id: String, checkId: String = "c-$id") =
        SoftPosOutbox.Entry(id, checkId, 10.0, "softpos_demo", "NFC demo", "d1", true, "DEMO")

    /** The pay sheet as a caller shows it, with the real terminals. */
    private fun paySheet(softPos: ContactlessTerminal, paid: MutableList<String>): ComponentActivity {
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent {
            NativePaySheet(
                amountLabel = "120,00 ₺", checkId = "chk1", amountTry = 120.0,
                qrTerminal = TerminalFactory.qr(api), softPos = softPos,
                onCash = {}, onCardManual = {}, onPaidOnline = { paid += it }, onDismiss = {},
            )
        }
        rule.waitForIdle()
        return activity
    }

    private fun waitFor(text: String) = rule.waitUntil(10_000) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        rule.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    fun paySheetQrOpensThePayPageAndPollsUntilPaid() {
        json("""{"payment_id":"p1","pay_url":"https://pay.shop.example/p1"}""")
        json("""{"status":"pending"}""")
        json("""{"status":"paid","method_label":"Kart (QR)"}""")
        val paid = mutableListOf<String>()
        val activity = paySheet(TerminalFactory.softPos(), paid)
        rule.onNodeWithText("NFC SoftPOS (SDK gerekli)").performClick()
        rule.onNodeWithText("PSP SoftPOS SDK gerekli").assertExists()
        rule.onNodeWithText("Temassız (QR)").performClick()
        waitFor("Müşteri QR / link ile ödesin")
        assertEquals("https://pay.shop.example/p1", shadowOf(activity).nextStartedActivity.dataString)
        rule.waitUntil(10_000) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
            paid.isNotEmpty()
        }
        assertEquals(listOf("Kart (QR)"), paid)
        val start = server.takeRequest()
        assertEquals("POST /api/v1/portal/pos/payments", "${start.method} ${start.path}")
        assertTrue(start.body.readUtf8().contains("\"channel\":\"qr\""))
        assertEquals("/api/v1/portal/pos/payments/p1", server.takeRequest().path)
    }

    @Test
    fun paySheetShowsAFailedStartAndADemoSoftPosSession() {
        json("""{"message":"Limit aşıldı"}""", code = 402)
        paySheet(TerminalFactory.softPos(forceDemo = true), mutableListOf())
        rule.onNodeWithText("Temassız (QR)").performClick()
        waitFor("Limit aşıldı")
        rule.onNodeWithText("Temassız NFC (demo) (demo)").performClick()
        waitFor("Native SoftPOS ekranını açın (Temassız sekmesi)")
    }

    @Test
    fun paymentStatusMapping() {
        json("""{"status":"paid"}""")
        json("""{"status":"processing"}""")
        json("""{"status":"failed","message":"Kart reddedildi"}""")
        json("not json")
        assertEquals(ContactlessResult.Paid("p1", "Temassız"), api.getPayment("p1"))
        assertEquals(ContactlessResult.Pending("p1"), api.getPayment("p1"))
        assertEquals(ContactlessResult.Failed("Kart reddedildi"), api.getPayment("p1"))
        assertEquals(ContactlessResult.Failed("Yanıt okunamadı"), api.getPayment("p1"))
        assertEquals("Bearer tok", server.takeRequest().getHeader("Authorization"))
        val noSession = PaymentApi(server.url("/").toString()) { null }
        assertEquals(ContactlessResult.Failed("POS oturumu yok"), noSession.createPayment("c", 1.0, "iyzico", "qr"))
        assertEquals(4, server.requestCount)
    }

    @Test
    fun outboxFlushMarksSyncedOnlyOnReadyOrPaid() {
        val outbox = SoftPosOutbox(ctx)
        outbox.enqueue(entry("a"))
        outbox.enqueue(entry("b", checkId = ""))
        json("""{"message":"Sunucu hatası"}""", code = 500)
        json("""{"payment_id":"srv-a","pay_url":""}""")
        assertEquals(1, outbox.flush(api))
        assertEquals(listOf("b"), outbox.pending().map { it.paymentId })
        assertTrue(server.takeRequest().body.readUtf8().contains("\"check_id\":\"offline_b\""))
    }

    @Test
    fun outboxKeepsTheNewestHundredAndReadsBadDataAsEmpty() {
        val outbox = SoftPosOutbox(ctx)
        (1..101).forEach { outbox.enqueue(entry("e$it")) }
        val pending = outbox.pending()
        assertEquals(100, pending.size)
        assertEquals("e101", pending.first().paymentId)
        assertEquals("e2", pending.last().paymentId)
        ctx.getSharedPreferences("quickly_softpos_outbox", Context.MODE_PRIVATE).edit().putString("entries", "{bad").commit()
        assertEquals(emptyList<SoftPosOutbox.Entry>(), outbox.pending())
    }

    @Test
    fun terminalModeChoice() {
        val ready = object : PspSoftPosAdapter {
            val refs = mutableListOf<String>()
            override val displayName = "Test PSP"
            override val isReady = true
            override val vendorId = "test"
            override suspend fun authorize(amountTry: Double, currency: String, merchantRef: String): PspSoftPosResult {
                refs += merchantRef
                return PspSoftPosResult.Approved("A1", null, "**** 4242", "VISA")
            }
        }
        assertTrue(!TerminalFactory.softPos().available)
        assertTrue(TerminalFactory.softPos(forceDemo = true, sdkReady = true).isDemo)
        val outbox = SoftPosOutbox(ctx)
        val sdk = TerminalFactory.softPos(forceDemo = true, sdkReady = true, pspAdapter = ready, outbox = outbox, deviceId = "d1")
        assertTrue(sdk.isSdk)
        assertEquals("Test PSP", sdk.modeLabel)
        val paid = runBlocking { sdk.completeAfterTap("chk9", 20.0, "iyzico", tagPresent = true) }
        assertEquals("NFC SoftPOS", (paid as ContactlessResult.Paid).methodLabel)
        assertEquals(listOf("chk9"), ready.refs)
        val e = outbox.pending().single()
        assertEquals(listOf("softpos", "iyzico", "**** 4242"), listOf(e.channel, e.provider, e.maskedPan))
    }
}
