/*
 * Robolectric tests build a real MainActivity and reach its WebView and the "QrOrder" bridge. A
 * shadow replaces PrintManager so print jobs can be checked by name. Each test follows one path:
 * the start load and update check, link routing, URL rules, printing, saving files through
 * MediaStore, and version calls.
 */
package tw.drameza.qrorder

import android.content.Intent
import android.net.Uri
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintJob
import android.print.PrintManager
import android.provider.MediaStore
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import java.io.ByteArrayOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config as RobolectricConfig
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowToast

/** Robolectric 沒有列印服務：記下送出的列印工作名稱。 */
@Implements(PrintManager::class)
class RecordingPrintManager {
    /**
     * Replaces PrintManager.print under Robolectric. No real job exists, so it returns null.
     */
    @Implementation
    fun print(name: String, adapter: PrintDocumentAdapter?, attributes: PrintAttributes?): PrintJob? {
        jobs += name
        return null
    }

    /**
     * The list lives in the companion, so it is shared by every test that prints. A test must
     * clear it before checking indexes.
     */
    companion object { val jobs = mutableListOf<String>() }
}

@RunWith(RobolectricTestRunner::class)
@RobolectricConfig(shadows = [RecordingPrintManager::class])
class MainActivityTest {
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    /**
     * This cast works because onCreate passes the WebView straight to setContentView, which makes
     * it the first child of the content view.
     */
    private val webView = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView
    private val bridge = shadowOf(webView).getJavascriptInterface("QrOrder") as JsBridge

    @Test
    fun startShowsTheAdminSiteWithTheBridgeAndChecksForUpdates() {
        assertEquals(Config.START, shadowOf(webView).lastLoadedUrl)
        assertTrue(webView.settings.javaScriptEnabled)
        // A positive last_check_at shows that onResume during setup already ran an update check.
        assertTrue(UpdateChecker.prefs(activity).getLong("last_check_at", 0L) > 0L)
    }

    @Test
    fun sameSiteLinksStayAndOthersGoOutSafely() {
        val client = shadowOf(webView).webViewClient
        // Builds a minimal WebResourceRequest and calls the request overload. By the comment in
        // MainActivity, that overload ends up in the String overload shown there.
        fun open(url: String) = client.shouldOverrideUrlLoading(webView, object : WebResourceRequest {
            override fun getUrl() = Uri.parse(url)
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = true
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        })
        val started = shadowOf(activity)

        assertFalse(open("https://shop.example/admin/orders"))
        // nextStartedActivity removes and returns the next started intent, so null means nothing
        // was launched.
        assertNull(started.nextStartedActivity)
        assertTrue(open("https://other.example/x"))
        val out = started.nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, out.action)
        assertEquals(Uri.parse("https://other.example/x"), out.data)
        // A javascript: link is consumed (true) but starts nothing, and the WebView stays on
        // Config.START.
        assertTrue(open("javascript:alert(1)"))
        assertNull(started.nextStartedActivity)
        assertEquals(Config.START, shadowOf(webView).lastLoadedUrl)
    }

    @Test
    fun urlRules() {
        assertEquals("https://shop.example/menu", Urls.absolute("menu"))
        assertEquals("https://shop.example/menu", Urls.absolute("/menu"))
        assertEquals("https://cdn.example/a", Urls.absolute("//cdn.example/a"))
        assertEquals("http://a.example/x", Urls.absolute("http://a.example/x"))
        assertNull(Urls.absolute("data:text/html,x"))
        assertNull(Urls.absolute("javascript:alert(1)"))
        assertNull(Urls.absolute("  "))
        // Host matching ignores case. The scheme must be https, and a subdomain does not count as
        // the same site.
        assertTrue(Urls.isSameSite("https://SHOP.example/a"))
        assertFalse(Urls.isSameSite("http://shop.example/a"))
        assertFalse(Urls.isSameSite("https://m.shop.example/a"))
        assertFalse(Urls.isSameSite("https://other.example/a"))
    }

    @Test
    fun printSendsThePageAsANamedJob() {
        RecordingPrintManager.jobs.clear()
        bridge.print("Receipt 42")
        // A null title is expected to still yield a non-empty job name, because Android rejects
        // empty names.
        bridge.print(null)
        assertEquals("Receipt 42", RecordingPrintManager.jobs[0])
        assertTrue(RecordingPrintManager.jobs[1].isNotEmpty())
    }

    @Test
    fun saveFileWritesToDownloadsAndOffersAViewer() {
        val uri = Uri.parse("content://media/external/downloads/1")
        val written = ByteArrayOutputStream()
        // Bytes the app writes to this uri are collected in written, so the saved content can be
        // compared.
        shadowOf(activity.contentResolver).registerOutputStream(uri, written)

        // The name is trimmed, and "/" and ":" become "_", giving "a_b_c.png". The data: prefix is
        // stripped, and the base64 payload is decoded to the eight bytes checked below.
        assertTrue(bridge.saveFile(" a/b:c.png ", "image/png", "data:image/png;base64,iVBORw0KGgo="))

        val values = shadowOf(activity.contentResolver).insertStatements.single().contentValues
        assertEquals("a_b_c.png", values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME))
        assertEquals("image/png", values.getAsString(MediaStore.MediaColumns.MIME_TYPE))
        assertEquals("Download", values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH))
        assertEquals("89504e470d0a1a0a", written.toByteArray().joinToString("") { "%02x".format(it) })
        assertTrue(ShadowToast.getTextOfLatestToast().contains("a_b_c.png"))
        // After saving, the app offers a viewer: an ACTION_VIEW intent on the new uri with the
        // given MIME type.
        val view = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals(uri, view.data)
        assertEquals("image/png", view.type)
    }

    @Test
    fun saveFileRefusesWrongTypeAndBadData() {
        // A text/html save is refused before anything is inserted into MediaStore.
        assertFalse(bridge.saveFile("x.html", "text/html", "PGgxPg=="))
        assertTrue(shadowOf(activity.contentResolver).insertStatements.isEmpty())
        // Malformed base64 fails with the save_failed toast.
        assertFalse(bridge.saveFile("x.csv", "text/csv", "Zm9vA"))
        assertEquals(activity.getString(R.string.save_failed), ShadowToast.getTextOfLatestToast())
    }

    @Test
    @Suppress("DEPRECATION")
    fun versionCallsAnswerTheInstalledVersion() {
        // PackageInfo.versionCode is deprecated, hence the suppression on the test.
        val info = activity.packageManager.getPackageInfo(activity.packageName, 0)
        assertEquals(info.versionCode, bridge.getVersionCode())
        assertEquals(info.versionName, bridge.getVersionName())
    }
}
