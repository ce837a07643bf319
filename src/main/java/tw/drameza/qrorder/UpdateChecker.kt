/*
 * Checks for a newer published build and offers it to the user. maybeCheck applies the cooldown
 * using a timestamp in SharedPreferences, then runs the work on the single-thread pool. On that
 * thread, fetch downloads and validates the version file, and the result is compared with
 * BuildConfig.VERSION_CODE and the stored snooze entry. A dialog is then shown on the UI thread.
 * The snooze keys written by show's negative button are the same ones maybeCheck reads, and
 * dialogShowing is shared between checks so only one prompt is visible at a time.
 */
package tw.drameza.qrorder

import android.app.Activity
import android.content.Context
import android.util.Log
import androidx.appcompat.app.AlertDialog
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONObject

/**
 * App 自我更新檢查。呼叫 [maybeCheck] 後於**背景執行緒**（單執行緒執行器）抓取版本設定檔，
 * 有新版才在主執行緒彈窗。
 *
 * 設定檔位址為 [Config.APK_JSON]，欄位 `versionCode` / `versionName` / `url` / `size`：
 *   `{ "versionCode": <int>, "versionName": "<str>", "url": "<下載網址>", "size": <long> }`
 *
 * 本機 versionCode ≥ 遠端即靜默（`Log.i` "已是最新"）；非 200 狀態碼、格式不合皆忽略；使用者按
 * 「稍後」24 小時內同版本不再跳窗；60 分鐘冷卻避免重複檢查。
 */
object UpdateChecker {
    private const val PREFS = "qrorder_update"
    private const val KEY_LAST = "last_check_at"
    private const val KEY_SNOOZE_CODE = "snooze_code"
    private const val KEY_SNOOZE_AT = "snooze_at"
    private const val INTERVAL_MS = 60L * 60 * 1000   // 60 分鐘
    private const val SNOOZE_MS = 24L * 60 * 60 * 1000 // 沉默 24h

    /**
     * Set in show and cleared only by the dismiss listener, so a check that finishes while a
     * prompt is open is dropped rather than queued.
     */
    @Volatile private var dialogShowing = false  // 防重疊彈窗

    // 單執行緒執行器，避免同時進行多次檢查
    private val pool: ExecutorService = Executors.newSingleThreadExecutor()

    /**
     * Uses the application context so the preferences handle does not depend on the calling
     * activity.
     */
    internal fun prefs(ctx: Context) =
        ctx.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * 判斷是否該檢查並在背景抓；若有新版才回到主執行緒彈窗。
     * @param force true 表示略過 60 分鐘冷卻，立即檢查；預設 false。
     */
    fun maybeCheck(activity: Activity, force: Boolean = false) {
        val p = prefs(activity)
        val now = System.currentTimeMillis()
        // 非強制檢查才套用 INTERVAL 冷卻
        if (!force && now - p.getLong(KEY_LAST, 0L) < INTERVAL_MS) return
        // The timestamp is written before the fetch, so an offline or failed check still uses up
        // the 60-minute window. A forced check also resets it.
        p.edit().putLong(KEY_LAST, now).apply()
        pool.execute {
            // fetch returns null on every failure path, so the task ends without logging anything
            // further here.
            val info = fetch() ?: return@execute
            // A remote versionCode not above the installed BuildConfig.VERSION_CODE is treated
            // as current.
            if (info.versionCode <= BuildConfig.VERSION_CODE) {
                Log.i(Config.TAG, "update: 已是最新（本機 ${BuildConfig.VERSION_CODE}，線上 ${info.versionCode}）")
                return@execute
            }
            // 若使用者對此版本按過「稍後」且未滿 24h，就不再彈
            if (p.getInt(KEY_SNOOZE_CODE, 0) == info.versionCode &&
                now - p.getLong(KEY_SNOOZE_AT, 0L) < SNOOZE_MS
            ) return@execute
            // show checks isFinishing, because the activity may have closed while the fetch was
            // running.
            activity.runOnUiThread { show(activity, info) }
        }
    }

    data class ApkInfo(val versionCode: Int, val versionName: String, val url: String, val size: Long)

    // 抓取版本設定檔；任何失敗（離線、逾時、格式不合、非同站）一律回 null（靜默）。
    // 僅接受與 Config.HOST 同網域的下載網址（isSameSite）。
    internal fun fetch(): ApkInfo? {
        var c: HttpURLConnection? = null
        return try {
            // 加 ts 參數繞過快取
            val url = URL("${Config.APK_JSON}?ts=${System.currentTimeMillis()}")
            c = url.openConnection() as HttpURLConnection
            c.connectTimeout = 8000; c.readTimeout = 8000
            c.setRequestProperty("Accept", "application/json")
            c.setRequestProperty("Cache-Control", "no-cache")
            if (c.responseCode != HttpURLConnection.HTTP_OK) return null
            val body = c.inputStream.bufferedReader().use { it.readText() }
            val json = JSONObject(body)
            // A missing or non-numeric versionCode becomes 0, which the next check rejects.
            val vc = json.optInt("versionCode", 0)
            // A relative path is joined to Config.ORIGIN; for example, "app/x.apk" becomes ORIGIN
            // + "/app/x.apk". isSameSite then requires https and an exact host match, so an http
            // or foreign-host URL yields null.
            val rawUrl = Urls.absolute(json.optString("url", "/app/download/qrorder.apk"))
            if (rawUrl == null || vc <= 0 || !Urls.isSameSite(rawUrl)) return null
            ApkInfo(
                versionCode = vc,
                versionName = json.optString("versionName", ""),
                url = rawUrl,
                size = json.optLong("size", 0L),
            )
        } catch (e: Exception) {
            Log.i(Config.TAG, "update: 檢查失敗（忽略）${e::class.java.simpleName}")
            null
        } finally {
            // disconnect 放在 finally，確保失敗路徑也釋放連線
            runCatching { c?.disconnect() }
        }
    }

    internal fun show(activity: Activity, info: ApkInfo) {
        if (activity.isFinishing || dialogShowing) return
        dialogShowing = true
        // For example, a size of 5242880 bytes renders as "（5.0 MB）". Locale.US keeps a dot as the
        // decimal separator, and a size of 0 or less adds nothing.
        val sizeMb = if (info.size > 0) "（%.1f MB）".format(Locale.US, info.size / (1024.0 * 1024)) else ""
        AlertDialog.Builder(activity)
            .setTitle(activity.getString(R.string.update_title) + if (info.versionName.isNotEmpty()) " ${info.versionName}" else "")
            .setMessage(activity.getString(R.string.update_body) + sizeMb)
            .setPositiveButton(R.string.update_ok) { _, _ -> openExternalUrl(activity, info.url) }
            .setNegativeButton(R.string.update_later) { _, _ ->
                prefs(activity).edit()
                    .putInt(KEY_SNOOZE_CODE, info.versionCode)
                    .putLong(KEY_SNOOZE_AT, System.currentTimeMillis())
                    .apply()
            }
            .setOnDismissListener { dialogShowing = false }
            .show()
    }
}
