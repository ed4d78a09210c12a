/*
 * Checks two rules of the POS login flow under Robolectric: how withShellAndroid rewrites a web
 * URL, and how PosLoginApi turns failed responses into PosLoginException fields.
 */
package tr.valvavan.pos.ui

import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import tr.valvavan.pos.PosLoginApi
import tr.valvavan.pos.PosLoginException

@RunWith(RobolectricTestRunner::class)
class RulesTest {
    private val server = MockWebServer()
    /**
     * Lazy, so the server URL is read only when a login case first needs it; trimming leaves a
     * base with no trailing slash.
     */
    private val base by lazy { server.url("/").toString().trimEnd('/') }

    @After
    fun tearDown() = server.shutdown()

    @Test
    fun withShellAndroidAddsTheShellOnceBeforeTheFragment() {
        // The cases: /pos/ gains an m/ segment and shell=android goes after t=1 but before #/masa;
        // a URL that already has the parameter is unchanged; a URL with no query gets
        // ?shell=android.
        assertEquals("https://a.example/pos/m/?t=1&shell=android#/masa", withShellAndroid("https://a.example/pos/?t=1#/masa"))
        assertEquals("https://a.example/pos/m/?shell=android", withShellAndroid("https://a.example/pos/m/?shell=android"))
        assertEquals("https://a.example/x?shell=android", withShellAndroid("https://a.example/x"))
    }

    /**
     * Queues exactly one canned response and runs either the staff or the plain login. If the call
     * returns normally, the null result fails the cast, so a success fails the test.
     */
    private fun loginError(code: Int, body: String, staff: Boolean = false): PosLoginException {
        server.enqueue(MockResponse().setResponseCode(code).setBody(body))
        return runCatching {
            if (staff) PosLoginApi.staffLogin(base, "acme", "a@b.example", null, "1234", "d1")
            else PosLoginApi.login(base, "a@b.example", "pw", null, "d1")
        }.exceptionOrNull() as PosLoginException
    }

    @Test
    fun loginErrorsCarryMessageCodeAndBusinessCodeHint() {
        val e = loginError(409, """{"message":"Birden çok işletme","require_business_code":true}""")
        assertEquals("Birden çok işletme", e.message)
        assertTrue(e.requireBusinessCode)
        val coded = loginError(400, """{"code":"business_code_required"}""")
        assertEquals("business_code_required", coded.code)
        assertTrue(coded.requireBusinessCode)
        assertEquals("POS girişi başarısız (500)", loginError(500, "").message)
        assertEquals("Personel girişi başarısız (403)", loginError(403, "<html>", staff = true).message)
        // A 200 whose session_token is empty still counts as a failed login.
        assertEquals("Oturum token alınamadı", loginError(200, """{"session_token":""}""").message)
    }
}
