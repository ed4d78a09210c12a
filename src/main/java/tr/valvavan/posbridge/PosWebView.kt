/*
 * Hosts a web page inside Compose through an Android WebView, sets up its storage, caching and
 * cookies, and attaches a native bridge object to it. The factory builds the WebView once and
 * escapes the bootstrap values into a self-running script. It runs that script at page start and
 * again at page finish whenever the page host is shop.example or one of its subdomains. Navigation
 * stays on those same hosts plus about: URLs. The update lambda rechecks connectivity for the
 * cache mode and reloads only when the requested url differs from the one kept in the view's tag.
 */
package tr.valvavan.posbridge

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.util.Base64
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView
import java.util.Locale
import tr.valvavan.core.NetworkMonitor

/**
 * A null bootstrap leaves every injected value empty, so the script then only marks the shell and
 * may set the theme from the bridge.
 */
@Composable
fun PosWebView(
    url: String,
    modifier: Modifier = Modifier,
    bootstrap: PosSessionBootstrap? = null,
    onTitle: (String) -> Unit = {},
) {
    val factory = remember(url, bootstrap, onTitle) {
        { ctx: Context ->
            val appCtx = ctx.applicationContext
            // Bridge, WebView örneğine sağlayıcı üzerinden erişir; örnek aşağıda atanır.
            lateinit var webView: WebView
            val bridge = QuicklyAndroidBridge(
                appCtx,
                bootstrap?.sessionToken,
                bootstrap?.tenantId,
                bootstrap?.businessCode,
                bootstrap?.deviceId,
                true,
                bootstrap?.themePreference ?: "dark",
                { webView },
            )
            // Backslashes are doubled before quotes are escaped, so the backslash added in front
            // of a quote is not doubled again; e.g. it's becomes it\'s inside the single-quoted JS
            // literal.
            val escapedSession = (bootstrap?.sessionToken ?: "")
                .replace("\\", "\\\\")
                .replace("'", "\\'")
            val escapedTenantId = (bootstrap?.tenantId ?: "")
                .replace("\\", "\\\\")
                .replace("'", "\\'")
            val escapedBusinessCode = (bootstrap?.businessCode ?: "")
                .replace("\\", "\\\\")
                .replace("'", "\\'")
            val escapedDeviceId = (bootstrap?.deviceId ?: "")
                .replace("\\", "\\\\")
                .replace("'", "\\'")
            // The theme comes from the bridge rather than straight from the bootstrap; the bridge
            // is given "dark" when the bootstrap has no preference.
            val escapedTheme = bridge.themePreference()
                .replace("\\", "\\\\")
                .replace("'", "\\'")
            // Staff context'i base64 ile bridge'i bekletmeden localStorage'a yaz.
            val staffContextB64 = try {
                // Base64 keeps the JSON's quotes and backslashes out of the JS literal, and any
                // exception while encoding falls back to an empty string so the staff block is
                // skipped.
                val json = bootstrap?.staffContextJson.orEmpty()
                // A blank JSON yields "", which the script treats as false.
                if (json.isBlank()) ""
                else Base64.encodeToString(
                    json.toByteArray(Charsets.UTF_8),
                    Base64.NO_WRAP,
                )
            } catch (e: Exception) {
                ""
            }
            // Each step sits inside try blocks, so a storage error ends the script without
            // surfacing. QuicklyTheme is written only when it is empty, so a theme already stored
            // by the page wins, while the other keys are overwritten on every run. Empty values
            // are falsy in JS, so their keys are left untouched. The staff text is rebuilt from
            // UTF-8 by atob then decodeURIComponent(escape(...)) and is stored only when it has an
            // id, with missing fields defaulted and the current time added as at.
            val injectJs = """
                (function(){
                  try{
                    document.documentElement.classList.add('shell-android');
                    localStorage.setItem('QuicklyNativeShell','1');
                    var cur='';
                    try{ cur=localStorage.getItem('QuicklyTheme')||''; }catch(eCur){}
                    if(!cur && '$escapedTheme'){ localStorage.setItem('QuicklyTheme','$escapedTheme'); }
                    if('$escapedSession'){
                      localStorage.setItem('QuicklyPosSessionDurable','$escapedSession');
                      sessionStorage.setItem('QuicklyPosSession','$escapedSession');
                    }
                    if('$escapedTenantId'){
                      localStorage.setItem('TenantId','$escapedTenantId');
                      localStorage.setItem('QuicklyTenantId','$escapedTenantId');
                      sessionStorage.setItem('QuicklyTenantId','$escapedTenantId');
                    }
                    if('$escapedBusinessCode'){
                      sessionStorage.setItem('QuicklyBizCode','$escapedBusinessCode');
                      localStorage.setItem('QuicklyBizCode','$escapedBusinessCode');
                    }
                    if('$escapedDeviceId'){ localStorage.setItem('DeviceId','$escapedDeviceId'); }
                    if('$staffContextB64'){
                      try{
                        var bin=atob('$staffContextB64');
                        var json=decodeURIComponent(escape(bin));
                        var s=JSON.parse(json);
                        if(s&&s.id){
                          localStorage.setItem('QuicklyStaffContext',JSON.stringify({
                            id:s.id,name:s.name||'',role:s.role||'',email:s.email||null,phone:s.phone||null,at:Date.now()
                          }));
                          if(s.name) localStorage.setItem('userName',s.name);
                        }
                      }catch(eStaff){}
                    }
                  }catch(e){}
                })();
            """.trimIndent()
            webView = WebView(ctx).apply {
                layoutParams = ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT,
                )
                // The tag holds the url last loaded; it stays empty until it is set just before
                // loadUrl below.
                tag = ""

                settings.javaScriptEnabled = true
                settings.domStorageEnabled = true
                settings.databaseEnabled = true
                settings.allowFileAccess = false
                settings.allowContentAccess = true
                settings.mediaPlaybackRequiresUserGesture = true
                settings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
                // Offline, e.g. in airplane mode, pages come from cache when present and only then
                // from the network.
                settings.cacheMode = if (NetworkMonitor.isOnline(ctx)) {
                    WebSettings.LOAD_DEFAULT
                } else {
                    WebSettings.LOAD_CACHE_ELSE_NETWORK
                }
                settings.safeBrowsingEnabled = true

                CookieManager.getInstance().setAcceptCookie(true)
                // Third-party cookies are enabled per WebView, so this instance is passed in.
                CookieManager.getInstance().setAcceptThirdPartyCookies(this, true)

                // Page scripts reach the bridge object as window.QuicklyAndroid.
                addJavascriptInterface(bridge, "QuicklyAndroid")

                webChromeClient = object : WebChromeClient() {
                    override fun onReceivedTitle(view: WebView?, title: String?) {
                        if (!title.isNullOrBlank()) {
                            onTitle(title)
                        }
                    }
                }

                webViewClient = object : WebViewClient() {
                    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                        // Returning true stops the load in this view, which happens when the
                        // request or its URL is missing.
                        val uri = request?.url ?: return true
                        val scheme = uri.scheme?.lowercase(Locale.US).orEmpty()
                        if (scheme == "about") return false
                        val host = uri.host?.lowercase(Locale.US).orEmpty()
                        // e.g. pos.shop.example gives false and loads here, while myshop.example
                        // gives true and is not loaded.
                        return !(host == "shop.example" || host.endsWith(".shop.example"))
                    }

                    // The script fills storage as early as the page starts, but only for POS
                    // hosts.
                    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                        if (isPosHost(url)) {
                            view?.evaluateJavascript(injectJs, null)
                        }
                    }

                    // Connectivity is checked again after each page, so the next load uses a
                    // matching cache mode.
                    override fun onPageFinished(view: WebView?, url: String?) {
                        view?.settings?.cacheMode = if (NetworkMonitor.isOnline(ctx)) {
                            WebSettings.LOAD_DEFAULT
                        } else {
                            WebSettings.LOAD_CACHE_ELSE_NETWORK
                        }
                        // The second run writes the same keys again, so session values the page
                        // changed since start are reset, apart from an existing theme.
                        if (isPosHost(url)) {
                            view?.evaluateJavascript(injectJs, null)
                        }
                    }
                }

                // Setting the tag before loading makes the first update pass see a match and skip
                // a second load.
                tag = url
                loadUrl(url)
            }

            webView
        }
    }

    // Remembered only on url, so a new lambda is built just when the url changes.
    val update = remember(url) {
        { view: WebView ->
            view.settings.cacheMode = if (NetworkMonitor.isOnline(view.context)) {
                WebSettings.LOAD_DEFAULT
            } else {
                WebSettings.LOAD_CACHE_ELSE_NETWORK
            }
            if (view.tag != url) {
                view.tag = url
                view.loadUrl(url)
            }
        }
    }

    AndroidView(
        modifier = modifier,
        factory = factory,
        update = update,
    )
}

/**
 * Null or blank URLs and URLs without a parsable host give false. The subdomain check needs the
 * leading dot, so a.shop.example matches and myshop.example does not.
 */
private fun isPosHost(pageUrl: String?): Boolean {
    if (pageUrl.isNullOrBlank()) return false
    val host = Uri.parse(pageUrl).host?.lowercase(Locale.US).orEmpty()
    return host == "shop.example" || host.endsWith(".shop.example")
}
