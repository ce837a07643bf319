package tw.drameza.qrorder

import android.net.Uri
import java.util.Locale

/**
 * URL 合成與網域判定。
 *
 * 以 [Config] 為網址來源。
 */
object Urls {

    /** 組出完整 URL；相對路徑補 [Config.ORIGIN]，絕對 URL 接受，危險 scheme / 空字串回 null。 */
    fun absolute(raw: String?): String? {
        val s = raw?.trim().orEmpty()
        if (s.isEmpty()) return null
        if (s.startsWith("//")) return "https:$s"
        if (s.startsWith("https://") || s.startsWith("http://")) return s
        if (s.contains(":")) return null   // javascript:、data:、tel: 等一律拒絕（含 ':' 即非一般 URL）
        // For example, "menu" and "/menu" both become ORIGIN + "/menu".
        return Config.ORIGIN + if (s.startsWith("/")) s else "/$s"
    }

    /** 僅 https 且網域與 [Config.HOST] 完全相同（不分大小寫）才允許跳轉/下載。 */
    fun isSameSite(url: String?): Boolean {
        if (url == null) return false
        val uri = try { Uri.parse(url) } catch (e: Exception) { return false }
        if (uri.scheme?.lowercase(Locale.US) != "https") return false
        val host = uri.host ?: return false
        // Subdomains do not match, and an empty HOST rejects every URL.
        return Config.HOST.isNotEmpty() && host.equals(Config.HOST, ignoreCase = true)
    }
}
