package tr.valvavan.core

import android.webkit.CookieManager
import android.webkit.WebStorage

/** WebView oturumunu siler: çerezler ve web depolama (localStorage, sessionStorage). */
object WebViewSessionClear {
    fun clearAll() {
        CookieManager.getInstance().apply {
            removeAllCookies(null)
            flush()
        }
        WebStorage.getInstance().deleteAllData()
    }
}
