/*
 * Hosts a single WebView that loads Config.START with JavaScript on and exposes a JsBridge to page
 * script under the name "QrOrder". Same-site links load in place, and every other link goes to
 * openExternalUrl. Each resume calls UpdateChecker.maybeCheck. printPage hands the current page to
 * the system print service.
 */
package tw.drameza.qrorder

import android.annotation.SuppressLint
import android.content.Context
import android.os.Bundle
import android.print.PrintManager
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.AppCompatActivity

/** 主畫面：WebView 顯示 [Config.START]，並以 [JsBridge] 供網頁呼叫。 */
class MainActivity : AppCompatActivity() {
    private lateinit var webView: WebView

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        webView = WebView(this)
        webView.settings.javaScriptEnabled = true
        // "QrOrder" is the global name page script calls the bridge by, and the tests fetch the
        // bridge back by the same name.
        webView.addJavascriptInterface(JsBridge(this), "QrOrder")
        webView.webViewClient = object : WebViewClient() {
            // 同站 https 留在 App 內；其他連結交給 openExternalUrl（它只放行安全協定）。
            // WebViewClient 的 WebResourceRequest 版本（API 24+）預設也會呼叫這個版本。
            @Suppress("OVERRIDE_DEPRECATION")
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                // Returning false lets the WebView load the link itself. Returning true marks it
                // handled, so the WebView stays on the current page.
                if (Urls.isSameSite(url)) return false
                openExternalUrl(this@MainActivity, url)
                return true
            }
        }
        setContentView(webView)
        webView.loadUrl(Config.START)
    }

    override fun onResume() {
        super.onResume()
        UpdateChecker.maybeCheck(this)
    }

    /** 以系統列印服務列印目前頁面；Android 不接受空的工作名稱，空標題改用頁面標題，再不行用 App 名稱。 */
    fun printPage(title: String) {
        // For example, "" with page title "Menu" gives "Menu". If the page title is also null or
        // empty, the app name is used.
        val name = title.ifEmpty { webView.title.orEmpty() }.ifEmpty { getString(R.string.app_name) }
        val printManager = getSystemService(Context.PRINT_SERVICE) as PrintManager
        printManager.print(name, webView.createPrintDocumentAdapter(name), null)
    }
}
