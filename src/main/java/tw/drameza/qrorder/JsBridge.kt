/*
 * Exposes methods to page JavaScript in a WebView: printing, saving content to Downloads and
 * reporting the app version. saveFile checks the MIME allow-list, decodes the base64 payload and
 * checks its size. It then writes through MediaStore on Android 10 and later, or to a folder
 * shared through FileProvider on older versions, and opens the saved file. WebView calls these
 * methods off the UI thread, so every UI step is posted with runOnUiThread.
 */
package tw.drameza.qrorder

import android.content.ContentValues
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.util.Base64
import android.util.Log
import android.webkit.JavascriptInterface
import android.widget.Toast
import androidx.core.content.FileProvider
import java.io.File
import java.util.Locale

class JsBridge(private val activity: MainActivity) {

    @JavascriptInterface
    fun print(title: String?) {
        // A null title from JavaScript becomes an empty string, and any exception thrown by
        // printPage is swallowed.
        activity.runOnUiThread { runCatching { activity.printPage(title ?: "") } }
    }

    companion object {
        /** saveFile 允許的 MIME。 */
        private val SAFE_MIME = setOf("application/pdf", "image/png", "text/csv")
        /** 解碼後大小上限，約 30 MB。 */
        private const val MAX_BYTES = 30 * 1024 * 1024
    }

    /**
     * 儲存檔案到「下載」資料夾。
     *   base64 接受裸 base64 或 data URL（data:...;base64,xxx）。
     *   回傳 true=寫入成功；false=MIME/大小不允許或寫入失敗。
     */
    @JavascriptInterface
    fun saveFile(name: String?, mime: String?, base64: String?): Boolean {
        val type = (mime ?: "").lowercase(Locale.ROOT)
        // 第一道閘：MIME 白名單
        if (type !in SAFE_MIME) return false
        if (base64.isNullOrEmpty()) return false
        val safeName = sanitize(name ?: "download")
        return try {
            // For "data:application/pdf;base64,AAA" this keeps "AAA"; a string without the marker
            // is used whole.
            val raw = base64.substringAfter("base64,", base64)
            // Malformed base64 makes decode throw, and the catch below turns that into a toast and
            // a false result.
            val bytes = Base64.decode(raw, Base64.DEFAULT)
            // 第二道閘：大小
            if (bytes.isEmpty() || bytes.size > MAX_BYTES) return false
            // Android 10 (API 29) and later go through MediaStore; older versions write a file
            // directly.
            val uri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                saveQ(safeName, type, bytes) else saveLegacy(safeName, bytes)
            activity.runOnUiThread {
                Toast.makeText(activity, activity.getString(R.string.saved_to_downloads, safeName), Toast.LENGTH_LONG).show()
                // 以可讀權限開啟剛存好的檔案
                runCatching {
                    activity.startActivity(
                        Intent(Intent.ACTION_VIEW).apply {
                            setDataAndType(uri, type)
                            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
                        }
                    )
                }
            }
            true
        } catch (e: Exception) {
            Log.w(Config.TAG, "saveFile 失敗 ${e.message}")
            activity.runOnUiThread {
                Toast.makeText(activity, R.string.save_failed, Toast.LENGTH_LONG).show()
            }
            false
        }
    }

    /** 淨化檔名：路徑分隔與控制字元換成底線，去頭尾空白後限 80 字。 */
    private fun sanitize(n: String): String {
        // For "../a:b.pdf" this gives ".._a_b.pdf", while a name made only of spaces trims to
        // empty and falls back to "download".
        val s = n.replace(Regex("[\\\\/:*?\"<>|\u0000-\u001F]"), "_").trim().take(80)
        return if (s.isEmpty()) "download" else s
    }

    private fun saveQ(name: String, mime: String, bytes: ByteArray): Uri {
        val resolver = activity.contentResolver
        val values = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, name)
            put(MediaStore.MediaColumns.MIME_TYPE, mime)
            put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS)
            put(MediaStore.MediaColumns.IS_PENDING, 1) // 寫完再設回 0
        }
        val uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values)
            ?: throw IllegalStateException("MediaStore insert 失敗")
        // use closes the stream before IS_PENDING is cleared, so other apps see only the finished
        // file.
        resolver.openOutputStream(uri)?.use { it.write(bytes) } ?: throw IllegalStateException("開不了輸出")
        values.clear()
        values.put(MediaStore.MediaColumns.IS_PENDING, 0)
        resolver.update(uri, values, null, null)
        return uri
    }

    /** Android 9 含以下：寫到 app 自己的 external files Downloads，再用 FileProvider 給 viewer 存取。 */
    private fun saveLegacy(name: String, bytes: ByteArray): Uri {
        val dir = activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
            ?: File(activity.filesDir, "downloads")
        dir.mkdirs()
        val file = File(dir, name)
        // A file with the same name is overwritten.
        file.writeBytes(bytes)
        // The returned content URI lets the viewer read the file through the read-grant flag that
        // saveFile adds to the intent.
        return FileProvider.getUriForFile(
            activity, "${activity.packageName}.fileprovider", file,
        )
    }

    // 回傳版本給前端
    @JavascriptInterface
    fun getVersionCode(): Int = BuildConfig.VERSION_CODE

    @JavascriptInterface
    fun getVersionName(): String = BuildConfig.VERSION_NAME
}
