package tw.drameza.qrorder

import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import java.util.concurrent.ExecutorService
import java.util.concurrent.TimeUnit
import javax.net.ssl.HttpsURLConnection
import mockwebserver3.Dispatcher
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import mockwebserver3.RecordedRequest
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** 以本機 MockWebServer（TLS，經 https.proxyHost 的 CONNECT 通道）扮演 https://shop.example。 */
@RunWith(RobolectricTestRunner::class)
class UpdateCheckerTest {
    private val site = object : Dispatcher() {
        // status and json are set on the test thread but read on the server thread, hence
        // @Volatile.
        @Volatile var status = 200
        @Volatile var json = "{}"
        // 新連線先收到 CONNECT；通道建好後才是 apk.json 的請求。
        @Volatile private var connectNext = true
        private val tunnel = MockResponse.Builder().inTunnel().build()

        // peek must match what dispatch will answer next. That way a new connection is treated as
        // a tunnel before TLS starts on it.
        override fun peek() = if (connectNext) tunnel else MockResponse()

        override fun dispatch(request: RecordedRequest): MockResponse {
            // Example: CONNECT sets connectNext to false and gets the tunnel. The following GET
            // sets it to true and gets status with json. The next new connection then starts with
            // CONNECT again.
            connectNext = request.method != "CONNECT"
            return if (connectNext) MockResponse.Builder().code(status).body(json).build() else tunnel
        }
    }
    private val server = MockWebServer()
    /**
     * Saved because setDefaultSSLSocketFactory changes JVM-wide state that later tests would
     * inherit.
     */
    private val defaultTls = HttpsURLConnection.getDefaultSSLSocketFactory()

    @Before
    fun serveTheSite() {
        // The subject alternative name shop.example lets hostname checks pass even though the
        // socket really reaches the local server.
        val cert = HeldCertificate.Builder().addSubjectAlternativeName("shop.example").build()
        server.useHttps(HandshakeCertificates.Builder().heldCertificate(cert).build().sslSocketFactory())
        server.dispatcher = site
        server.start()
        System.setProperty("https.proxyHost", server.hostName)
        System.setProperty("https.proxyPort", server.port.toString())
        HttpsURLConnection.setDefaultSSLSocketFactory(
            HandshakeCertificates.Builder().addTrustedCertificate(cert.certificate).build().sslSocketFactory(),
        )
    }

    @After
    fun stopTheSite() {
        // Dismisses the last dialog and runs pending main-thread work, so nothing carries into the
        // next test.
        ShadowDialog.getLatestDialog()?.dismiss()
        shadowOf(Looper.getMainLooper()).idle()
        System.clearProperty("https.proxyHost")
        System.clearProperty("https.proxyPort")
        HttpsURLConnection.setDefaultSSLSocketFactory(defaultTls)
        server.close()
    }

    private fun launch() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    /** 等背景的檢查做完，再讓主執行緒跑完它貼上的工作。 */
    private fun settle() {
        // Reads UpdateChecker's private static pool by reflection. Waiting on an empty task queued
        // after the check, for up to 30 seconds, serves as the wait for the check itself.
        val pool = UpdateChecker::class.java.getDeclaredField("pool").apply { isAccessible = true }
        (pool.get(null) as ExecutorService).submit {}.get(30, TimeUnit.SECONDS)
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun apk(code: Int, url: String) =
        """{"versionCode":$code,"versionName":"1.1.0","url":"$url","size":5242880}"""

    @Test
    fun newerApkOffersAnUpdateThatOpensOutside() {
        site.json = apk(2, "/app/download/qrorder-2.apk")
        val activity = launch()
        settle()

        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        val title = dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text
        // The title is update_title, a space, then versionName.
        assertEquals(activity.getString(R.string.update_title) + " 1.1.0", title)
        assertTrue(dialog.findViewById<TextView>(android.R.id.message)!!.text.endsWith("（5.0 MB）"))
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val out = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, out.action)
        // The relative url in the feed is made absolute against the site before it opens outside.
        assertEquals(Uri.parse("https://shop.example/app/download/qrorder-2.apk"), out.data)
    }

    @Test
    fun laterSilencesThatVersion() {
        site.json = apk(2, "/app/download/qrorder-2.apk")
        val activity = launch()
        settle()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()

        // force = true skips the cooldown, so a new fetch happens. Still only one dialog has ever
        // been shown, because version 2 stays silenced.
        UpdateChecker.maybeCheck(activity, force = true)
        settle()
        assertEquals(1, ShadowDialog.getShownDialogs().size)
    }

    @Test
    fun fetchAndCooldownRules() {
        // The feed's version equals the installed one, so no dialog should appear.
        site.json = apk(BuildConfig.VERSION_CODE, "/app/download/qrorder-1.apk")
        val activity = launch()
        settle()
        assertNull(ShadowDialog.getLatestDialog())
        val requests = server.requestCount
        assertTrue(requests > 0)
        // Without force, a second check inside the cooldown sends no request, so the count stays
        // the same.
        UpdateChecker.maybeCheck(activity)
        settle()
        assertEquals(requests, server.requestCount)

        site.json = apk(2, "https://other.example/a.apk")
        // fetch runs synchronously on the test thread. Here an off-site download url is rejected
        // with null.
        assertNull(UpdateChecker.fetch())
        site.json = "{versionCode"
        assertNull(UpdateChecker.fetch())
        site.json = """{"versionCode":2}"""
        // When url is missing, fetch falls back to the default download path on the site.
        assertEquals("https://shop.example/app/download/qrorder.apk", UpdateChecker.fetch()!!.url)
        site.status = 404
        // A non-200 status also yields null.
        assertNull(UpdateChecker.fetch())
    }
}
