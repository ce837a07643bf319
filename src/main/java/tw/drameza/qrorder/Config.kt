/*
 * Holds the site origin and the host, admin start page and APK manifest URLs derived from it, plus
 * a helper that opens links in other apps only for an allow-list of schemes.
 */
package tw.drameza.qrorder

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import java.util.Locale

/**
 * 站台配置（只改這裡）。
 * ORIGIN：站台網址，結尾的 / 會被去掉。
 */
object Config {
    val ORIGIN = "https://shop.example".trimEnd('/')

    // ↓ 下面的由 ORIGIN 自動導出，通常不用改
    val HOST: String = Uri.parse(ORIGIN).host ?: ""
    val START: String = "$ORIGIN/admin/"
    val APK_JSON: String = "$ORIGIN/app/apk.json"

    const val TAG = "QrOrderApp"
}

/** 以系統瀏覽器/外部 App 開站外連結（安全協定白名單）。 */
fun openExternalUrl(ctx: Context, url: String) {
    // A URL that fails to parse is ignored silently, and a null scheme also fails the allow-list
    // check below.
    val uri = try { Uri.parse(url) } catch (_: Exception) { return }
    // 只放行這些協定；其他（intent、javascript、content 等）直接忽略
    if (uri.scheme?.lowercase(Locale.US) !in setOf("http", "https", "tel", "mailto", "sms", "geo")) return
    Log.i(Config.TAG, "openExternal $url")
    // runCatching swallows failures, such as no app being able to handle the URI.
    runCatching { ctx.startActivity(Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
}
