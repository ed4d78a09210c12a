package tr.valvavan.pos

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.startup.InitializationProvider
import androidx.test.core.app.ApplicationProvider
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
import org.robolectric.android.controller.ActivityController
import tr.valvavan.core.StationStore

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule
    // Effects resume on the main thread, as on a device (the test's default dispatcher is unconfined).
    val rule = createEmptyComposeRule(Dispatchers.Main)
    private val ctx: Context get() = ApplicationProvider.getApplicationContext()
    private val store by lazy { StationStore(ctx) }
    private val server = MockWebServer()
    private val base by lazy { server.url("/").toString().trimEnd('/') }

    @Before
    fun setUp() {
        Robolectric.setupContentProvider(InitializationProvider::class.java, "tr.valvavan.pos.androidx-startup")
    }

    @After
    fun tearDown() = server.shutdown()

    private fun launch(uri: String? = null): ActivityController<MainActivity> {
        val intent = Intent(ctx, MainActivity::class.java)
        if (uri != null) intent.setAction(Intent.ACTION_VIEW).data = Uri.parse(uri)
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup().also { rule.waitForIdle() }
    }

    private fun newIntent(c: ActivityController<MainActivity>, uri: String) {
        c.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(uri)))
        rule.waitForIdle()
    }

    private fun webUrls(a: Activity): List<String?> {
        val out = mutableListOf<String?>()
        fun walk(v: View) {
            if (v is WebView) out += shadowOf(v).lastLoadedUrl
            if (v is ViewGroup) (0 until v.childCount).forEach { walk(v.getChildAt(it)) }
        }
        walk(a.window.decorView)
        return out
    }

    // The bind screen scrolls; the hub and the PIN screen do not.
    private fun node(text: String) = rule.onNodeWithText(text).also { runCatching { it.performScrollTo() } }

    private fun click(text: String) {
        node(text).performClick()
        rule.waitForIdle()
    }

    private fun type(label: String, text: String) = node(label).performTextReplacement(text)

    private fun serverAddress() {
        click("Gelişmiş · sunucu / istasyon linki")
        type("Sunucu adresi", base)
    }

    @Test
    fun staffLoginBindsAndOpensHub() {
        server.enqueue(
            MockResponse().setBody(
                """{"session_token":"tok","tenant_id":"t1","business_code":"ACME",""" +
                    """"bootstrap_url":"https://a.shop.example/pos/?x=1","staff":{"id":"s1","role":"waiter"}}""",
            ),
        )
        val c = launch()
        serverAddress()
        click("Giriş yap")
        rule.onNodeWithText("İşletme kodu, iletişim ve PIN gerekli").assertExists()
        type("İşletme kodu", "acme")
        click("Telefon ile giriş")
        type("Telefon", "5550001122")
        type("PIN", "1234")
        click("Giriş yap")
        rule.waitUntil(5000) { store.getStationUrl() != null }
        val req = server.takeRequest()
        assertEquals("/api/v1/portal/pos/staff-login", req.path)
        val body = req.body.readUtf8()
        assertTrue(body, body.contains("\"phone\":\"5550001122\"") && body.contains("\"business_code\":\"ACME\""))
        assertEquals("https://a.shop.example/pos/m/?x=1&shell=android", store.getStationUrl())
        assertEquals(listOf("tok", "t1", "ACME", base), listOf(store.sessionToken, store.tenantId, store.businessCode, store.baseUrl))
        assertTrue(store.staffContextJson!!.contains("waiter"))
        rule.onNodeWithText("Salon").assertExists()
        assertEquals(listOf("https://a.shop.example/pos/m/?x=1&shell=android"), webUrls(c.get()))
    }

    @Test
    fun ownerLoginShowsErrorAndBusinessCodeHintThenBinds() {
        server.enqueue(MockResponse().setResponseCode(400).setBody("""{"message":"Kod gerekli","code":"business_code_required"}"""))
        server.enqueue(MockResponse().setBody("""{"session_token":"own","tenant_id":"t2"}"""))
        launch()
        serverAddress()
        click("Sahip")
        rule.onNodeWithText("İşletme kodu (isteğe bağlı)").assertExists()
        type("E-posta", "Boss@Shop.example")
        type("Şifre", "pw")
        click("Giriş yap")
        rule.waitUntil(5000) { rule.onAllNodesWithTextCount("Kod gerekli") > 0 }
        rule.onNodeWithText("İşletme kodu").assertExists()
        type("İşletme kodu", "acme")
        click("Giriş yap")
        rule.waitUntil(5000) { store.getStationUrl() != null }
        assertEquals("/api/v1/portal/pos/login", server.takeRequest().path)
        val body = server.takeRequest().body.readUtf8()
        assertTrue(body, body.contains("\"email\":\"boss@shop.example\"") && body.contains("\"business_code\":\"ACME\""))
        assertEquals("$base/pos/m/?shell=android", store.getStationUrl())
        assertEquals("own", store.sessionToken)
    }

    @Test
    fun linkBindChecksTheLinkThenStoresServerAndOpensHub() {
        launch()
        serverAddress()
        type("İstasyon linki", "ftp://a.shop.example/pos/")
        click("Linkle bağlan")
        rule.onNodeWithText("Geçerli bir http(s) linki girin").assertExists()
        assertNull(store.getStationUrl())
        type("İstasyon linki", "https://a.shop.example/pos/#/t/4")
        click("Linkle bağlan")
        rule.waitForIdle()
        assertEquals("https://a.shop.example/pos/m/?shell=android#/t/4", store.getStationUrl())
        assertEquals(base, store.baseUrl)
        rule.onNodeWithText("Salon").assertExists()
    }

    @Test
    fun deepLinksBindVendorStationsAndStaffBonds() {
        val c = launch("quickly://station?url=https://x.pos-vendor.example/pos/")
        assertEquals("https://x.pos-vendor.example/pos/", store.getStationUrl())
        rule.onNodeWithText("Salon").assertExists()
        newIntent(c, "quickly://station?url=https://x.other.example/pos/")
        assertEquals("https://x.pos-vendor.example/pos/", store.getStationUrl())
        newIntent(c, "quickly://staff-bond?t=b%201")
        assertTrue(store.getStationUrl()!!.startsWith("https://test7.pos-vendor.example/pos/m/?staff_bond=b%201&shell=android"))
        assertTrue(store.getStationUrl()!!.endsWith("app_version=1.4.5-staff"))
        click("📍")
        newIntent(c, "https://y.pos-vendor.example/pos/?a=1")
        assertEquals("https://y.pos-vendor.example/pos/?a=1", store.getStationUrl())
        rule.onNodeWithText("Salon").assertExists()
    }

    @Test
    fun vendorHostCheck() {
        val cases = mapOf(
            "https://pos-vendor.example/p" to true,
            "https://a.b.pos-vendor.example/p" to true,
            "HTTPS://X.POS-VENDOR.EXAMPLE/p" to true,
            "https://x.pos-vendor.example./p" to true,
            "http://x.pos-vendor.example/p" to true,
            "https://evilpos-vendor.example/p" to false,
            "https://pos-vendor.example.evil.example/p" to false,
            "ftp://x.pos-vendor.example/p" to false,
        )
        val c = launch()
        for ((uri, accepted) in cases) {
            store.clearStation()
            newIntent(c, uri)
            assertEquals(uri, accepted, store.getStationUrl() != null)
        }
    }

    @Test
    fun pinSetWrongAndUnlock() {
        store.setStationUrl("https://a.shop.example/pos/m/?shell=android")
        val c = launch()
        click("🔒")
        type("PIN", "12")
        click("İlk PIN")
        rule.onNodeWithText("Personel PIN").assertExists()
        type("PIN", "4321")
        click("İlk PIN")
        assertEquals("4321", store.pin)
        rule.onNodeWithText("Salon").assertExists()
        c.recreate()
        rule.waitForIdle()
        rule.onNodeWithText("Personel PIN").assertExists()
        type("PIN", "1111")
        click("Giriş")
        rule.onNodeWithText("PIN hatalı").assertExists()
        type("PIN", "4321")
        click("Giriş")
        rule.onNodeWithText("Salon").assertExists()
        // Locking again empties the field, and "İlk PIN" does not replace the PIN already set.
        click("🔒")
        click("Giriş")
        rule.onNodeWithText("PIN hatalı").assertExists()
        type("PIN", "9999")
        click("İlk PIN")
        assertEquals("4321", store.pin)
        rule.onNodeWithText("Personel PIN").assertExists()
    }

    @Test
    fun hubOpensKitchenForKitchenStaffAndStationPinReturnsToBind() {
        store.baseUrl = "https://b.shop.example"
        store.setStationUrl("https://a.shop.example/pos/m/?shell=android")
        store.staffContextJson = """{"id":"s1","role":"Kitchen"}"""
        val c = launch()
        assertEquals(listOf("https://b.shop.example/pos/m/?shell=android&tab=kitchen&v=20260809y"), webUrls(c.get()))
        click("Hesap")
        assertEquals(listOf("https://b.shop.example/hesap/#/pos"), webUrls(c.get()))
        click("Temassız")
        assertFalse(shadowOf(c.get()).nextStartedActivity.hasExtra(SoftPosActivity.EXTRA_FORCE_DEMO))
        click("Demo aç")
        val demo = shadowOf(c.get()).nextStartedActivity
        assertEquals(SoftPosActivity::class.java.name, demo.component?.className)
        assertTrue(demo.getBooleanExtra(SoftPosActivity.EXTRA_FORCE_DEMO, false))
        click("📍")
        rule.onNodeWithText("Giriş yap").assertExists()
        assertNull(store.getStationUrl())
    }

    private fun androidx.compose.ui.test.junit4.ComposeTestRule.onAllNodesWithTextCount(text: String) =
        onAllNodes(androidx.compose.ui.test.hasText(text)).fetchSemanticsNodes().size
}
